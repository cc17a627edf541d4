// Stand-in mod loader (the host's part), not the real one: the class loader that runs the game's and the mod's classes through Mixin.
package standin.loader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/** Defines the game's and the mod's classes itself (bytes via Mixin); leaves the JDK and the libraries to its parent. */
final class GameClassLoader extends ClassLoader {
    private static final String[] OWNED = {"net.minecraft.", "com.mojang.", "org.lwjgl.input.", "com.example.chandlersoptimizations."};
    private final IMixinTransformer transformer;
    private final Set<String> parentClasses; // mixin config plugins: Mixin loads them, the parent defines them

    static { registerAsParallelCapable(); }

    GameClassLoader(ClassLoader parent, IMixinTransformer transformer, Set<String> parentClasses) {
        super("standin-game", parent);
        this.transformer = transformer;
        this.parentClasses = parentClasses;
    }

    private boolean owns(String name) {
        if (parentClasses.contains(name)) return false;
        for (String prefix : OWNED) if (name.startsWith(prefix)) return true;
        return name.startsWith("org.spongepowered.asm.synthetic.");
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name.replace('/', '.')) != null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!owns(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = findClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = readBytes(name);
        byte[] out;
        try {
            out = bytes != null ? transformer.transformClassBytes(name, name, bytes)
                    : transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
        } catch (Throwable error) {
            Launch.LOG.error("MIXIN FAILURE while transforming {}", name, error);
            throw error;
        }
        if (out == null) throw new ClassNotFoundException(name);
        return defineClass(name, out, 0, out.length);
    }

    static byte[] readBytes(String name) throws ClassNotFoundException {
        try (InputStream in = Launch.PARENT.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
