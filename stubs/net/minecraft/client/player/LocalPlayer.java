// Stand-in for the game's client-side player: only its id.
package net.minecraft.client.player;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    public LocalPlayer(java.util.UUID uuid) { super(uuid, 0); }
}
