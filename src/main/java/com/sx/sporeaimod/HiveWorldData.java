/*
 * Keeps the set of permanently dead minds in the level's saved data, all in one compound tag
 * stored under the name "spore_ai_hive". get either loads the stored tag or starts from an empty
 * one, and saving writes that tag back.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** The permanently dead minds, kept in the level's saved data by mind id. */
public final class HiveWorldData extends SavedData {
    private final CompoundTag data;

    private HiveWorldData(CompoundTag data) {
        this.data = data;
    }

    public static HiveWorldData get(ServerLevel level) {
        // HiveWorldData::new wraps a loaded tag; the supplier gives a fresh, empty record when
        // none is stored yet.
        return level.m_8895_().m_164861_(HiveWorldData::new,
                () -> new HiveWorldData(new CompoundTag()), "spore_ai_hive");
    }

    public boolean isPermanentlyDead(UUID mind) {
        // The lookup key is the mind's UUID in string form.
        return data.m_128471_(mind.toString());
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        return tag.m_128391_(data);
    }
}
