/*
 * Draws a flat filled button with its label centred, and runs the given action from the m_5691_
 * override; the accent flag only changes the fill colour.
 */
package com.sx.sporeaimod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.network.chat.Component;

/** A flat button of the form screens; an accent button is drawn in the warning colour. */
public final class MindFormButton extends AbstractButton {
    private final Runnable action; private final boolean accent;

    public MindFormButton(int x, int y, int width, int height, Component label, Runnable action, boolean accent) {
        super(x, y, width, height, label); this.action = action; this.accent = accent;
    }

    @Override public void m_5691_() { action.run(); }

    @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.m_91087_().f_91062_; int x = m_252754_(), y = m_252907_(); String label = m_6035_().m_6111_();
        // Colours are tried in order: f_93623_ false wins first, then f_93622_ true, then accent,
        // then the plain fill.
        graphics.m_280509_(x, y, x + f_93618_, y + f_93619_, !f_93623_ ? 0xFF2A2C24 : f_93622_ ? 0xFF6B7A3A : accent ? 0xFF8C3D2E : 0xFF4C542E);
        // The label is centred by its measured width and an assumed text height of 8; e.g. height
        // 20 puts it 6 below the top.
        graphics.m_280056_(font, label, x + (f_93618_ - font.m_92895_(label)) / 2, y + (f_93619_ - 8) / 2, f_93623_ ? 0xFFE8DCC2 : 0xFF7A7566, false);
    }
}
