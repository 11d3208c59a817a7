// Stand-in for the game's class: a connected player with a language, a permission level and the
// system messages it was sent.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    private final String language;
    /** Stand-in only: what m_213846_ showed the player. */
    public final List<String> messages = new CopyOnWriteArrayList<>();

    public ServerPlayer(MinecraftServer server, UUID uuid, String language, int permissionLevel) {
        super(uuid, permissionLevel);
        this.f_8924_ = server;
        this.language = language;
    }

    public void m_213846_(Component message) { messages.add(message.m_6111_()); }

    public String getLanguage() { return language; }
}
