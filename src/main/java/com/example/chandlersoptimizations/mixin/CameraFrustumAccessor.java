package com.example.chandlersoptimizations.mixin;

import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.culling.CameraFrustum;
import net.minecraft.client.render.culling.FrustumData;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the frustum's plane data and the camera it was built for. The camera may be null.
 */
@Mixin(CameraFrustum.class)
public interface CameraFrustumAccessor {
    @Accessor("frustum")
    FrustumData chandlersoptimizations$getFrustumData();

    @Accessor("camera")
    ICamera chandlersoptimizations$getCamera();
}
