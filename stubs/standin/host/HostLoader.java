// Stand-in for Fabric Loader's class loading: installed as the JVM's system class loader, it reads
// the mod's fabric.mod.json, hands its mixin config to the real Mixin and loads the mod, the game's
// stand-ins and the code that drives them through Mixin's transformer, on the client side.
package standin.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class HostLoader extends ClassLoader {
    /** What the game loads itself; everything else (Mixin, LWJGL, JUnit, this host) comes from the parent. */
    private static final String[] GAME = {"com.selrarel.", "net.minecraft.", "com.mojang.", "net.vulkanmod.",
            "org.mtr.", "com.lx862.", "example."};

    static { registerAsParallelCapable(); }

    private IMixinTransformer transformer;

    public HostLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        boolean game = false;
        for (String prefix : GAME) game |= name.startsWith(prefix);
        if (!game) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = bytes(name);
                if (bytes == null) throw new ClassNotFoundException(name);
                bytes = transformer().transformClassBytes(name, name, bytes);
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    /** The class file as it is on the class path, before any mixin. */
    static byte[] bytes(String name) {
        try (InputStream in = HostLoader.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(name, e);
        }
    }

    private synchronized IMixinTransformer transformer() {
        if (transformer == null) {
            MixinBootstrap.init();
            Mixins.addConfiguration(mixinConfig());
            HostMixinService.phase.accept(MixinEnvironment.Phase.DEFAULT);
            transformer = HostMixinService.transformer();
        }
        return transformer;
    }

    /** The mixin config named by fabric.mod.json, as Fabric finds it. */
    private static String mixinConfig() {
        try (InputStream in = HostLoader.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            JsonObject mod = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Only the first "mixins" entry is used, and it must be a plain string. Fabric applies
            // every entry and also accepts objects that give a config and an environment.
            return mod.getAsJsonArray("mixins").get(0).getAsString();
        } catch (IOException e) {
            throw new IllegalStateException("fabric.mod.json", e);
        }
    }
}
