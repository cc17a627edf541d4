// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client;

import java.io.File;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.gui.Screen;
import net.minecraft.client.gui.hud.HudIngame;
import net.minecraft.client.gui.options.ScreenOptions;
import net.minecraft.client.gui.options.data.OptionsPages;
import net.minecraft.client.option.GameSettings;
import net.minecraft.client.player.controller.PlayerControllerSP;
import net.minecraft.client.render.FontRenderer;
import net.minecraft.client.render.OpenGLHelper;
import net.minecraft.client.render.ParticleEngine;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.WorldRenderer;
import net.minecraft.client.render.camera.EntityCamera;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.terrain.TerrainRenderer;
import net.minecraft.client.render.terrain.TerrainRendererLegacy;
import net.minecraft.client.render.terrain.TerrainRendererMultiDraw;
import net.minecraft.client.render.window.GameWindowGLFW;
import net.minecraft.client.world.WorldClient;
import net.minecraft.core.block.Blocks;
import net.minecraft.core.entity.player.Player;
import net.minecraft.core.util.phys.AABB;
import net.minecraft.core.util.phys.Vec3;
import net.minecraft.core.world.save.ISaveFormat;
import net.minecraft.core.world.save.SaveFile;
import net.minecraft.core.world.save.SaveFormatBase;

/**
 * The client. Start: main(args) with --gameDir DIR (default run), --world FOLDER (opens
 * DIR/saves/FOLDER) and --quitAfterFrames N (stops after N frames).
 */
