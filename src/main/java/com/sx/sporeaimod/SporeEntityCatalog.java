package com.sx.sporeaimod;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** The mod's entity types offered to the model. */
public final class SporeEntityCatalog {
    public record AiCatalogSelection(String text, int count) {}

    /** Up to limit entity types of the spore namespace, those sharing most words with the query first. */
    public static AiCatalogSelection selectAiCatalog(String query, int limit) {
        Set<String> words = new HashSet<>(Arrays.asList(
                query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        List<String> chosen = ForgeRegistries.ENTITY_TYPES.getKeys().stream()
                .filter(key -> key.m_135827_().equals("spore"))
                .map(ResourceLocation::m_135815_)
                .sorted(Comparator.comparingLong((String path) -> -Arrays.stream(path.split("_"))
                        .filter(words::contains).count()).thenComparing(path -> path))
                .limit(limit)
                .map(path -> "spore:" + path)
                .toList();
        return new AiCatalogSelection(String.join("\n", chosen), chosen.size());
    }

    private SporeEntityCatalog() {}
}
