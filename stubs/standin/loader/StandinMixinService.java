// Stand-in mod loader (the host's part), not the real one: the Mixin service it registers in META-INF/services.
package standin.loader;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

/** Class bytes come from the class path resources; classes are loaded through the stand-in's game class loader. */
public final class StandinMixinService extends MixinServiceAbstract
        implements IClassProvider, IClassBytecodeProvider, IClassTracker, IMixinAuditTrail {
    private volatile IMixinTransformerFactory transformerFactory;

    IMixinTransformerFactory transformerFactory() {
        if (transformerFactory == null) throw new IllegalStateException("Mixin offered no transformer factory");
        return transformerFactory;
    }

    @Override public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory) transformerFactory = (IMixinTransformerFactory) internal;
        super.offer(internal);
    }

    @Override public String getName() { return "StandinLoader"; }
    @Override public boolean isValid() { return true; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return this; }
    @Override public IMixinAuditTrail getAuditTrail() { return this; }
    @Override public Collection<String> getPlatformAgents() { return Collections.emptyList(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public InputStream getResourceAsStream(String name) { return Launch.PARENT.getResourceAsStream(name); }
    @Override protected ILogger createLogger(String name) { return new Slf4jAdapter(name); }

    // IClassProvider: classes Mixin asks for (e.g. config plugins) go through the game loader once it exists.
    @Override @Deprecated public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, true); }
    @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException {
        ClassLoader loader = Launch.gameLoader;
        return Class.forName(name, init, loader != null ? loader : Launch.PARENT);
    }
    @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException {
        return Class.forName(name, init, Launch.PARENT);
    }

    // IClassBytecodeProvider: untransformed bytes of targets and mixins, read from the class path.
    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException { return getClassNode(name, true, 0); }
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException {
        return getClassNode(name, runTransformers, 0);
    }
    @Override public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException {
        byte[] bytes = GameClassLoader.readBytes(name);
        if (bytes == null) throw new ClassNotFoundException(name);
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }

    // IClassTracker
    @Override public void registerInvalidClass(String name) {}
    @Override public boolean isClassLoaded(String name) { GameClassLoader l = Launch.gameLoader; return l != null && l.isLoaded(name); }
    @Override public String getClassRestrictions(String name) { return ""; }

    // IMixinAuditTrail: one INFO line per applied mixin.
    @Override public void onApply(String className, String mixinName) { Launch.LOG.info("Applied mixin {} to {}", mixinName, className); }
    @Override public void onPostProcess(String className) {}
    @Override public void onGenerate(String className, String generatorName) { Launch.LOG.info("Generated {} ({})", className, generatorName); }

    /** Routes Mixin's own log to slf4j. */
    static final class Slf4jAdapter extends LoggerAdapterAbstract {
        private final Logger log;
        Slf4jAdapter(String id) { super(id); log = LoggerFactory.getLogger(id); }
        @Override public String getType() { return "slf4j"; }
        @Override public void catching(Level level, Throwable t) { log(level, "Catching " + t, t); }
        @Override public void log(Level level, String message, Throwable t) { log(level, message, new Object[] {t}); }
        @Override public <T extends Throwable> T throwing(T t) { log(Level.DEBUG, "Throwing " + t, t); return t; }
        @Override public void log(Level level, String message, Object... params) {
            switch (level) {
                case FATAL: case ERROR: log.error(message, params); break;
                case WARN: log.warn(message, params); break;
                case INFO: log.info(message, params); break;
                case DEBUG: log.debug(message, params); break;
                default: log.trace(message, params);
            }
        }
    }
}
