// Stand-in for the game's client-side player: only its id.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(UUID uuid) { super(uuid, 0); }
}
