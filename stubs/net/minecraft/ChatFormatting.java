// Stand-in for the game's enum: only what the mod calls.
package net.minecraft;

public enum ChatFormatting { YELLOW }
