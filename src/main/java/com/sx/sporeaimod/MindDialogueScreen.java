/*
 * Screen that requests a mind's dialogue status when it opens and lets the player refresh, export,
 * cancel or open the export folder. On each tick it advances the client's timeout check and
 * enables buttons from the current view. Rendering rebuilds text blocks from the view's info.
 * `localError` records local failures and overrides the view's own error. Leaving the screen
 * clears the client request.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Shows a mind's dialogue journal status and exports it to local files. */
public final class MindDialogueScreen extends MindResponsiveFormScreen {
  /**
   * Phases and error codes double as key suffixes, so every code the client can produce needs a
   * translation.
   */
  private static Component tr(String key, Object... arguments) {
    return Component.m_237110_("spore_ai.dialogue." + key, arguments);
  }

  private final Screen parent; private final UUID mind; private final String name;
  private MindFormButton refresh; private MindFormButton export; private MindFormButton cancel;
  private int scroll; private int contentHeight; private String localError;

  public MindDialogueScreen(Screen parent, UUID mind, String name) {
    super(tr("title"));
    this.parent = parent; this.mind = mind; this.name = name;
  }

  @Override protected int formWidth() { return 520; }

  @Override protected int formHeight() { return 400; }

  /**
   * Shared by exports and the folder button, so both point at the same place.
   */
  private Path directory() {
    return Minecraft.m_91087_().f_91069_.toPath().resolve("sporeai/dialogues");
  }

  private MindFormButton button(int x, int y, int width, String key, Runnable action) {
    return m_142416_(new MindFormButton(x, y, width, 26, tr(key), action, false));
  }

  @Override protected void initForm() {
    refresh = button(24, 80, 140, "refresh", () -> request(false));
    export = button(174, 80, 170, "export", () -> request(true));
    button(354, 80, 140, "folder", () -> {
      try { Files.createDirectories(directory());
        // The directory is created first so the folder can be opened before any export exists; any
        // failure shows "io".
        Util.m_137581_().m_137644_(directory().toFile()); } catch (Exception e) { localError = "io"; }
    });
    button(24, 344, 130, "back", this::m_7379_);
    cancel = button(164, 344, 200, "cancel", MindDialogueClient::cancel);
    m_142416_(new MindFormButton(374, 344, 120, 26,
        Component.m_237115_("spore_ai.compaction.title"),
        () -> Minecraft.m_91087_().m_91152_(new MindCompactionScreen(this, mind, name)), false));
    // Requests status straight away so the info needed to enable export arrives.
    request(false);
  }

  private void request(boolean export) {
    localError = null;
    // Scroll resets to the top for fresh content; if starting the request throws, "io" is shown.
    scroll = 0; try { MindDialogueClient.begin(mind, directory(), export); } catch (Exception e) {
      localError = "io"; }
  }

  @Override public void m_86600_() { super.m_86600_(); MindDialogueClient.tick(); var view = MindDialogueClient.view();
    // A local error stops the screen counting as busy, so refresh becomes usable again.
    boolean busy = localError == null && Set.of("loading", "generating", "receiving")
        .contains(view.phase());
    // Export is enabled only when the server reported `enabled` as true.
    refresh.f_93623_ = !busy; export.f_93623_ = !busy && view.info() != null && bool(view.info(), "enabled");
    // Cancel is disabled in "loading", which only a status request starts with, so it is offered
    // just for exports in progress.
    cancel.f_93623_ = busy && !view.phase().equals("loading"); }
  /**
   * A missing or mistyped field reads as false or 0 instead of throwing during render.
   */
  private static boolean bool(JsonObject o, String k) { try { return o.has(k) && o.get(k).getAsBoolean(); }
    catch (Exception e) { return false; } }
  private static long number(JsonObject o, String k) { try { return o.has(k) ? o.get(k).getAsLong() : 0;
    } catch (Exception e) { return 0; } }

