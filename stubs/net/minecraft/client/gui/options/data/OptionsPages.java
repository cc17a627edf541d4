// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.gui.options.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.options.components.BooleanOptionComponent;
import net.minecraft.client.gui.options.components.OptionsCategory;

/** The options pages. init() runs once the settings exist. */
public class OptionsPages {
    private static final Minecraft mc = Minecraft.getMinecraft();

    public static final List<OptionsPage> pages = new ArrayList<>();
    public static OptionsPage GENERAL;
    public static OptionsPage VIDEO;

    private OptionsPages() {
    }

    public static void init() {
        pages.clear();
        // The general page gets no components here, and the video page gets only three switches.
        // The game fills its pages with many more options.
        GENERAL = register(new OptionsPage("gui.options.page.general"));
        VIDEO = register(new OptionsPage("gui.options.page.video")
                .withComponent(new OptionsCategory("gui.options.page.video.category.graphics")
                        .withComponent(new BooleanOptionComponent(mc.gameSettings.fog))
                        .withComponent(new BooleanOptionComponent(mc.gameSettings.advancedOpenGL))
                        .withComponent(new BooleanOptionComponent(mc.gameSettings.enableVsync))));
    }

    private static OptionsPage register(OptionsPage page) {
        pages.add(page);
        return page;
    }
}
