// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.option;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/** A stored setting. Each option adds itself to {@link GameSettings#options} when built. */
public abstract class Option<T> {
    public final GameSettings gameSettings;
    public final String name;
    public final T defaultValue;
    public T value;
    private final List<Consumer<Option<T>>> callbacks = new ArrayList<>();

    protected Option(GameSettings gameSettings, String name, T defaultValue) {
        this.gameSettings = gameSettings;
        this.name = name;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
        GameSettings.options.add(this);
    }

    /** The callback runs with this option whenever {@link #set} changes the value. */
    public Option<T> addCallback(Consumer<Option<T>> callback) {
        this.callbacks.add(callback);
        return this;
    }

    /** Sets the value and runs the callbacks when it changed. */
    public void set(T newValue) {
        if (Objects.equals(this.value, newValue)) {
            return;
        }
        this.value = newValue;
        for (Consumer<Option<T>> callback : new ArrayList<>(this.callbacks)) {
            callback.accept(this);
        }
    }

    /** Parses the stored text form; throws on bad input. */
    public abstract T parse(String text);

    public String getValueString() {
        return String.valueOf(this.value);
    }

    public void loadFromString(String text) {
        this.set(this.parse(text.trim()));
    }

    public String getTranslationKey() {
        return "options." + this.name;
    }

    @Override
    public String toString() {
        return this.name + "=" + this.value;
    }
}
