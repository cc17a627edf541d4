// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws no glyphs. Collects the lines drawn during each overlay pass and writes them to the log
 * whenever the set of lines differs from the last one logged.
 */
public class FontRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger(FontRenderer.class);

    private List<String> currentLines = new ArrayList<>();
    private List<String> loggedLines = new ArrayList<>();

    /** Starts a new overlay pass; the previous pass's lines are compared and logged first. */
    public void beginOverlay() {
        this.flush();
        this.currentLines = new ArrayList<>();
    }

    /** Compares the lines collected so far with the last logged set and logs them if they differ. */
    public void flush() {
        if (!this.currentLines.equals(this.loggedLines)) {
            this.loggedLines = new ArrayList<>(this.currentLines);
            LOGGER.info("HUD lines ({}):", this.loggedLines.size());
            for (String line : this.loggedLines) {
                LOGGER.info("HUD| {}", line);
            }
        }
    }

    public int drawStringWithShadow(String text, int x, int y, int color) {
        return this.drawString(text, x, y, color);
    }

    public int drawString(String text, int x, int y, int color) {
        if (text != null) {
            this.currentLines.add(text);
        }
        return x + this.getStringWidth(text);
    }

    public int getStringWidth(String text) {
        return text == null ? 0 : text.length() * 6;
    }
}
