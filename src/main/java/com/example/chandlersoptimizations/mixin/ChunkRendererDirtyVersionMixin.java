/*
 * Adds to each chunk renderer a counter that rises on every setDirty call, exposes it through the
 * version interface and notifies ChunkDirtyDispatcher. It also lets setPos skip building its
 * bounding-box display list when RendererRepositionContext asks for deferral. A flag set at the
 * head of setPos turns the list start, the box geometry and the list end into no-ops, and renderBB
 * compiles the list later from the renderer's current offsets and size.
 */
package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.chunk.ChunkDirtyDispatcher;
import com.example.chandlersoptimizations.client.chunk.RendererRepositionContext;
import com.example.chandlersoptimizations.client.terrain.AsyncMultiDrawRendererVersionAccess;

import net.minecraft.client.render.entity.EntityRendererItem;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.core.util.phys.AABB;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkRenderer.class)
public abstract class ChunkRendererDirtyVersionMixin implements AsyncMultiDrawRendererVersionAccess {
	@Shadow
	@Final
	protected int lists;
	@Shadow
	public int sizeX;
	@Shadow
	public int sizeY;
	@Shadow
	public int sizeZ;
	@Shadow
	public int xRenderOffs;
	@Shadow
	public int yRenderOffs;
	@Shadow
	public int zRenderOffs;
	/**
	 * Comparing two reads of this counter shows whether setDirty ran in between.
	 */
	@Unique
	private long chandlersoptimizations$dirtyVersion;
	/**
	 * True only during a setPos call that requested deferral; cleared at the tail of setPos.
	 */
	@Unique
	private boolean chandlersoptimizations$deferBoundingBoxListForSetPos;
	/**
	 * Set when setPos skipped the list and cleared once renderBB compiles it; further deferring
	 * setPos calls leave it set.
	 */
	@Unique
	private boolean chandlersoptimizations$boundingBoxListDeferred;

	@Inject(method = "setDirty", at = @At("TAIL"))
	private void chandlersoptimizations$incrementDirtyVersion(CallbackInfo ci) {
		chandlersoptimizations$dirtyVersion++;
		ChunkDirtyDispatcher.rendererDirty((ChunkRenderer) (Object) this);
	}

	@Inject(method = "setPos", at = @At("HEAD"))
	private void chandlersoptimizations$beginSetPos(int x, int y, int z, CallbackInfo ci) {
		chandlersoptimizations$deferBoundingBoxListForSetPos =
			RendererRepositionContext.shouldDeferBoundingBoxLists();
	}

	@Redirect(
		method = "setPos",
		at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glNewList(II)V")
	)
	private void chandlersoptimizations$deferBoundingBoxListStart(int list, int mode) {
		if (chandlersoptimizations$deferBoundingBoxListForSetPos) {
			// Nothing is compiled here; renderBB builds the list before it is first drawn.
			chandlersoptimizations$boundingBoxListDeferred = true;
			return;
		}

		// A non-deferred setPos compiles the list immediately, so any pending deferral is
		// cancelled.
		chandlersoptimizations$boundingBoxListDeferred = false;
		GL11.glNewList(list, mode);
	}

	@Redirect(
		method = "setPos",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/render/entity/EntityRendererItem;renderFlatAABB(Lnet/minecraft/core/util/phys/AABB;)V"
		)
	)
	private void chandlersoptimizations$deferBoundingBoxGeometry(AABB box) {
		// No list is open during deferral, so the geometry is skipped too rather than being drawn
		// immediately.
		if (!chandlersoptimizations$deferBoundingBoxListForSetPos) {
			EntityRendererItem.renderFlatAABB(box);
		}
	}

	@Redirect(
		method = "setPos",
		at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glEndList()V")
	)
	private void chandlersoptimizations$deferBoundingBoxListEnd() {
		// Skipped during deferral because no matching glNewList was issued.
		if (!chandlersoptimizations$deferBoundingBoxListForSetPos) {
			GL11.glEndList();
		}
	}

	@Inject(method = "setPos", at = @At("TAIL"))
	private void chandlersoptimizations$finishSetPos(int x, int y, int z, CallbackInfo ci) {
		chandlersoptimizations$deferBoundingBoxListForSetPos = false;
	}

	// Compiles the bounding box display list that setPos skipped, right before it is first drawn
	@Inject(method = "renderBB", at = @At("HEAD"))
	private void chandlersoptimizations$compileDeferredBoundingBoxList(CallbackInfo ci) {
		if (!chandlersoptimizations$boundingBoxListDeferred) {
			return;
		}

		float margin = 6.0F;
		// For a 16x16x16 renderer at 16,0,16, the box spans 10,-6,10 to 38,22,38.
		GL11.glNewList(this.lists + 2, GL11.GL_COMPILE);
		EntityRendererItem.renderFlatAABB(
			AABB.getTemporaryBB(
				this.xRenderOffs - margin,
				this.yRenderOffs - margin,
				this.zRenderOffs - margin,
				this.xRenderOffs + this.sizeX + margin,
				this.yRenderOffs + this.sizeY + margin,
				this.zRenderOffs + this.sizeZ + margin
			)
		);
		GL11.glEndList();
		// Cleared so later renderBB calls draw the compiled list without rebuilding it.
		chandlersoptimizations$boundingBoxListDeferred = false;
	}

	@Override
	public long chandlersoptimizations$getDirtyVersion() {
		return chandlersoptimizations$dirtyVersion;
	}
}
