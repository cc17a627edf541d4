// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.world.save;

/** One save: folder name, display name, seed, last played time. Natural order is most recently played first. */
public class SaveFile implements Comparable<SaveFile> {
    private final String fileName;
    private final String displayName;
    private final long seed;
    private final long lastPlayed;
    private final boolean corrupted;

    public SaveFile(String fileName, String displayName, long seed, long lastPlayed, boolean corrupted) {
        this.fileName = fileName;
        this.displayName = displayName;
        this.seed = seed;
        this.lastPlayed = lastPlayed;
        this.corrupted = corrupted;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public long getSeed() {
        return this.seed;
    }

    public long getLastPlayed() {
        return this.lastPlayed;
    }

    public boolean isCorrupted() {
        return this.corrupted;
    }

    public boolean getNeedsConversion() {
        return false;
    }

    @Override
    public int compareTo(SaveFile other) {
        int byTime = Long.compare(other.lastPlayed, this.lastPlayed);
        return byTime != 0 ? byTime : this.fileName.compareTo(other.fileName);
    }

    @Override
    public String toString() {
        return this.fileName + " (" + this.displayName + ")";
    }
}