  private List<MindFormText.Block> blocks() {
    var list = new ArrayList<MindFormText.Block>(); var view = MindDialogueClient.view();
    // The local error takes precedence over the view's error.
    var o = view.info(); if (localError != null || view.phase().equals("error")) list.add(new MindFormText.Block(tr(localError != null ? localError : view.error()), 0xFFD98B73));
    else if (view.phase().equals("loading") || view.phase().equals("generating")) list.add(new MindFormText.Block(tr(view.phase()), 0xFFBFC58F));
    if (o != null) { list.add(new MindFormText.Block(tr(bool(o, "enabled") ? "enabled" : "disabled"), 0xFFBFC58F));
      if (bool(o, "enabled")) { list.add(new MindFormText.Block(tr("counts", number(o, "utterances"), number(o, "legacy")), 0xFFE8DCC2));
        // `started` is epoch milliseconds shown as an ISO instant, and is skipped when it is 0 or
        // missing.
        long st = number(o, "started"); if (st > 0) list.add(new MindFormText.Block(tr("since", Instant.ofEpochMilli(st).toString()), 0xFFB8AE96));
        if (number(o, "previousWarnings") > 0 || number(o, "omitted") > 0)
          list.add(new MindFormText.Block(tr("warnings", number(o, "previousWarnings"), number(o, "omitted")), 0xFFD98B73));
        if (bool(o, "metadataFault")) list.add(new MindFormText.Block(tr("metadata_fault"), 0xFFD98B73)); }
      // The server-reported limit is shown beside the locally configured one.
      list.add(new MindFormText.Block(tr("limits", number(o, "maxMiB"), HiveConfig.DIALOGUE_EXPORT_MAX_MIB.get()), 0xFF9DA57A)); }
    // Bytes are shown as MiB with two decimals in `Locale.ROOT`; for example, 1572864 bytes shows
    // "1.50".
    if (view.phase().equals("receiving")) list.add(new MindFormText.Block(tr("progress", view.file(), view.files(), String.format(Locale.ROOT, "%.2f", view.received() / 1_048_576D)), 0xFFE8DCC2));
    if (view.output() != null) list.add(new MindFormText.Block(tr("saved", view.output().toString()), 0xFFBFC58F));
    list.add(new MindFormText.Block(tr("notice"), 0xFFB8AE96));
    list.add(new MindFormText.Block(tr("files_note"), 0xFF9DA57A));
    return list;
  }

  @Override protected void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    graphics.m_280509_(12, 8, 508, 392, 0xEB141712); graphics.m_280509_(12, 8, 508, 11, 0xFF8C3D2E);
    graphics.m_280509_(12, 389, 508, 392, 0xFF4C542E);
    MindFormText.wrapped(graphics, f_96547_, f_96539_, 24, 22, 470, 20, 0xFFE8DCC2, true, mouseX, mouseY);
    MindFormText.wrapped(graphics, f_96547_, tr("target", name, mind.toString().substring(0, 8)), 24, 49, 470, 24, 0xFFD98B73, true, mouseX, mouseY);
    graphics.m_280509_(22, 116, 496, 334, 0xB625211A);
    // The panel's returned height is kept so scrolling can be clamped.
    contentHeight = MindFormText.panel(graphics, f_96547_, blocks(), 26, 122, 466, 205, scroll);
    var view = MindDialogueClient.view(); String footer = localError == null
        && !view.phase().equals("error") ? view.phase() : "error";
    MindFormText.wrapped(graphics, f_96547_, tr(footer), 24, 375, 470, 12,
        footer.equals("error") ? 0xFFD98B73 : 0xFFBFC58F, false, mouseX, mouseY);
    renderFormWidgets(graphics, mouseX, mouseY, partialTick);
  }

  @Override protected boolean onFormScroll(double x, double y, double horizontal, double vertical) {
    // Only the content panel scrolls, by 22 pixels per wheel step; from scroll 0, a step of -1
    // asks for 22, which `MindTextViewport` then clamps.
    if (x >= 22 && x < 496 && y >= 116 && y < 334) {
      scroll = MindTextViewport.scroll(scroll - (int) (vertical * 22), contentHeight, 205);
      return true;
    }
    return false;
  }

  /**
   * Clearing before returning cancels a running export and drops the request state.
   */
  @Override public void m_7379_() { MindDialogueClient.clear(); Minecraft.m_91087_().m_91152_(parent); }

  @Override public boolean m_7043_() { return false; }
}
