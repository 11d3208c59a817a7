// Stand-in for the game's pose stack: a stack of 2D transforms.
package com.mojang.blaze3d.vertex;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;

public class PoseStack {
    private final ArrayDeque<AffineTransform> stack = new ArrayDeque<>(java.util.List.of(new AffineTransform()));

    public void m_85836_() { stack.push(new AffineTransform(stack.peek())); }

    public void m_85849_() { stack.pop(); }

    public void m_252880_(float x, float y, float z) { stack.peek().translate(x, y); }

    public void m_85841_(float x, float y, float z) { stack.peek().scale(x, y); }

    /** Stand-in only. */
    public AffineTransform transform() { return stack.peek(); }
}
