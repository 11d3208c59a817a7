/*
 * Keeps one CompoundTag of personality revisions keyed by mind UUID string, fetched or created
 * through the level's saved-data storage as spore_ai_personality.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Each mind's personality revision, kept in the level's saved data by mind id. */
public final class MindPersonalitySavedData extends SavedData {
    private final CompoundTag data;

    private MindPersonalitySavedData(CompoundTag data) {
        this.data = data;
    }

    public static MindPersonalitySavedData get(ServerLevel level) {
        // The loading constructor adopts the stored tag as it is; a level without that entry
        // starts from an empty tag.
        return level.m_8895_().m_164861_(MindPersonalitySavedData::new,
                () -> new MindPersonalitySavedData(new CompoundTag()), "spore_ai_personality");
    }

    public long revision(UUID mind) {
        return data.m_128454_(mind.toString());
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        return tag.m_128391_(data);
    }
}
