// Stand-in for the game's Screen: a title, the window size, widgets, and render, tick and input.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component f_96539_;
    public int f_96543_, f_96544_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    private final List<AbstractWidget> f_169369_ = new ArrayList<>();

    protected Screen(Component title) { f_96539_ = title; }

    protected <T extends AbstractWidget> T m_142416_(T widget) { f_169369_.add(widget); return widget; }

    public final void m_6575_(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft; f_96547_ = minecraft.f_91062_; f_96543_ = width; f_96544_ = height;
        f_169369_.clear(); m_7856_();
    }

    protected void m_7856_() { }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : f_169369_) widget.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    public void m_86600_() { }

    public void m_7379_() { f_96541_.m_91152_(null); }

    public boolean m_7043_() { return true; }

    public boolean m_6375_(double x, double y, int button) {
        for (AbstractWidget widget : f_169369_) if (widget.m_6375_(x, y, button)) return true;
        return false;
    }

    /**
     * Always false in this stub, unlike Minecraft, where the screen passes the scroll to the child
     * widget under the mouse.
     */
    public boolean m_6050_(double x, double y, double delta) { return false; }
}
