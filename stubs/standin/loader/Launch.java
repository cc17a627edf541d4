// Stand-in mod loader (the host's part), not the real one: just enough to run the mod's mixins on the stand-in game.
package standin.loader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.MixinService;

/** Reads every fabric.mod.json, starts Mixin with the configs they name, then runs the game's main through a transforming loader. */
public final class Launch {
    static final Logger LOG = LoggerFactory.getLogger("StandinLoader");
    static final ClassLoader PARENT = Launch.class.getClassLoader();
    static final String MAIN_CLASS = "net.minecraft.client.Minecraft";
    static volatile GameClassLoader gameLoader;

    public static void main(String[] args) {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            LOG.error("Uncaught exception in thread {}", thread.getName(), error);
            if (isMixinFailure(error)) { LOG.error("MIXIN FAILURE: stopping the game"); System.exit(1); }
        });
        try {
            run(args);
        } catch (Throwable error) {
            LOG.error(isMixinFailure(error) ? "MIXIN FAILURE: the game could not start" : "The game crashed", error);
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Throwable {
        Map<String, String> configs = new LinkedHashMap<>(); // mixin config -> id of the mod naming it
        // Every fabric.mod.json on the class path is taken as found. Unlike the real loader, no
        // schema version, dependency or duplicate mod id is checked here.
        Enumeration<URL> mods = PARENT.getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            URL url = mods.nextElement();
            JsonObject mod = readJson(url.openStream());
            String modId = mod.get("id").getAsString();
            LOG.info("Found mod {} {} ({})", modId,
                    mod.has("version") ? mod.get("version").getAsString() : "?", url);
            // Object entries are read only for "config", and any "environment" field is ignored,
            // so every listed config is added whatever its side. The real loader uses that field
            // to skip configs meant for the other side.
            JsonArray mixins = mod.has("mixins") ? mod.getAsJsonArray("mixins") : new JsonArray();
            for (JsonElement entry : mixins) {
                configs.put(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString(), modId);
            }
        }

        MixinBootstrap.init();
        IMixinService service = MixinService.getService();
        if (!(service instanceof StandinMixinService)) {
            throw new IllegalStateException("Mixin picked the service " + service.getClass().getName() + ", not the stand-in's");
        }
        LOG.info("Mixin service: {} ({})", service.getName(), service.getClass().getName());
        for (Phase phase : new Phase[] {Phase.PREINIT, Phase.INIT, Phase.DEFAULT}) {
            MixinEnvironment.getEnvironment(phase).setSide(MixinEnvironment.Side.CLIENT);
        }

        Set<String> plugins = new HashSet<>();
        for (String config : configs.keySet()) {
            InputStream in = PARENT.getResourceAsStream(config);
            if (in == null) throw new IllegalStateException("Mixin config " + config + " is not on the class path");
            JsonObject json = readJson(in);
            if (json.has("plugin")) plugins.add(json.get("plugin").getAsString());
            Mixins.addConfiguration(config);
            LOG.info("Added mixin config {}", config);
        }
        for (Config config : Mixins.getConfigs()) { // names the owning mod in Mixin's messages
            String modId = configs.get(config.getName());
            if (modId != null) config.getConfig().decorate(FabricUtil.KEY_MOD_ID, modId);
        }

        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, Phase.INIT);
        gotoPhase.invoke(null, Phase.DEFAULT);
        IMixinTransformer transformer = ((StandinMixinService) service).transformerFactory().createTransformer();

        gameLoader = new GameClassLoader(PARENT, transformer, plugins);
        Thread.currentThread().setContextClassLoader(gameLoader);
        // Only the game's main is called. Unlike the real loader, no entrypoints named in
        // fabric.mod.json are run before or after it.
        Method main = Class.forName(MAIN_CLASS, false, gameLoader).getMethod("main", String[].class);
        try {
            main.invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static JsonObject readJson(InputStream in) throws Exception {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    static boolean isMixinFailure(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t.getClass().getName().startsWith("org.spongepowered.")) return true;
        }
        return false;
    }

    private Launch() {}
}
