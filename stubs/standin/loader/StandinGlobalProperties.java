// Stand-in mod loader (the host's part), not the real one: Mixin's global properties, kept in a map.
package standin.loader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

public final class StandinGlobalProperties implements IGlobalPropertyService {
    private static final class Key implements IPropertyKey {
        final String name;
        Key(String name) { this.name = name; }
        @Override public String toString() { return name; }
    }

    private final Map<String, Key> keys = new ConcurrentHashMap<>();
    private final Map<IPropertyKey, Object> values = new ConcurrentHashMap<>();

    @Override public IPropertyKey resolveKey(String name) { return keys.computeIfAbsent(name, Key::new); }
    @Override @SuppressWarnings("unchecked") public <T> T getProperty(IPropertyKey key) { return (T) values.get(key); }
    @Override public void setProperty(IPropertyKey key, Object value) {
        if (value == null) values.remove(key); else values.put(key, value);
    }
    @Override @SuppressWarnings("unchecked") public <T> T getProperty(IPropertyKey key, T defaultValue) {
        return (T) values.getOrDefault(key, defaultValue);
    }
    @Override public String getPropertyString(IPropertyKey key, String defaultValue) {
        Object value = values.get(key);
        return value != null ? value.toString() : defaultValue;
    }
}
