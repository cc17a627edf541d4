// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.core.lang;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/** Translations from every lang/en_US.lang on the class path ("key=value" lines). */
public class I18n {
    private static Map<String, String> translations;

    private I18n() {
    }

    private static synchronized Map<String, String> load() {
        if (translations != null) {
            return translations;
        }
        Map<String, String> loaded = new HashMap<>();
        ClassLoader loader = I18n.class.getClassLoader();
        try {
            Enumeration<URL> resources = loader.getResources("lang/en_US.lang");
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        int split = line.indexOf('=');
                        if (split > 0 && !line.startsWith("#")) {
                            loaded.put(line.substring(0, split).trim(), line.substring(split + 1).trim());
                        }
                    }
                }
            }
        } catch (IOException e) {
            org.slf4j.LoggerFactory.getLogger(I18n.class).warn("Could not read language files", e);
        }
        translations = loaded;
        return loaded;
    }

    public static String translateKey(String key) {
        return load().getOrDefault(key, key);
    }
}