public class Minecraft implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(Minecraft.class);
    private static Minecraft theMinecraft;

    public GameSettings gameSettings;
    public RenderGlobal renderGlobal;
    public ICamera activeCamera;
    public WorldClient currentWorld;
    public TerrainRenderer terrainRenderer;
    public Screen currentScreen;
    public Player thePlayer;
    public PlayerControllerSP playerController;
    public volatile boolean running = true;
    public WorldRenderer worldRenderer;
    public GameWindowGLFW gameWindow;
    public Timer timer = new Timer(20.0F);
    public FontRenderer fontRenderer;
    public HudIngame ingameGUI;
    public File mcDataDir;
    public ParticleEngine particleEngine;
    public int frameCounter;
    private ISaveFormat saveFormat;
    private String startWorldFolder;
    private int quitAfterFrames = -1;

    public Minecraft(File gameDirectory) {
        this.mcDataDir = gameDirectory;
        theMinecraft = this;
    }

    /** The running client, or null before one exists. */
    public static Minecraft getMinecraft() {
        return theMinecraft;
    }

    public static void main(String[] args) {
        File gameDirectory = new File("run");
        String world = null;
        int quitAfterFrames = -1;
        for (int i = 0; i < args.length; ++i) {
            String arg = args[i];
            if ("--gameDir".equals(arg) && i + 1 < args.length) {
                gameDirectory = new File(args[++i]);
            } else if ("--world".equals(arg) && i + 1 < args.length) {
                world = args[++i];
            } else if ("--quitAfterFrames".equals(arg) && i + 1 < args.length) {
                quitAfterFrames = Integer.parseInt(args[++i]);
            } else {
                LOGGER.warn("Ignoring unknown argument {}", arg);
            }
        }
        gameDirectory.mkdirs();
        Minecraft minecraft = new Minecraft(gameDirectory);
        minecraft.startWorldFolder = world;
        minecraft.quitAfterFrames = quitAfterFrames;
        minecraft.run();
        System.exit(0);
    }

    @Override
    public void run() {
        this.startGame();
        while (this.running && !this.gameWindow.shouldClose()) {
            this.runGameLoop();
        }
        this.shutdown();
    }

    public void startGame() {
        this.gameWindow = new GameWindowGLFW("Stand-in game", 854, 480);
        this.gameWindow.init();
        OpenGLHelper.init();
        this.gameSettings = new GameSettings(this, this.mcDataDir);
        this.saveFormat = new SaveFormatBase(new File(this.mcDataDir, "saves"));
        this.fontRenderer = new FontRenderer();
        this.ingameGUI = new HudIngame(this);
        this.particleEngine = new ParticleEngine();
        this.playerController = new PlayerControllerSP(this);
        this.terrainRenderer = this.gameSettings.enableMultiDrawRendering.value && OpenGLHelper.gl20
                ? new TerrainRendererMultiDraw(this)
                : new TerrainRendererLegacy(this);
        this.renderGlobal = new RenderGlobal(this);
        this.worldRenderer = new WorldRenderer(this);
        OptionsPages.init();
        GL11.glClearColor(0.6F, 0.75F, 1.0F, 1.0F);
        if (this.startWorldFolder != null) {
            this.startWorld(this.startWorldFolder, this.startWorldFolder, 0L);
        } else {
            // Where the game would open its title menu, this stub opens a plain screen that only
            // shows this message when no world was named at start.
            this.displayScreen(new Screen("Stand-in game: no world open (start with --world FOLDER)"));
        }
        LOGGER.info("Game started in {}", this.mcDataDir.getAbsolutePath());
    }

    /** One frame. */
    public void runGameLoop() {
        this.checkHousekeeping();
        this.timer.advanceTime();
        for (int i = 0; i < this.timer.elapsedTicks; ++i) {
            this.runTick();
        }
        this.handleInput();
        this.updateNetwork();
        this.updateLighting();
        this.updateAudio();
        this.setupRender();
        this.worldRenderer.updateRenderer();
        this.worldRenderer.updateCameraAndRender(this.timer.partialTicks);
        this.renderOverlay();
        this.finishRender();
        this.checkGLError("Post render");
        this.gameWindow.update();
        ++this.frameCounter;
        if (this.quitAfterFrames > 0 && this.frameCounter >= this.quitAfterFrames) {
            this.running = false;
        }
    }

    /** Per-frame upkeep: the temporary box and vector pools start over. */
    public void checkHousekeeping() {
        AABB.initializePool();
        Vec3.initializePool();
    }

    /** One game tick (20 per second). */
    public void runTick() {
        if (this.ingameGUI != null) {
            this.ingameGUI.tick();
        }
        if (this.currentScreen != null) {
            this.currentScreen.tick();
        }
        if (this.playerController != null) {
            this.playerController.tick();
        }
        if (this.thePlayer != null) {
            this.thePlayer.tick();
        }
        if (this.currentWorld != null) {
            if (this.thePlayer != null) {
                this.currentWorld.chunkProvider.setCurrentChunkOver((int) Math.floor(this.thePlayer.x) >> 4, (int) Math.floor(this.thePlayer.z) >> 4);
            }
            this.currentWorld.tick();
        }
        this.particleEngine.tick();
    }

    /**
     * Keys: Escape opens/closes a screen; O opens the video options; F3 shows the debug lines; B removes the block
     * just below the player's feet, or puts stone there when it is air; W/A/S/D, Space and Left Shift move the player.
     */
    public void handleInput() {
        while (Keyboard.next()) {
            if (!Keyboard.getEventKeyState()) {
                continue;
            }
            int key = Keyboard.getEventKey();
            if (this.currentScreen != null) {
                this.currentScreen.keyTyped('\0', key);
            } else if (key == Keyboard.KEY_ESCAPE) {
                // This opens a bare screen with only the title "Paused" and no buttons, where the
                // game opens its pause menu.
                this.displayScreen(new Screen("Paused"));
            } else if (key == Keyboard.KEY_O) {
                this.displayScreen(new ScreenOptions(OptionsPages.VIDEO));
            } else if (key == Keyboard.KEY_F3) {
                this.ingameGUI.showDebugInfo = !this.ingameGUI.showDebugInfo;
            } else if (key == Keyboard.KEY_B && this.currentWorld != null && this.thePlayer != null) {
                int x = (int) Math.floor(this.thePlayer.x);
                int y = (int) Math.floor(this.thePlayer.y) - 1;
                int z = (int) Math.floor(this.thePlayer.z);
                this.currentWorld.setBlockWithNotify(x, y, z, this.currentWorld.getBlockId(x, y, z) == 0 ? Blocks.STONE.id : 0);
            }
        }
        if (this.thePlayer != null) {
            boolean free = this.currentScreen == null;
            this.thePlayer.moveForward = !free ? 0.0F : (Keyboard.isKeyDown(Keyboard.KEY_W) ? 1.0F : 0.0F) - (Keyboard.isKeyDown(Keyboard.KEY_S) ? 1.0F : 0.0F);
            this.thePlayer.moveStrafe = !free ? 0.0F : (Keyboard.isKeyDown(Keyboard.KEY_D) ? 1.0F : 0.0F) - (Keyboard.isKeyDown(Keyboard.KEY_A) ? 1.0F : 0.0F);
            this.thePlayer.moveVertical = !free ? 0.0F : (Keyboard.isKeyDown(Keyboard.KEY_SPACE) ? 1.0F : 0.0F) - (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) ? 1.0F : 0.0F);
        }
    }

    /** No network in the stand-in. */
    public void updateNetwork() {
    }

    public void updateLighting() {
        if (this.currentWorld != null) {
            this.currentWorld.updatingLighting();
        }
    }

    /** No sound in the stand-in. */
    public void updateAudio() {
    }

    public void setupRender() {
        GL11.glViewport(0, 0, this.gameWindow.getWidth(), this.gameWindow.getHeight());
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
    }

    /** Debug overlays drawn after the frame (none in the stand-in). */
    public void renderOverlay() {
    }

    public void finishRender() {
        GL11.glFlush();
    }

    public void checkGLError(String where) {
        OpenGLHelper.checkError(where);
    }

    public void shutdown() {
        LOGGER.info("Stopping after {} frames", this.frameCounter);
        if (this.fontRenderer != null) {
            this.fontRenderer.flush();
        }
        if (this.currentWorld != null) {
            this.writeLevelFile(this.currentWorld.levelName, this.currentWorld.levelName, this.currentWorld.seed);
            this.currentWorld.chunkProvider.saveChunks(true, null);
        }
        if (this.gameWindow != null) {
            this.gameWindow.destroy();
        }
    }

    public ISaveFormat getSaveFormat() {
        return this.saveFormat;
    }

    public void displayScreen(Screen screen) {
        if (this.currentScreen != null) {
            this.currentScreen.onClosed();
        }
        this.currentScreen = screen;
        if (screen != null) {
            screen.init(this, this.gameWindow == null ? 854 : this.gameWindow.getWidth(), this.gameWindow == null ? 480 : this.gameWindow.getHeight());
        }
    }

    /** Opens (or creates) the save in saves/fileName. A seed of 0 keeps a stored seed or picks one for a new save. */
    public void startWorld(String fileName, String displayName, long seed) {
        SaveFile existing = this.saveFormat.getSave(fileName);
        long worldSeed = seed;
        String name = displayName;
        if (existing != null && !existing.isCorrupted()) {
            if (worldSeed == 0L) {
                worldSeed = existing.getSeed();
            }
            if (name == null || name.isEmpty()) {
                name = existing.getDisplayName();
            }
        }
        if (worldSeed == 0L) {
            worldSeed = fileName.hashCode();
        }
        if (name == null || name.isEmpty()) {
            name = fileName;
        }
        this.writeLevelFile(fileName, name, worldSeed);
        LOGGER.info("Opening world {} ('{}', seed {})", fileName, name, worldSeed);
        WorldClient world = new WorldClient(this.saveFormat.getSaveFolder(fileName), fileName, worldSeed);
        this.changeWorld(world);
    }

    private void writeLevelFile(String fileName, String displayName, long seed) {
        this.saveFormat.writeSave(new SaveFile(fileName, displayName, seed, System.currentTimeMillis(), false));
    }

    /** Switches to a world (or none) and puts a player above the ground at 8, 8. */
    public void changeWorld(WorldClient world) {
        this.currentWorld = world;
        if (world == null) {
            this.thePlayer = null;
            this.activeCamera = null;
        } else {
            Player player = new Player(world);
            world.chunkProvider.setCurrentChunkOver(0, 0);
            player.moveTo(8.5, world.getHeightValue(8, 8) + 2.0, 8.5, 0.0F, 20.0F);
            player.setNoclip(true);
            player.noPhysics = true;
            this.thePlayer = player;
            this.activeCamera = new EntityCamera(player);
            this.displayScreen(null);
        }
        this.renderGlobal.changeWorld(world);
    }
}
