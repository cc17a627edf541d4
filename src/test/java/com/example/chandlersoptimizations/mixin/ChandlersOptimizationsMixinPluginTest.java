/*
 * Unit-tests ChandlersOptimizationsMixinPlugin without starting the game. shouldApplyMixin is
 * called for every mixin name in the config on the classpath, under combinations of two system
 * properties that applied sets and then restores. postApply is run on block-model classes read
 * from the classpath as ASM ClassNodes. The test then checks three things: the targeted field
 * instructions are gone, the new calls are public statics of BlockRenderContext, and each
 * rewritten method still verifies. A last test checks that unrelated fields and other mixin names
 * are left unchanged.
 */
package com.example.chandlersoptimizations.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicVerifier;

/**
 * The mixin plugin's two rules: which of the config's mixins apply in each launch mode, and the rewrite of
 * block-model field instructions into BlockRenderContext calls (run on the stand-in's compiled model classes).
 */
class ChandlersOptimizationsMixinPluginTest {
    /**
     * Prefix that turns a config name such as MinecraftMixin into the fully qualified class name
     * the plugin receives.
     */
    private static final String PACKAGE = "com.example.chandlersoptimizations.mixin.";
    private static final String RENDERER_MODE = "chandlersoptimizations.benchmark.rendererMode";
    private static final String HARNESS = "chandlersbenchmark.benchmark";
    /**
     * Written as internal names with slashes, because ASM owner strings use that form.
     */
    private static final String CONTEXT = "com/example/chandlersoptimizations/client/terrain/BlockRenderContext";
    private static final String MODEL = "net/minecraft/client/render/block/model/";

    /**
     * JUnit Jupiter makes a fresh test instance per test method, so each test gets its own plugin.
     */
    private final ChandlersOptimizationsMixinPlugin plugin = new ChandlersOptimizationsMixinPlugin();

    // ---- shouldApplyMixin per launch mode ----

    @Test
    void launchModesChooseTheConfigsMixins() throws IOException {
        // Kept as a list, not a set, so a name listed twice in the config would raise the count
        // above 21.
        List<String> all = configMixins();
        assertEquals(21, all.size());
        // Passing null for both clears both properties, which is a normal start.
        assertEquals(new TreeSet<>(all), applied(all, null, null), "a normal start applies every mixin");
        // "vanilla" counts in any case and with spaces around it; then only the vanilla list applies, and each of its
        // names must be one of the config's mixins.
        assertEquals(Set.of("ChunkRendererAccessor", "MinecraftMixin", "RenderGlobalAccessor", "TerrainRendererMultiDrawAccessor"),
                applied(all, " Vanilla ", null));
        Set<String> harness = new TreeSet<>(all);
        harness.remove("HudIngameMixin");
        harness.remove("WorldRendererMixin");
        // "TRUE" checks that the harness property is read without regard to case.
        assertEquals(harness, applied(all, null, "TRUE"), "the harness property skips the HUD and world-renderer mixins");
        assertEquals(Set.of("ChunkRendererAccessor", "MinecraftMixin", "RenderGlobalAccessor", "TerrainRendererMultiDrawAccessor"),
                applied(all, "vanilla", "true"), "both properties: the vanilla list, which holds neither skipped mixin");
    }

    private Set<String> applied(List<String> mixins, String rendererMode, String harness) {
        // The old values are saved so the finally block can restore them even if shouldApplyMixin
        // throws; otherwise the properties would leak into later tests in the same JVM.
        String oldMode = System.getProperty(RENDERER_MODE);
        String oldHarness = System.getProperty(HARNESS);
        try {
            set(RENDERER_MODE, rendererMode);
            set(HARNESS, harness);
            Set<String> applied = new TreeSet<>();
            for (String mixin : mixins) {
                if (this.plugin.shouldApplyMixin("net.minecraft.Target", PACKAGE + mixin)) {
                    applied.add(mixin);
                }
            }
            return applied;
        } finally {
            set(RENDERER_MODE, oldMode);
            set(HARNESS, oldHarness);
        }
    }

