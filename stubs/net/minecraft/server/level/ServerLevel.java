// Stand-in for the game's class: the overworld of a stand-in server.
package net.minecraft.server.level;

public class ServerLevel {
}
