// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.world.save;

import java.io.File;
import java.util.List;

/** Lists and opens the saves in a folder. */
public interface ISaveFormat {
    List<SaveFile> getSaveFileList();

    File getSaveFolder(String fileName);

    /** Reads the save's level file, or returns null when there is none. */
    SaveFile getSave(String fileName);

    /** Writes the save's level file, creating the save folder when needed. */
    void writeSave(SaveFile saveFile);
}
