// Stand-in for Forge's mod loading context: a registered config spec gets its file in the game
// folder's config/ (set by the loader stand-in) and is read from it.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    /** Stand-in only: the config folder and mod id of the mod being loaded. */
    public static Path configDir;
    public static String modId;

    public static ModLoadingContext get() { return INSTANCE; }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        if (configDir == null) return;
        spec.file = configDir.resolve(modId + "-" + type.name().toLowerCase() + ".toml");
        try {
            spec.load();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
