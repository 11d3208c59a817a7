// Stand-in for the game's button base: a click presses it.
package net.minecraft.client.gui.components;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int w, int h, net.minecraft.network.chat.Component message) { super(x, y, w, h, message); }

    public abstract void m_5691_();

    @Override public void m_5716_(double mouseX, double mouseY) { m_5691_(); }
}
