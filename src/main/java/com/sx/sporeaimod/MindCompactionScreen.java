/*
 * Client form for one mind's compaction status. initForm adds four buttons, installs receive as
 * the payload handler and requests the status. Each operation-3 reply for this mind replaces info,
 * and update then sets both buttons and the toggle label from it. blocks turns info into the lines
 * of the panel. Leaving the screen swaps in a no-op handler before returning to the parent.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Shows a mind's memory compaction status; offers compacting now and the switch for all minds. */
public final class MindCompactionScreen extends MindResponsiveFormScreen {
    /**
     * Every label is a translation key under "spore_ai.compaction.".
     */
    private static Component tr(String key, Object... arguments) { return Component.m_237110_("spore_ai.compaction." + key, arguments); }

    private final Screen parent; private final UUID mind; private final String name;
    private MindFormButton compact, toggle;
    /**
     * Stays null until the first reply arrives; blocks shows "loading" while it is null.
     */
    private JsonObject info; // the last reply

    public MindCompactionScreen(Screen parent, UUID mind, String name) {
        super(tr("title")); this.parent = parent; this.mind = mind; this.name = name;
    }

    @Override protected int formWidth() { return 460; }

    @Override protected int formHeight() { return 340; }

    @Override protected void initForm() {
        // Refresh only asks for the status again (operation 0).
        m_142416_(new MindFormButton(24, 72, 130, 26, tr("refresh"), () -> send(0), false));
        compact = m_142416_(new MindFormButton(164, 72, 140, 26, tr("compact"), () -> send(1), true));
        toggle = m_142416_(new MindFormButton(314, 72, 122, 26, tr("turn_off"), () -> send(2), false));
        // Back runs the same close method that resets the payload handler.
        m_142416_(new MindFormButton(24, 298, 130, 26, tr("back"), this::m_7379_, false));
        // The handler is installed before send(0), so the reply to this first request has
        // somewhere to go.
        MindCompactionPayloads.setClientHandler(this::receive);
        // With info still null every bool is false, so both buttons get false and the toggle label
        // switches from turn_off to turn_on.
        send(0); update();
    }

    /** 0 asks for the status, 1 compacts now, 2 switches compaction the other way. */
    private void send(int operation) {
        // The enabled flag asks for the opposite of the shown state and only matters for operation
        // 2: a shown true sends false, and with no reply yet it sends true.
        MindCompactionPayloads.send(new MindCompactionPayloads.Frame(UUID.randomUUID(), mind, operation, operation == 2 && !bool("enabled"), ""));
    }

    // Any reply for this mind is the newest status: the server drops requests within a second of the
    // last, so waiting for the latest request's own reply could wait forever.
    private void receive(MindCompactionPayloads.Frame frame) {
        // Frames with another operation or for another mind are ignored.
        if (frame.operation() == 3 && frame.mind().equals(mind)) { info = JsonParser.parseString(frame.json()).getAsJsonObject(); update(); }
    }

    private void update() {
        compact.f_93623_ = bool("editable"); toggle.f_93623_ = bool("admin");
        toggle.m_93666_(tr(bool("enabled") ? "turn_off" : "turn_on"));
    }

    /**
     * Returns false on a missing key or no reply, which update and blocks both rely on.
     */
    private boolean bool(String key) { return info != null && info.has(key) && info.get(key).getAsBoolean(); }

    /**
     * Needs info and the key to be present; blocks calls it only after finding "pending".
     */
    private long number(String key) { return info.get(key).getAsLong(); }

    private List<MindFormText.Block> blocks() {
        List<MindFormText.Block> list = new ArrayList<>();
        if (info == null) { list.add(new MindFormText.Block(tr("loading"), 0xFFBFC58F)); return list; }
        // The state value is itself a key suffix, translated inside the state line.
        list.add(new MindFormText.Block(tr("state", tr(info.get("state").getAsString())), 0xFFE8DCC2));
        list.add(new MindFormText.Block(tr(bool("enabled") ? "on" : "off"), 0xFFBFC58F));
        if (!info.has("pending")) return list; // a denied reply carries no figures
        // A lastSuccess of 0 or less is shown as "never".
        long last = number("lastSuccess");
        for (Component line : List.of(tr("pending", number("pending")),
                tr("last_success", last > 0 ? Instant.ofEpochMilli(last).toString() : tr("never")), tr("next", number("cooldown")),
                bool("usageKnown") ? tr("usage", number("mindTokens"), number("mindBudget"), number("serverTokens"), number("serverBudget"))
                        : tr("usage_unknown", number("mindBudget"), number("serverBudget")),
                tr("threshold", number("threshold"), number("retained")), tr("claims", number("claims")),
                tr("merges", number("merged"), number("mergedLocal"), number("mergeLevel")))) list.add(new MindFormText.Block(line, 0xFFB8AE96));
        // A merge fault adds a warning line in its own colour after the figures.
        if (bool("mergeFault")) list.add(new MindFormText.Block(tr("merge_fault"), 0xFFD98B73));
        return list;
    }

    @Override protected void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(12, 8, 448, 332, 0xEB141712); graphics.m_280509_(12, 8, 448, 11, 0xFF8C3D2E);
        graphics.m_280509_(12, 329, 448, 332, 0xFF4C542E);
        MindFormText.wrapped(graphics, f_96547_, f_96539_, 24, 22, 412, 20, 0xFFE8DCC2, true, mouseX, mouseY);
        // Only the first eight characters of the mind's UUID are shown next to its name.
        MindFormText.wrapped(graphics, f_96547_, tr("target", name, mind.toString().substring(0, 8)), 24, 46, 412, 20, 0xFFD98B73, true, mouseX, mouseY);
        graphics.m_280509_(22, 106, 438, 290, 0xB625211A);
        MindFormText.panel(graphics, f_96547_, blocks(), 26, 112, 408, 172, 0);
        renderFormWidgets(graphics, mouseX, mouseY, partialTick);
    }

    /** The panel holds every line, so nothing scrolls. */
    @Override protected boolean onFormScroll(double x, double y, double horizontal, double vertical) { return false; }

    /** Replies still on their way are dropped once the screen is left. */
    @Override public void m_7379_() { MindCompactionPayloads.setClientHandler(frame -> { }); Minecraft.m_91087_().m_91152_(parent); }

    @Override public boolean m_7043_() { return false; }
}
