/*
 * Decides per launch which mixins apply, using system properties that are read again on every
 * shouldApplyMixin call. It also performs a bytecode rewrite after the marker mixin
 * BlockModelRenderContextMixin lands on a block model class. For that class, postApply visits
 * every instruction of every method and passes each field instruction to rewriteFieldAccess.
 * rewriteFieldAccess either returns a replacement INVOKESTATIC on BlockRenderContext or null, and
 * null leaves the instruction as it was. All the other plugin hooks are empty or return null.
 */
package com.example.chandlersoptimizations.mixin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class ChandlersOptimizationsMixinPlugin implements IMixinConfigPlugin {
    /**
     * Compared by exact string equality in postApply; it must match the marker mixin's fully
     * qualified dotted name.
     */
    private static final String BLOCK_MODEL_CONTEXT_MIXIN =
            "com.example.chandlersoptimizations.mixin.BlockModelRenderContextMixin";
    /**
     * Written with slashes because ASM field owners are internal names. For example,
     * BlockModelGrass appears as net/minecraft/client/render/block/model/BlockModelGrass.
     */
    private static final String BLOCK_MODEL_PREFIX = "net/minecraft/client/render/block/model/";
    private static final String RENDER_BLOCKS_DESCRIPTOR = "Lnet/minecraft/client/render/RenderBlocks;";
    private static final String ICON_COORDINATE_DESCRIPTOR =
            "Lnet/minecraft/client/render/texture/stitcher/IconCoordinate;";
    private static final String CONTEXT_OWNER =
            "com/example/chandlersoptimizations/client/terrain/BlockRenderContext";
    /**
     * The value is trimmed and compared case-insensitively, so " Vanilla " selects vanilla mode.
     * An absent property reads as "" and keeps the normal mode.
     */
    private static final String RENDERER_MODE_PROPERTY =
            "chandlersoptimizations.benchmark.rendererMode";
    /**
     * Boolean.getBoolean is true only when the property's value equals "true", ignoring case; any
     * other value, or no value, means no harness.
     */
    private static final String BENCHMARK_HARNESS_PROPERTY = "chandlersbenchmark.benchmark";
    /**
     * In vanilla mode these four are the only mixins applied. The marker mixin is excluded, so no
     * field rewrite happens in that mode.
     */
    private static final Set<String> VANILLA_BENCHMARK_MIXINS = new HashSet<>(Arrays.asList(
            "com.example.chandlersoptimizations.mixin.ChunkRendererAccessor",
            "com.example.chandlersoptimizations.mixin.MinecraftMixin",
            "com.example.chandlersoptimizations.mixin.RenderGlobalAccessor",
            "com.example.chandlersoptimizations.mixin.TerrainRendererMultiDrawAccessor"));
    private static final Set<String> BENCHMARK_HARNESS_MIXINS = new HashSet<>(Arrays.asList(
            "com.example.chandlersoptimizations.mixin.HudIngameMixin",
            "com.example.chandlersoptimizations.mixin.WorldRendererMixin"));

    private static boolean isVanillaBenchmarkLaunch() {
        return "vanilla".equalsIgnoreCase(System.getProperty(RENDERER_MODE_PROPERTY, "").trim());
    }

    private static boolean isBenchmarkHarnessLaunch() {
        return Boolean.getBoolean(BENCHMARK_HARNESS_PROPERTY);
    }

    @Override public void onLoad(String mixinPackage) {}

    @Override public String getRefMapperConfig() {
        return null;
    }

    /**
     * The harness check runs first. With the harness on and vanilla mode set, HudIngameMixin is
     * rejected by the first test, MinecraftMixin passes the second, and the marker mixin fails the
     * second.
     */
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Under the benchmark harness, skip the mixins it replaces.
        if (isBenchmarkHarnessLaunch() && BENCHMARK_HARNESS_MIXINS.contains(mixinClassName)) {
            return false;
        }
        // In vanilla renderer mode only the listed mixins are applied.
        if (!isVanillaBenchmarkLaunch()) return true;
        return VANILLA_BENCHMARK_MIXINS.contains(mixinClassName);
    }

    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    /**
     * Null adds no mixins beyond those the mixin config itself lists.
     */
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass,
                                   String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass,
                          String mixinClassName, IMixinInfo mixinInfo) {
        // Every other mixin passes through untouched, so the scan runs once per block model target
        // class.
        if (!BLOCK_MODEL_CONTEXT_MIXIN.equals(mixinClassName)) return;
        for (MethodNode method : targetClass.methods) {
            AbstractInsnNode instruction = method.instructions.getFirst();
            while (instruction != null) {
                // The successor is taken before any replacement, so the walk carries on past a
                // node that set has just swapped out of the list.
                AbstractInsnNode next = instruction.getNext();
                if (instruction instanceof FieldInsnNode) {
                    FieldInsnNode field = (FieldInsnNode) instruction;
                    MethodInsnNode replacement = rewriteFieldAccess(field);
                    // Each replacement keeps the operand stack shape. GETFIELD with the receiver
                    // on the stack becomes a call taking Object and returning the value, and
                    // PUTFIELD's receiver and value become the call's two arguments. Because of
                    // this, no extra instructions are needed around the call.
                    if (replacement != null) method.instructions.set(field, replacement);
                }
                instruction = next;
            }
        }
    }

    /**
     * Returns null for any access not listed here. Only GETSTATIC of renderBlocks is redirected,
     * so a PUTSTATIC to it stays a plain field write.
     */
    private static MethodInsnNode rewriteFieldAccess(FieldInsnNode field) {
        if (field.getOpcode() == Opcodes.GETSTATIC
                && field.owner.startsWith(BLOCK_MODEL_PREFIX)
                && "renderBlocks".equals(field.name)
                && RENDER_BLOCKS_DESCRIPTOR.equals(field.desc)) {
            return staticCall("currentRenderBlocks",
                    "()Lnet/minecraft/client/render/RenderBlocks;");
        }

        // Passing false to booleanFieldCall treats useOverlay as a static field, so the calls are
        // the no-argument getter and the single-boolean setter.
        if ("net/minecraft/client/render/block/model/BlockModelGrass".equals(field.owner)
                && "useOverlay".equals(field.name) && "Z".equals(field.desc)) {
            return booleanFieldCall(field, "isGrassOverlayEnabled",
                    "setGrassOverlayEnabled", false);
        }
        if ("net/minecraft/client/render/block/model/BlockModelPiston".equals(field.owner)
                && "headless".equals(field.name) && "Z".equals(field.desc)) {
            return booleanFieldCall(field, "isPistonHeadless", "setPistonHeadless", true);
        }
        if ("net/minecraft/client/render/block/model/BlockModelPumice".equals(field.owner)
                && "lavaFlag".equals(field.name) && "Z".equals(field.desc)) {
            return booleanFieldCall(field, "isPumiceLavaPass", "setPumiceLavaPass", true);
        }

        if ("net/minecraft/client/render/block/model/BlockModelPistonHead".equals(field.owner)
                && "faceTextureOverride".equals(field.name)
                && ICON_COORDINATE_DESCRIPTOR.equals(field.desc)) {
            // Any other opcode on this field falls through to the final null and is left
            // unchanged.
            if (field.getOpcode() == Opcodes.GETFIELD) {
                return staticCall("getPistonFaceTextureOverride",
                        "(Ljava/lang/Object;)Lnet/minecraft/client/render/texture/stitcher/IconCoordinate;");
            }
            if (field.getOpcode() == Opcodes.PUTFIELD) {
                return staticCall("setPistonFaceTextureOverride",
                        "(Ljava/lang/Object;Lnet/minecraft/client/render/texture/stitcher/IconCoordinate;)V");
            }
        }
        return null;
    }

    /**
     * The instanceField flag selects both the expected opcodes and the descriptors. For example,
     * GETFIELD on headless becomes isPistonHeadless(Object)Z, whereas a GETSTATIC on headless
     * matches neither branch and returns null.
     */
    private static MethodInsnNode booleanFieldCall(FieldInsnNode field, String getter,
                                                   String setter, boolean instanceField) {
        if (field.getOpcode() == (instanceField ? Opcodes.GETFIELD : Opcodes.GETSTATIC)) {
            return staticCall(getter, instanceField ? "(Ljava/lang/Object;)Z" : "()Z");
        }
        if (field.getOpcode() == (instanceField ? Opcodes.PUTFIELD : Opcodes.PUTSTATIC)) {
            return staticCall(setter, instanceField ? "(Ljava/lang/Object;Z)V" : "(Z)V");
        }
        return null;
    }

    private static MethodInsnNode staticCall(String name, String descriptor) {
        // The final false marks the owner as a class rather than an interface, which INVOKESTATIC
        // needs in order to resolve correctly.
        return new MethodInsnNode(Opcodes.INVOKESTATIC, CONTEXT_OWNER, name, descriptor, false);
    }
}
