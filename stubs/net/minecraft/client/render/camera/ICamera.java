// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.camera;

import net.minecraft.core.util.phys.Vec3;

/** Where the view is: position now, interpolated position, facing. */
public interface ICamera {
    double getX();

    double getY();

    double getZ();

    double getX(float partialTick);

    double getY(float partialTick);

    double getZ(float partialTick);

    Vec3 getViewVector(float partialTick);

    /** Yaw in degrees, interpolated. */
    float getYRot(float partialTick);

    /** Pitch in degrees, interpolated. */
    float getXRot(float partialTick);
}
