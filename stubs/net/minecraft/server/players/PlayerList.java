// Stand-in for the game's class: the players connected to a server.
package net.minecraft.server.players;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final Map<UUID, ServerPlayer> players = new ConcurrentHashMap<>();

    public ServerPlayer m_11259_(UUID id) { return players.get(id); }

    /** Stand-in only: the host joins and removes players. */
    public void add(ServerPlayer player) { players.put(player.m_20148_(), player); }

    public void remove(ServerPlayer player) { players.remove(player.m_20148_(), player); }
}
