package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Text of the form screens, wrapped at spaces to a width. */
public final class MindFormText {
    public record Block(Component text, int colour) { }

    private MindFormText() { }

    /** Draws the lines the height holds; a text cut short shows whole below its box while hovered. */
    public static void wrapped(GuiGraphics graphics, Font font, Component text, int x, int y, int width, int height,
                               int colour, boolean shadow, int mouseX, int mouseY) {
        List<String> lines = lines(font, text.m_6111_(), width);
        int fit = Math.max(1, height / font.f_92710_), h = font.f_92710_;
        for (int i = 0; i < Math.min(fit, lines.size()); i++) graphics.m_280056_(font, lines.get(i), x, y + i * h, colour, shadow);
        if (lines.size() > fit && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height) {
            graphics.m_280509_(x - 3, y + height, x + width + 3, y + height + lines.size() * h + 4, 0xF0100010);
            for (int i = 0; i < lines.size(); i++) graphics.m_280056_(font, lines.get(i), x, y + height + 2 + i * h, colour, false);
        }
    }

    /** Draws the blocks one below the other, scrolled up by scroll, and returns their whole height. */
    public static int panel(GuiGraphics graphics, Font font, List<Block> blocks, int x, int y, int width, int height, int scroll) {
        int top = 0;
        for (Block block : blocks) {
            for (String line : lines(font, block.text().m_6111_(), width)) {
                // Only lines wholly inside the panel are drawn.
                if (top >= scroll && top - scroll + font.f_92710_ <= height) graphics.m_280056_(font, line, x, y + top - scroll, block.colour(), false);
                top += font.f_92710_;
            }
            top += 4;
        }
        return top;
    }

    private static List<String> lines(Font font, String text, int width) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String longer = line.isEmpty() ? word : line + " " + word;
                if (font.m_92895_(longer) <= width) { line = longer; continue; }
                if (!line.isEmpty()) lines.add(line);
                // A word wider than the line, such as a path, is broken between characters.
                while (font.m_92895_(word) > width) {
                    int end = 1;
                    while (font.m_92895_(word.substring(0, end + 1)) <= width) end++;
                    lines.add(word.substring(0, end)); word = word.substring(end);
                }
                line = word;
            }
            lines.add(line);
        }
        return lines;
    }
}
