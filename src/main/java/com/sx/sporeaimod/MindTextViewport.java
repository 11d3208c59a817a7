package com.sx.sporeaimod;

/** Scroll offsets of the form screens' text panels. */
public final class MindTextViewport {
    private MindTextViewport() { }

    /** The wanted offset, kept between 0 and the part of the content that does not fit. */
    public static int scroll(int wanted, int contentHeight, int visibleHeight) {
        return Math.max(0, Math.min(wanted, contentHeight - visibleHeight));
    }
}
