// Stand-in for the game's GuiGraphics: paints onto an image (no text shadow) and records the text.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    /** Stand-in only: what was painted, and every text drawn, in order. */
    public final BufferedImage image;
    public final List<String> text = new ArrayList<>();
    private final Graphics2D canvas;
    private final PoseStack pose = new PoseStack();

    /** Stand-in only: a blank window. */
    public GuiGraphics(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        canvas = image.createGraphics();
        canvas.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10));
    }

    public PoseStack m_280168_() { return pose; }

    public void m_280509_(int x1, int y1, int x2, int y2, int colour) {
        canvas.setTransform(pose.transform()); canvas.setColor(new Color(colour, true));
        canvas.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public int m_280056_(Font font, String value, int x, int y, int colour, boolean shadow) {
        text.add(value);
        canvas.setTransform(pose.transform()); canvas.setColor(new Color(colour, true));
        canvas.drawString(value, x, y + 7);
        return x + font.m_92895_(value);
    }
}
