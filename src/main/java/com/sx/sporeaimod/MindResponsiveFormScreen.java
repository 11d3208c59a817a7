/*
 * Fits a fixed-size form into the screen: m_7856_ computes one uniform scale and the offsets that
 * centre the scaled form, then lets the subclass build its widgets. Rendering applies that offset
 * and scale to the pose stack, and clicks and scrolls are mapped back by the inverse, so
 * subclasses work only in form units.
 */
package com.sx.sporeaimod;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A form of formWidth() by formHeight(), centred in the window and scaled down when the window is
 * smaller. Subclasses place widgets, draw and take input in form coordinates.
 */
public abstract class MindResponsiveFormScreen extends Screen {
    private float scale = 1, left, top;

    protected MindResponsiveFormScreen(Component title) { super(title); }

    protected abstract int formWidth();
    protected abstract int formHeight();
    protected abstract void initForm();
    protected abstract void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
    protected abstract boolean onFormScroll(double x, double y, double horizontal, double vertical);

    @Override protected final void m_7856_() {
        // Scale is capped at 1, so a larger window never enlarges the form; e.g. a 300 by 200 form
        // in a 240 by 200 window gives min(0.8, 1.0) = 0.8.
        scale = Math.min(1, Math.min(f_96543_ / (float) formWidth(), f_96544_ / (float) formHeight()));
        // With the numbers above, left = (240 - 240) / 2 = 0 and top = (200 - 160) / 2 = 20;
        // offsets may be fractional.
        left = (f_96543_ - formWidth() * scale) / 2; top = (f_96544_ - formHeight() * scale) / 2;
        initForm();
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_(); pose.m_252880_(left, top, 0); pose.m_85841_(scale, scale, 1);
        // Flooring rather than truncating keeps points left of or above the form negative instead
        // of rounding them to 0.
        renderForm(graphics, (int) Math.floor(formX(mouseX)), (int) Math.floor(formY(mouseY)), partialTick);
        pose.m_85849_();
    }

    /** Draws the widgets, where renderForm calls it. */
    protected void renderFormWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Calls the base render directly, because this class's own render override calls
        // renderForm, so going through it would recurse.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override public boolean m_6375_(double x, double y, int button) { return super.m_6375_(formX(x), formY(y), button); }

    /**
     * Only a vertical amount arrives here; it is passed on as vertical, with horizontal 0.
     */
    @Override public boolean m_6050_(double x, double y, double delta) { return onFormScroll(formX(x), formY(y), 0, delta); }

    private double formX(double x) { return (x - left) / scale; }

    private double formY(double y) { return (y - top) / scale; }
}
