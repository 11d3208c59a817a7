package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Who may view a mind's profile and archive, edit it, and manage permissions. */
public final class MindAIProfilePermissionService {
    private MindAIProfilePermissionService() {}

    public static boolean canView(ServerPlayer player, UUID mind) {
        return true;
    }

    public static boolean canEdit(ServerPlayer player, UUID mind) {
        return player.m_20310_(2);
    }

    public static boolean canManagePermissions(ServerPlayer player) {
        return player.m_20310_(2);
    }
}
