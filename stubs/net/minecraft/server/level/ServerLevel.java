// Stand-in for the game's class: the overworld of a stand-in server.
package net.minecraft.server.level;

import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel {
    private final DimensionDataStorage storage = new DimensionDataStorage();

    public DimensionDataStorage m_8895_() { return storage; }
}
