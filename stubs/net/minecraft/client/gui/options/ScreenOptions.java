// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.gui.options;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.input.Keyboard;

import net.minecraft.client.gui.Screen;
import net.minecraft.client.gui.options.components.BooleanOptionComponent;
import net.minecraft.client.gui.options.components.OptionsCategory;
import net.minecraft.client.gui.options.components.OptionsComponent;
import net.minecraft.client.gui.options.data.OptionsPage;
import net.minecraft.core.lang.I18n;

/**
 * Shows one options page; changes that need new renderers set queueReload. Draws each category
 * and each on/off option with its translated label and value; keys 1-9 click the n-th on/off
 * option, Escape closes (the settings are saved on close).
 */
public class ScreenOptions extends Screen {
    public static boolean queueReload;

    public final OptionsPage page;

    public ScreenOptions(OptionsPage page) {
        super(I18n.translateKey(page.key));
        this.page = page;
    }

    @Override
    public void render(int mouseX, int mouseY, float partialTick) {
        super.render(mouseX, mouseY, partialTick);
        List<BooleanOptionComponent> buttons = this.booleanComponents();
        int y = 40;
        for (OptionsComponent component : this.page.components) {
            if (component instanceof OptionsCategory) {
                this.mc.fontRenderer.drawStringWithShadow("[" + I18n.translateKey(component.getTranslationKey()) + "]", 20, y += 12, 0xFFFF55);
            }
            for (OptionsComponent option : this.inner(component)) {
                String line = I18n.translateKey(option.getTranslationKey());
                if (option instanceof BooleanOptionComponent) {
                    line = (buttons.indexOf(option) + 1) + ". " + line + ": " + ((BooleanOptionComponent) option).option.value;
                }
                this.mc.fontRenderer.drawStringWithShadow(line, 30, y += 12, 0xFFFFFF);
            }
        }
    }

    @Override
    public void keyTyped(char character, int key) {
        // This stub changes options only through the number keys 1 to 9, one per on/off entry,
        // where the game's options screen changes them by mouse clicks on its buttons.
        if (key >= Keyboard.KEY_1 && key <= Keyboard.KEY_9) {
            List<BooleanOptionComponent> buttons = this.booleanComponents();
            int index = key - Keyboard.KEY_1;
            if (index < buttons.size()) {
                buttons.get(index).onClick();
            }
            return;
        }
        super.keyTyped(character, key);
    }

    private List<BooleanOptionComponent> booleanComponents() {
        List<BooleanOptionComponent> buttons = new ArrayList<>();
        for (OptionsComponent component : this.page.components) {
            for (OptionsComponent option : this.inner(component)) {
                if (option instanceof BooleanOptionComponent) {
                    buttons.add((BooleanOptionComponent) option);
                }
            }
        }
        return buttons;
    }

    private List<OptionsComponent> inner(OptionsComponent component) {
        return component instanceof OptionsCategory ? ((OptionsCategory) component).components : List.of(component);
    }

    @Override
    public void onClosed() {
        if (queueReload) {
            queueReload = false;
            if (this.mc != null && this.mc.renderGlobal != null) {
                this.mc.renderGlobal.loadRenderers();
            }
        }
        if (this.mc != null && this.mc.gameSettings != null) {
            this.mc.gameSettings.saveOptions();
        }
    }
}
