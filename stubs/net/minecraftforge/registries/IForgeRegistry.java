// Stands in for Forge's registry interface: only the member the mod calls.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

import java.util.Set;

public interface IForgeRegistry<V> {
    Set<ResourceLocation> getKeys();
}