    private static void set(String key, String value) {
        // System.setProperty throws NullPointerException on a null value, so null here means clear
        // the property.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    private static List<String> configMixins() throws IOException {
        String config;
        // If the resource is missing, getResourceAsStream returns null and readAllBytes throws a
        // NullPointerException.
        try (InputStream in = ChandlersOptimizationsMixinPluginTest.class.getClassLoader()
                .getResourceAsStream("chandlersoptimizations.mixins.json")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> names = new ArrayList<>();
        Matcher matcher = Pattern.compile("\"([A-Za-z0-9]+(?:Mixin|Accessor))\"").matcher(config);
        while (matcher.find()) {
            names.add(matcher.group(1));
        }
        return names;
    }

    // ---- postApply: field instructions of the block models ----

    @Test
    void modelFieldAccessesBecomeContextCallsThatExistAndVerify() throws Exception {
        // Keys are name plus descriptor, for example "isGrassOverlayEnabled()Z", the same form
        // built from each call below.
        Set<String> contextStatics = staticMethods(read(CONTEXT));
        // Entries read "model:method descriptor". The Object parameter in
        // setPistonHeadless(Ljava/lang/Object;Z)V takes the place of the receiver that a PUTFIELD
        // consumes, followed by the value.
        Set<String> expected = Set.of(
                "BlockModelGrass:currentRenderBlocks()Lnet/minecraft/client/render/RenderBlocks;",
                "BlockModelGrass:isGrassOverlayEnabled()Z",
                "BlockModelGrass:setGrassOverlayEnabled(Z)V",
                "BlockModelPiston:isPistonHeadless(Ljava/lang/Object;)Z",
                "BlockModelPiston:setPistonHeadless(Ljava/lang/Object;Z)V",
                "BlockModelPumice:setPumiceLavaPass(Ljava/lang/Object;Z)V",
                "BlockModelPistonHead:getPistonFaceTextureOverride(Ljava/lang/Object;)Lnet/minecraft/client/render/texture/stitcher/IconCoordinate;");
        Set<String> seen = new HashSet<>();
        for (String model : List.of("BlockModelGrass", "BlockModelPiston", "BlockModelPumice", "BlockModelPistonHead")) {
            ClassNode node = read(MODEL + model);
            // The plugin is given the rewriting mixin's name and a null mixin info; the class name
            // is converted to dotted form.
            this.plugin.postApply(node.name.replace('/', '.'), node, PACKAGE + "BlockModelRenderContextMixin", null);
            for (MethodNode method : node.methods) {
                for (AbstractInsnNode insn : method.instructions) {
                    if (insn instanceof FieldInsnNode) {
                        FieldInsnNode field = (FieldInsnNode) insn;
                        // Flags any remaining read or write of the four listed fields on an owner
                        // in the model package.
                        boolean modelFlag = field.owner.startsWith(MODEL) && Set.of("useOverlay", "headless", "lavaFlag", "faceTextureOverride").contains(field.name);
                        // Only reads of renderBlocks are banned; writes may stay, as the next test
                        // checks.
                        boolean renderBlocksRead = field.getOpcode() == Opcodes.GETSTATIC && "renderBlocks".equals(field.name);
                        assertTrue(!modelFlag && !renderBlocksRead, model + "." + method.name + " still has " + field.owner + "." + field.name);
                    } else if (insn instanceof MethodInsnNode && CONTEXT.equals(((MethodInsnNode) insn).owner)) {
                        MethodInsnNode call = (MethodInsnNode) insn;
                        // Every call into BlockRenderContext must be static, because the field
                        // instruction it replaces had no call target.
                        assertEquals(Opcodes.INVOKESTATIC, call.getOpcode());
                        assertTrue(contextStatics.contains(call.name + call.desc), "BlockRenderContext has no static " + call.name + call.desc);
                        // Extra calls beyond the expected set are allowed, since only containsAll
                        // is checked at the end.
                        seen.add(model + ":" + call.name + call.desc);
                    }
                }
                // The replaced stack effects must match: the rewritten method still verifies.
                try {
                    // BasicVerifier simulates stack and local types, so a rewrite that leaves a
                    // wrong stack depth or type throws AnalyzerException.
                    new Analyzer<>(new BasicVerifier()).analyze(node.name, method);
                } catch (AnalyzerException e) {
                    throw new AssertionError(model + "." + method.name + " no longer verifies", e);
                }
            }
        }
        // On failure the message lists only the expected rewrites that were never seen.
        assertTrue(seen.containsAll(expected), "missing rewrites: " + diff(expected, seen));
    }

    @Test
    void otherFieldsAndOtherMixinsAreLeftAlone() throws Exception {
        // Writes of renderBlocks and fields of other owners (RenderBlocks.overrideBlockTexture, BlockModel.block) stay.
        ClassNode base = read(MODEL + "BlockModel");
        ClassNode head = read(MODEL + "BlockModelPistonHead");
        List<String> baseBefore = fieldInsns(base);
        List<String> headBefore = fieldInsns(head);
        this.plugin.postApply(base.name.replace('/', '.'), base, PACKAGE + "BlockModelRenderContextMixin", null);
        this.plugin.postApply(head.name.replace('/', '.'), head, PACKAGE + "BlockModelRenderContextMixin", null);
        // After the rewrite, base must hold its old field instructions, in the same order, minus
        // every GETSTATIC of BlockModel.renderBlocks.
        assertEquals(baseBefore.stream().filter(f -> !f.startsWith("GETSTATIC " + MODEL + "BlockModel.renderBlocks")).toList(), fieldInsns(base));
        // The write of renderBlocks survives the rewrite.
        assertTrue(fieldInsns(base).contains("PUTSTATIC " + MODEL + "BlockModel.renderBlocks"));
        List<String> headAfter = fieldInsns(head);
        assertTrue(headAfter.contains("GETFIELD net/minecraft/client/render/RenderBlocks.overrideBlockTexture"), headAfter.toString());
        assertTrue(headAfter.contains("PUTFIELD net/minecraft/client/render/RenderBlocks.overrideBlockTexture"), headAfter.toString());
        // Accepts either owner for block, since the compiled reference may name the superclass or
        // the subclass.
        assertTrue(headAfter.contains("GETFIELD " + MODEL + "BlockModel.block") || headAfter.contains("GETFIELD " + MODEL + "BlockModelPistonHead.block"), headAfter.toString());
        // At least one field instruction in the piston-head model must have been replaced.
        assertTrue(headBefore.size() > headAfter.size());

        // Applying any other mixin rewrites nothing.
        ClassNode grass = read(MODEL + "BlockModelGrass");
        List<String> grassBefore = fieldInsns(grass);
        // The same class, passed with GameSettingsMixin as the mixin name, must come out with
        // identical field instructions.
        this.plugin.postApply(grass.name.replace('/', '.'), grass, PACKAGE + "GameSettingsMixin", null);
        assertEquals(grassBefore, fieldInsns(grass));
    }

    private static List<String> fieldInsns(ClassNode node) {
        List<String> out = new ArrayList<>();
        for (MethodNode method : node.methods) {
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof FieldInsnNode) {
                    FieldInsnNode field = (FieldInsnNode) insn;
                    String op = switch (field.getOpcode()) {
                        case Opcodes.GETSTATIC -> "GETSTATIC";
                        case Opcodes.PUTSTATIC -> "PUTSTATIC";
                        case Opcodes.GETFIELD -> "GETFIELD";
                        // Field instructions have only these four opcodes, so the default branch
                        // can only be PUTFIELD.
                        default -> "PUTFIELD";
                    };
                    out.add(op + " " + field.owner + "." + field.name);
                }
            }
        }
        return out;
    }

    private static Set<String> staticMethods(ClassNode node) {
        Set<String> out = new HashSet<>();
        for (MethodNode method : node.methods) {
            // Both flags are required; a static but non-public method does not count as a valid
            // call target.
            if ((method.access & Opcodes.ACC_STATIC) != 0 && (method.access & Opcodes.ACC_PUBLIC) != 0) {
                out.add(method.name + method.desc);
            }
        }
        return out;
    }

    private static Set<String> diff(Set<String> expected, Set<String> seen) {
        Set<String> missing = new TreeSet<>(expected);
        missing.removeAll(seen);
        return missing;
    }

    private static ClassNode read(String internalName) throws IOException {
        try (InputStream in = ChandlersOptimizationsMixinPluginTest.class.getClassLoader().getResourceAsStream(internalName + ".class")) {
            ClassNode node = new ClassNode();
            // Flags 0 means nothing is skipped, so code and frames are all there for the verifier.
            new ClassReader(in).accept(node, 0);
            return node;
        }
    }
}
