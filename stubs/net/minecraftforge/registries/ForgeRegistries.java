// Stands in for Forge's registries: the entity type keys, which tests and hosts register through standinRegister.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ForgeRegistries {
    private static final Set<ResourceLocation> ENTITY_TYPE_KEYS = ConcurrentHashMap.newKeySet();
    public static final IForgeRegistry<Object> ENTITY_TYPES = () -> Collections.unmodifiableSet(ENTITY_TYPE_KEYS);

    /** Stand-in only: registers an entity type key. */
    public static void standinRegisterEntityType(ResourceLocation key) {
        ENTITY_TYPE_KEYS.add(key);
    }

    private ForgeRegistries() {}
}
