// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.entity;

import net.minecraft.core.world.World;

/** Something with a position, motion and facing in a world. */
public class Entity {
    public World world;
    public double x;
    public double y;
    public double z;
    public double xo;
    public double yo;
    public double zo;
    public double xd;
    public double yd;
    public double zd;
    public float yRot;
    public float xRot;
    public float yRotO;
    public float xRotO;
    public boolean noPhysics;
    public float heightOffset;

    public Entity(World world) {
        this.world = world;
    }

    public void moveTo(double x, double y, double z, float yaw, float pitch) {
        this.x = this.xo = x;
        this.y = this.yo = y;
        this.z = this.zo = z;
        this.yRot = this.yRotO = yaw;
        this.xRot = this.xRotO = pitch;
    }

    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.yRotO = this.yRot;
        this.xRotO = this.xRot;
        this.x += this.xd;
        this.y += this.yd;
        this.z += this.zd;
        if (!this.noPhysics) {
            this.xd *= 0.6;
            this.yd *= 0.6;
            this.zd *= 0.6;
        }
    }
}
