// Stand-in for the game's class: only what the mod calls.
package net.minecraft.world.entity.player;

import java.util.UUID;

public abstract class Player {
    private final UUID uuid;
    private final int permissionLevel;

    protected Player(UUID uuid, int permissionLevel) { this.uuid = uuid; this.permissionLevel = permissionLevel; }

    public UUID m_20148_() { return uuid; }

    public boolean m_20310_(int level) { return permissionLevel >= level; }
}
