/*
 * Keeps one CompoundTag of archive flags keyed by mind UUID string, fetched or created through the
 * level's saved-data storage as spore_ai_minds.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** The archived minds, kept in the level's saved data by mind id. */
public final class MultiMindWorldData extends SavedData {
    private final CompoundTag data;

    private MultiMindWorldData(CompoundTag data) {
        this.data = data;
    }

    public static MultiMindWorldData get(ServerLevel level) {
        // The loading constructor adopts the stored tag as it is; a level without that entry
        // starts from an empty tag.
        return level.m_8895_().m_164861_(MultiMindWorldData::new,
                () -> new MultiMindWorldData(new CompoundTag()), "spore_ai_minds");
    }

    public boolean isArchived(UUID mind) {
        return data.m_128471_(mind.toString());
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        return tag.m_128391_(data);
    }
}
