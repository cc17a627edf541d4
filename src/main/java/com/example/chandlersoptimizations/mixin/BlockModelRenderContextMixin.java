/*
 * Holds no members of its own; applying it to each listed block model class is what makes
 * ChandlersOptimizationsMixinPlugin.postApply run with this mixin's name for that class. That hook
 * then walks every method of the class and swaps chosen field reads and writes for static calls on
 * BlockRenderContext. The affected fields are the static renderBlocks field, the grass overlay
 * flag, the piston and pumice flags, and the piston head texture override. The plugin matches this
 * class by its exact fully qualified name, so renaming or moving it without updating the plugin's
 * constant turns every rewrite off. In vanilla renderer mode the plugin refuses this mixin, and
 * the model classes then keep their direct field access.
 */
package com.example.chandlersoptimizations.mixin;

import org.spongepowered.asm.mixin.Mixin;

/**
 * The targets are plain class-name strings, one per block model class. Only methods inside these
 * classes are scanned and rewritten. A model class missing from this list keeps reading and
 * writing the original fields directly, even though the renderBlocks rule accepts any owner under
 * the block model package. Any new model class that touches the rewritten fields must be added
 * here for its accesses to go through BlockRenderContext.
 */
@Mixin(targets = {
        "net.minecraft.client.render.block.model.BlockModel",
        "net.minecraft.client.render.block.model.BlockModelActivator",
        "net.minecraft.client.render.block.model.BlockModelAlgae",
        "net.minecraft.client.render.block.model.BlockModelAxisAligned",
        "net.minecraft.client.render.block.model.BlockModelBasket",
        "net.minecraft.client.render.block.model.BlockModelBed",
        "net.minecraft.client.render.block.model.BlockModelBrazier",
        "net.minecraft.client.render.block.model.BlockModelButtonPainted",
        "net.minecraft.client.render.block.model.BlockModelCactus",
        "net.minecraft.client.render.block.model.BlockModelCake",
        "net.minecraft.client.render.block.model.BlockModelCandle",
        "net.minecraft.client.render.block.model.BlockModelChest",
        "net.minecraft.client.render.block.model.BlockModelChestPainted",
        "net.minecraft.client.render.block.model.BlockModelCropsPumpkin",
        "net.minecraft.client.render.block.model.BlockModelCropsWheat",
        "net.minecraft.client.render.block.model.BlockModelCrossedSquares",
        "net.minecraft.client.render.block.model.BlockModelDoor",
        "net.minecraft.client.render.block.model.BlockModelDoorGlass",
        "net.minecraft.client.render.block.model.BlockModelDoorPainted",
        "net.minecraft.client.render.block.model.BlockModelEmpty",
        "net.minecraft.client.render.block.model.BlockModelFarmland",
        "net.minecraft.client.render.block.model.BlockModelFence",
        "net.minecraft.client.render.block.model.BlockModelFenceGate",
        "net.minecraft.client.render.block.model.BlockModelFenceGatePainted",
        "net.minecraft.client.render.block.model.BlockModelFencePainted",
        "net.minecraft.client.render.block.model.BlockModelFenceThin",
        "net.minecraft.client.render.block.model.BlockModelFire",
        "net.minecraft.client.render.block.model.BlockModelFlowerStackable",
        "net.minecraft.client.render.block.model.BlockModelFluid",
        "net.minecraft.client.render.block.model.BlockModelFullyRotatable",
        "net.minecraft.client.render.block.model.BlockModelFurnace",
        "net.minecraft.client.render.block.model.BlockModelGrass",
        "net.minecraft.client.render.block.model.BlockModelHorizontalRotation",
        "net.minecraft.client.render.block.model.BlockModelIce",
        "net.minecraft.client.render.block.model.BlockModelJar",
        "net.minecraft.client.render.block.model.BlockModelLadder",
        "net.minecraft.client.render.block.model.BlockModelLamp",
        "net.minecraft.client.render.block.model.BlockModelLantern",
        "net.minecraft.client.render.block.model.BlockModelLayer",
        "net.minecraft.client.render.block.model.BlockModelLeaves",
        "net.minecraft.client.render.block.model.BlockModelLeavesCacao",
        "net.minecraft.client.render.block.model.BlockModelLeavesCherryFlowering",
        "net.minecraft.client.render.block.model.BlockModelLever",
        "net.minecraft.client.render.block.model.BlockModelOverlayLeaves",
        "net.minecraft.client.render.block.model.BlockModelPebbles",
        "net.minecraft.client.render.block.model.BlockModelPiePumpkin",
        "net.minecraft.client.render.block.model.BlockModelPiston",
        "net.minecraft.client.render.block.model.BlockModelPistonHead",
        "net.minecraft.client.render.block.model.BlockModelPlanksPainted",
        "net.minecraft.client.render.block.model.BlockModelPortal",
        "net.minecraft.client.render.block.model.BlockModelPressurePlatePainted",
        "net.minecraft.client.render.block.model.BlockModelPumice",
        "net.minecraft.client.render.block.model.BlockModelRail",
        "net.minecraft.client.render.block.model.BlockModelRepeater",
        "net.minecraft.client.render.block.model.BlockModelRope",
        "net.minecraft.client.render.block.model.BlockModelRotatable",
        "net.minecraft.client.render.block.model.BlockModelSeat",
        "net.minecraft.client.render.block.model.BlockModelSignPainted",
        "net.minecraft.client.render.block.model.BlockModelSlab",
        "net.minecraft.client.render.block.model.BlockModelSlabMarble",
        "net.minecraft.client.render.block.model.BlockModelSlabPainted",
        "net.minecraft.client.render.block.model.BlockModelSpikes",
        "net.minecraft.client.render.block.model.BlockModelStairs",
        "net.minecraft.client.render.block.model.BlockModelStairsPainted",
        "net.minecraft.client.render.block.model.BlockModelStandard",
        "net.minecraft.client.render.block.model.BlockModelStoneMossy",
        "net.minecraft.client.render.block.model.BlockModelTorch",
        "net.minecraft.client.render.block.model.BlockModelTorchRedstone",
        "net.minecraft.client.render.block.model.BlockModelTransparent",
        "net.minecraft.client.render.block.model.BlockModelTrapDoor",
        "net.minecraft.client.render.block.model.BlockModelTrapDoorPainted",
        "net.minecraft.client.render.block.model.BlockModelVeryRotatable",
        "net.minecraft.client.render.block.model.BlockModelWireRedstone",
        "net.minecraft.client.render.block.model.BlockModelWool"
})
public abstract class BlockModelRenderContextMixin {
}
