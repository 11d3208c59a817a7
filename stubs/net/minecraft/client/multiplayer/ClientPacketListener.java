// Stand-in for the game's client connection: in-process, it reaches the server-side player of the
// one client.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    /** Stand-in only: the player this connection plays on the server. */
    public final ServerPlayer player;

    public ClientPacketListener(ServerPlayer player) { this.player = player; }
}
