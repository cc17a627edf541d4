// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.option;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.InputDevice;

/** The client's settings, stored as plain "name:value" lines in options.txt. */
public class GameSettings {
    private static final Logger LOGGER = LoggerFactory.getLogger(GameSettings.class);

    /** Every option built so far, of every GameSettings. */
    public static final List<Option<?>> options = new ArrayList<>();

    public final Minecraft mc;
    public final File optionsFile;

    public OptionRange renderDistance;
    public OptionBoolean enableMultiDrawRendering;
    public OptionRange fancyGraphics;
    public OptionBoolean advancedOpenGL;
    public OptionBoolean fog;
    public OptionBoolean enableVsync;
    public OptionRange customFpsLimit;
    public OptionRange fov;

    /**
     * Builds only the eight options the mod reads. The game's settings hold many more, such as
     * sound and control options.
     */
    public GameSettings(Minecraft minecraft, File workingDirectory) {
        this.mc = minecraft;
        this.optionsFile = new File(workingDirectory, "options.txt");
        this.renderDistance = new OptionRange(this, "renderDistance", 8, 2, 32);
        this.enableMultiDrawRendering = new OptionBoolean(this, "enableMultiDrawRendering", false);
        this.fancyGraphics = new OptionRange(this, "fancyGraphics", 1, 0, 1);
        this.advancedOpenGL = new OptionBoolean(this, "advancedOpenGL", false);
        this.fog = new OptionBoolean(this, "fog", true);
        this.enableVsync = new OptionBoolean(this, "enableVsync", false);
        this.customFpsLimit = new OptionRange(this, "customFpsLimit", 0, 0, 260);
        this.fov = new OptionRange(this, "fov", 70, 30, 110);
        this.loadOptions();
        this.saveOptions();
    }

    /** This instance's options, in creation order. */
    public List<Option<?>> getOwnOptions() {
        List<Option<?>> own = new ArrayList<>();
        for (Option<?> option : options) {
            if (option.gameSettings == this) {
                own.add(option);
            }
        }
        return own;
    }

    public void loadOptions() {
        if (!this.optionsFile.isFile()) {
            return;
        }
        List<Option<?>> own = this.getOwnOptions();
        try (BufferedReader reader = Files.newBufferedReader(this.optionsFile.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                try {
                    if (key.startsWith("key_")) {
                        this.loadKeyBinding(key.substring(4), value);
                        continue;
                    }
                    for (Option<?> option : own) {
                        if (option.name.equals(key)) {
                            option.loadFromString(value);
                        }
                    }
                } catch (RuntimeException e) {
                    LOGGER.warn("Skipping bad option line '{}': {}", line, e.toString());
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Could not read {}", this.optionsFile, e);
        }
    }

    private void loadKeyBinding(String id, String value) {
        synchronized (KeyBinding.keyBindings) {
            for (KeyBinding binding : KeyBinding.keyBindings) {
                if (binding.id.equals(id)) {
                    int split = value.indexOf(',');
                    if (split > 0) {
                        binding.setBinding(InputDevice.valueOf(value.substring(0, split)), Integer.parseInt(value.substring(split + 1)));
                    } else {
                        binding.setBinding(InputDevice.keyboard, Integer.parseInt(value));
                    }
                }
            }
        }
    }

    public void saveOptions() {
        File parent = this.optionsFile.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(this.optionsFile.toPath(), StandardCharsets.UTF_8))) {
            for (Option<?> option : this.getOwnOptions()) {
                writer.println(option.name + ":" + option.getValueString());
            }
            synchronized (KeyBinding.keyBindings) {
                for (KeyBinding binding : KeyBinding.keyBindings) {
                    writer.println("key_" + binding.id + ":" + binding.device.name() + "," + binding.keyCode);
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Could not write {}", this.optionsFile, e);
        }
    }
}
