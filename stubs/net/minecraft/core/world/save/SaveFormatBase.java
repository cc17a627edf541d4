// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.world.save;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Saves are folders under the saves directory, each holding a plain level.txt (name, seed, lastPlayed). */
public class SaveFormatBase implements ISaveFormat {
    public static final String LEVEL_FILE = "level.txt";

    private final File savesDirectory;

    public SaveFormatBase(File savesDirectory) {
        this.savesDirectory = savesDirectory;
    }

    @Override
    public List<SaveFile> getSaveFileList() {
        List<SaveFile> saves = new ArrayList<>();
        File[] folders = this.savesDirectory.listFiles(File::isDirectory);
        if (folders == null) {
            return saves;
        }
        for (File folder : folders) {
            SaveFile save = this.getSave(folder.getName());
            if (save != null) {
                saves.add(save);
            }
        }
        return saves;
    }

    @Override
    public File getSaveFolder(String fileName) {
        return new File(this.savesDirectory, fileName);
    }

    /**
     * This stub reads a plain properties file named level.txt, not the game's NBT level.dat, so a
     * folder holding only level.dat gives null here and is left out of getSaveFileList.
     */
    @Override
    public SaveFile getSave(String fileName) {
        File levelFile = new File(this.getSaveFolder(fileName), LEVEL_FILE);
        if (!levelFile.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(levelFile.toPath(), StandardCharsets.UTF_8)) {
            properties.load(reader);
            return new SaveFile(fileName,
                    properties.getProperty("name", fileName),
                    Long.parseLong(properties.getProperty("seed", "0").trim()),
                    Long.parseLong(properties.getProperty("lastPlayed", "0").trim()),
                    false);
        } catch (IOException | RuntimeException e) {
            return new SaveFile(fileName, fileName, 0L, 0L, true);
        }
    }

    @Override
    public void writeSave(SaveFile saveFile) {
        File folder = this.getSaveFolder(saveFile.getFileName());
        folder.mkdirs();
        Properties properties = new Properties();
        properties.setProperty("name", saveFile.getDisplayName());
        properties.setProperty("seed", Long.toString(saveFile.getSeed()));
        properties.setProperty("lastPlayed", Long.toString(saveFile.getLastPlayed()));
        try (Writer writer = Files.newBufferedWriter(new File(folder, LEVEL_FILE).toPath(), StandardCharsets.UTF_8)) {
            properties.store(writer, "level");
        } catch (IOException e) {
            org.slf4j.LoggerFactory.getLogger(SaveFormatBase.class).warn("Could not write {}", folder, e);
        }
    }
}
