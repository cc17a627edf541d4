// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.camera;

import net.minecraft.core.entity.Entity;
import net.minecraft.core.util.phys.Vec3;

/** A camera at an entity's eyes. */
public class EntityCamera implements ICamera {
    public final Entity entity;

    public EntityCamera(Entity entity) {
        this.entity = entity;
    }

    @Override
    public double getX() {
        return this.entity.x;
    }

    @Override
    public double getY() {
        return this.entity.y + this.entity.heightOffset;
    }

    @Override
    public double getZ() {
        return this.entity.z;
    }

    @Override
    public double getX(float partialTick) {
        return this.entity.xo + (this.entity.x - this.entity.xo) * partialTick;
    }

    @Override
    public double getY(float partialTick) {
        return this.entity.yo + (this.entity.y - this.entity.yo) * partialTick + this.entity.heightOffset;
    }

    @Override
    public double getZ(float partialTick) {
        return this.entity.zo + (this.entity.z - this.entity.zo) * partialTick;
    }

    @Override
    public float getYRot(float partialTick) {
        return this.entity.yRotO + (this.entity.yRot - this.entity.yRotO) * partialTick;
    }

    @Override
    public float getXRot(float partialTick) {
        return this.entity.xRotO + (this.entity.xRot - this.entity.xRotO) * partialTick;
    }

    @Override
    public Vec3 getViewVector(float partialTick) {
        double yaw = Math.toRadians(this.getYRot(partialTick));
        double pitch = Math.toRadians(this.getXRot(partialTick));
        double horizontal = Math.cos(pitch);
        return Vec3.getTempVec3(-Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }
}
