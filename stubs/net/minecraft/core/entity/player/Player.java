// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.entity.player;

import net.minecraft.core.entity.Entity;
import net.minecraft.core.world.World;

/** The player: a flying camera holder. */
public class Player extends Entity {
    public boolean noclip;
    public float moveForward;
    public float moveStrafe;
    public float moveVertical;

    public Player(World world) {
        super(world);
        this.heightOffset = 1.62F;
    }

    public void setNoclip(boolean noclip) {
        this.noclip = noclip;
    }

    @Override
    public void tick() {
        double speed = 0.5;
        double yaw = Math.toRadians(this.yRot);
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        // Flying: the speed follows the held keys, so the player stops when they are released.
        this.xd = (-sin * this.moveForward + cos * this.moveStrafe) * speed;
        this.zd = (cos * this.moveForward + sin * this.moveStrafe) * speed;
        this.yd = this.moveVertical * speed;
        super.tick();
    }
}
