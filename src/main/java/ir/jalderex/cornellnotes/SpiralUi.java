/*
 * Builds the notebook-styled widgets and backgrounds for the app's screens: cards, tiles, list
 * rows, buttons, ornaments, custom Drawables and a full-screen dialog shell. Every instance wraps
 * a JazveViews helper, and each builder reads ui.theme.dark to switch between fixed light-mode
 * colours and theme colours. Bitmaps come from assets/spiral through artwork(), which keeps them
 * in a static LRU cache, and the grain texture lives in a static field shared by all instances.
 * Drawables fall back to flat GREEN or a generated noise tile when these are absent. The grain
 * field is filled only once, so creating a Stock (for example through the static paper()) before
 * any SpiralUi is constructed fixes the generated tile in place. Static helpers also convert
 * digits, format Solar Hijri dates and inject a reading stylesheet into note HTML.
 */
package ir.jalderex.cornellnotes;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.function.Consumer;

/** Shared building blocks for the Spiral notebook look: paper, cloth and grain surfaces, pastel bento
 *  cards, ornaments and the full-screen dialog shell. Cloth and grain artwork is read from
 *  assets/spiral and cached; procedural fallbacks are drawn when an asset is missing. Pure UI. */
final class SpiralUi {
  /**
   * Shared fully opaque ARGB colours. GREEN holds the accent used for light-mode fills, labels and
   * display text, and it is the flat fill used when cloth artwork is missing.
   */
  static final int GOLD = 0xFFF3B84A;
  static final int GOLD_BRIGHT = 0xFFFAD896;
  static final int RED = 0xFFB83227;
  static final int GREEN = 0xFFC3491B;
  static final int PAPER = 0xFFFCF5E6;
  static final int CREAM_CARD = 0xFFFFFDF7;
  static final int LABEL = 0xFFF4EBD8;
  static final int GREEN_DARK = 0xFF8F2F0E;
  /**
   * Process-wide grain bitmap shared by every Stock and NotchedPlaqueDrawable. The constructor
   * fills it from the asset only while it is still null, and grain() fills it with a generated
   * tile otherwise. Once set, nothing in this class replaces it.
   */
  private static Bitmap grain;

  /** Six pastel palettes as [card, icon chip, ink]. */
  static final int[][] PASTELS = {{0xFFEBF2EA, 0xFFD6E6D4, 0xFF1A3A29}, {0xFFF6EFE2, 0xFFEADCC2, 0xFF6B4C1D},
      {0xFFE9F0F6, 0xFFD2E2F0, 0xFF1C4366}, {0xFFF6EAE6, 0xFFEAD2CA, 0xFF843223},
      {0xFFEFEBF6, 0xFFDFD5EE, 0xFF49326E}, {0xFFE6F2F0, 0xFFCCE5E1, 0xFF164A47}};
  /**
   * Light-mode colour for the ornament under flanked headings and on the nameplate.
   */
  static final int OLIVE_LINE = 0xFF7DB85B;

  /** Stable subject → palette mapping. */
  static int[] pastelFor(String subject) {
    // Null and empty subjects share the first palette, so untitled items all look alike.
    if (subject == null || subject.isEmpty()) return PASTELS[0];
    // String.hashCode is defined by the Java specification, so a given subject lands on the same
    // palette on every run and device. The remainder by 6 picks one of the six entries.
    return PASTELS[Math.abs(subject.hashCode()) % PASTELS.length];
  }

  /** Picks a subject icon from Persian keywords, falling back to an index-based choice. */
  static JazveIcon.Kind subjectIconFor(String subject, int pastelIndex) {
    // Fallback icons, one per pastel slot, so that when the same index drives both the palette and
    // the icon, colour and icon stay paired.
    final JazveIcon.Kind[] styledIcons = {
        JazveIcon.Kind.STUDY_BOOK, JazveIcon.Kind.EMOJI_IDEA, JazveIcon.Kind.MINDMAP,
        JazveIcon.Kind.EMOJI_FOCUS, JazveIcon.Kind.EMOJI_BOOK_HEART, JazveIcon.Kind.CLASSES
    };
    if (subject != null) {
      // Locale.ROOT avoids locale-specific case rules such as the Turkish dotted i. Lowercasing
      // leaves Persian letters unchanged and only affects Latin text in the subject.
      String s = subject.toLowerCase(Locale.ROOT);
      // The keyword groups are tested in order and the first match wins. A subject containing
      // keywords from two groups gets the icon of the earlier group.
      if (s.contains("پزشکی") || s.contains("زیست") || s.contains("آناتومی"))
        return JazveIcon.Kind.EMOJI_BOOK_HEART;
      if (s.contains("فیزیک") || s.contains("کوانتوم") || s.contains("ریاضی") || s.contains("مدار"))
        return JazveIcon.Kind.EMOJI_FOCUS;
      if (s.contains("سنتز") || s.contains("آزمایش"))
        return JazveIcon.Kind.EMOJI_IDEA;
      // EMOJI_SEAL is reachable only through this keyword branch; the fallback array never yields
      // it.
      if (s.contains("امتحان") || s.contains("آزمون"))
        return JazveIcon.Kind.EMOJI_SEAL;
    }
    // Reached when no keyword matched or the subject is null. Math.abs keeps a negative index
    // usable: pastelIndex 7 or -7 gives 7 % 6 = 1, which is EMOJI_IDEA.
    return styledIcons[Math.abs(pastelIndex) % styledIcons.length];
  }

  /** Hero card on cloth: chapter chip, title, optional progress line and an action pill or arrow. */
  FrameLayout clothHeroCard(String chapterText, String title, String progressText, String verb,
                            Runnable open) {
    // Cloth hero card. Its body holds a meta row (chapter chip, spacer, book glyph), a
    // right-aligned headline, and an action row with optional progress text and either a verb pill
    // or a caret. open runs on every tap.
    FrameLayout card = new FrameLayout(ui.context);
    // No shadow in dark mode; 4dp elevation in light mode.
    card.setElevation(ui.dp(ui.theme.dark ? 0 : 4));
    // The outline comes from the background, whose getOutline reports a rounded rect of the banner
    // radius. Clipping to it trims children and the shadow to the rounded corners.
    card.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
    card.setClipToOutline(true);
    // Cloth artwork is taken from the shared cache; with no asset the banner paints flat GREEN.
    // The arguments are a 22dp corner radius and a 1dp unit that scales the stroke and the inset.
    card.setBackground(new ClothBannerDrawable(artwork("cloth"), ui.dp(22), ui.dp(1)));
    LinearLayout body = ui.column();
    body.setPaddingRelative(ui.dp(20), ui.dp(18), ui.dp(20), ui.dp(18));
    LinearLayout metaRow = ui.row();
    metaRow.setGravity(Gravity.CENTER_VERTICAL);
    TextView chapter = ui.text(chapterText, 11.5f, true);
    chapter.setTextColor(GOLD_BRIGHT);
    // Alpha 0x28 keeps the chip a faint translucent tint over the cloth.
    chapter.setBackground(ui.shape(0x28F4D992, 12));
    chapter.setPadding(ui.dp(10), ui.dp(4), ui.dp(10), ui.dp(4));
    metaRow.addView(chapter);
    // A zero-width spacer with weight 1 absorbs the spare width, so the glyph sits at the far end
    // of the row.
    metaRow.addView(new View(ui.context), new LinearLayout.LayoutParams(0, 1, 1f));
    FrameLayout glyph = new FrameLayout(ui.context);
    glyph.setBackground(ui.shape(0x26FFF4E0, 18));
    glyph.addView(new JazveIcon(ui.context, JazveIcon.Kind.STUDY_BOOK, GOLD_BRIGHT),
        new FrameLayout.LayoutParams(ui.dp(19), ui.dp(19), Gravity.CENTER));
    metaRow.addView(glyph, new LinearLayout.LayoutParams(ui.dp(36), ui.dp(36)));
    body.addView(metaRow);
    TextView headline = ui.text(title, 17.5f, true);
    headline.setTextColor(0xFFFFF8EC);
    // Forced RTL direction and right gravity keep Persian titles right-aligned even when they
    // begin with Latin letters or digits.
    headline.setTextDirection(View.TEXT_DIRECTION_RTL);
    headline.setGravity(Gravity.RIGHT);
    headline.setLineSpacing(0f, 1.3f);
    // At most three lines, which bounds the card height.
    headline.setMaxLines(3);
    body.addView(headline, ui.margin(12));
    LinearLayout actionRow = ui.row();
    actionRow.setGravity(Gravity.CENTER_VERTICAL);
    // With null or empty progress text a weighted filler still has to be added; without it the
    // pill or caret would not be pushed to the end of the row.
    if (progressText != null && !progressText.isEmpty()) {
      TextView progress = ui.text(progressText, 12f, false);
      progress.setTextColor(0xD8E8E2D2);
      progress.setTextDirection(View.TEXT_DIRECTION_RTL);
      progress.setGravity(Gravity.RIGHT);
      actionRow.addView(progress, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    } else actionRow.addView(new View(ui.context), new LinearLayout.LayoutParams(0, 1, 1f));
    if (verb != null && !verb.isEmpty()) {
      LinearLayout pill = ui.row();
      pill.setGravity(Gravity.CENTER);
      pill.setBackground(ui.shape(0xFFFFF4E0, 18));
      pill.setPadding(ui.dp(14), ui.dp(7), ui.dp(14), ui.dp(7));
      TextView action = ui.text(verb, 12.5f, true);
      action.setTextColor(GREEN);
      pill.addView(action);
      // The chevron character is bidi-mirrored, so in an RTL context it would render flipped.
      // Forcing LTR direction keeps it pointing left.
      TextView arrow = ui.text("‹", 17f, true);
      arrow.setTextColor(GREEN);
      arrow.setTextDirection(View.TEXT_DIRECTION_LTR);
      LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      arrowParams.setMarginStart(ui.dp(5));
      pill.addView(arrow, arrowParams);
      actionRow.addView(pill);
    } else {
      // With no verb, a plain arrow icon takes the pill's place. It is hidden from accessibility
      // because the card's content description already names the target.
      JazveIcon caret = new JazveIcon(ui.context, JazveIcon.Kind.ARROW, GOLD_BRIGHT);
      caret.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      actionRow.addView(caret, new LinearLayout.LayoutParams(ui.dp(20), ui.dp(20)));
    }
    body.addView(actionRow, ui.margin(14));
    card.addView(body, new FrameLayout.LayoutParams(-1, WRAP_CONTENT));
    // The title doubles as the content description, so screen readers announce the whole card as
    // one target.
    card.setFocusable(true); card.setContentDescription(title);
    // On press the card scales to 96.8%.
    JazveMotion.attachTactilePress(card, 0.968f, true);
    card.setOnClickListener(v -> open.run());
    return card;
  }

  /** Pastel bento tile with an icon badge, title and optional subtitle. */
  LinearLayout bentoTile(int pastelIdx, JazveIcon.Kind kind, String label, String subtitle, Runnable open) {
    // Math.abs plus the remainder maps any index onto the six palettes, including negative ones:
    // -1 gives 1, the second palette.
    int[] p = PASTELS[Math.abs(pastelIdx) % PASTELS.length];
    // Dark mode ignores the pastel palette entirely and uses the theme's surface, raised, ink and
    // line colours.
    int fill = ui.theme.dark ? ui.theme.surface : p[0];
    int chip = ui.theme.dark ? ui.theme.raised : p[1];
    int ink = ui.theme.dark ? ui.theme.ink : p[2];
    // The light-mode border keeps the ink's RGB and replaces its alpha with 0x2E, about 18%. For
    // example, ink 0xFF1A3A29 gives 0x2E1A3A29.
    int line = ui.theme.dark ? ui.theme.line : ((ink & 0x00FFFFFF) | 0x2E000000);
    LinearLayout tile = ui.column();
    tile.setPaddingRelative(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16));
    // A 134dp minimum keeps tiles with short labels at a common height.
    tile.setMinimumHeight(ui.dp(134));
    tile.setBackground(ui.borderedRipple(fill, line, 22));
    tile.setElevation(ui.dp(ui.theme.dark ? 0 : 2));
    LinearLayout topRow = ui.row();
    topRow.setGravity(Gravity.CENTER_VERTICAL);
    FrameLayout badge = new FrameLayout(ui.context);
    // The badge border uses the same ink at alpha 0x33, a little stronger than the tile border.
    badge.setBackground(ui.bordered(chip, (ink & 0x00FFFFFF) | 0x33000000, 1, 22));
    badge.addView(new JazveIcon(ui.context, kind, ink), new FrameLayout.LayoutParams(ui.dp(22), ui.dp(22), Gravity.CENTER));
    topRow.addView(badge, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
    topRow.addView(new View(ui.context), new LinearLayout.LayoutParams(0, 1, 1));
    TextView arrow = ui.text("‹", 20f, true);
    // The arrow uses the ink at alpha 0x99, about 60%.
    arrow.setTextColor((ink & 0x00FFFFFF) | 0x99000000);
    arrow.setTextDirection(View.TEXT_DIRECTION_LTR);
    topRow.addView(arrow);
    tile.addView(topRow);
    // Fixed 20dp gap between the icon row and the title.
    tile.addView(new View(ui.context), new LinearLayout.LayoutParams(1, ui.dp(20)));
    TextView t = ui.text(label, 15.5f, true);
    t.setTextColor(ui.theme.dark ? ui.theme.ink : 0xFF15201B);
    t.setTextDirection(View.TEXT_DIRECTION_RTL);
    t.setGravity(Gravity.RIGHT);
    // The label and the subtitle each wrap to at most two lines.
    t.setMaxLines(2);
    tile.addView(t);
    if (subtitle != null && !subtitle.isEmpty()) {
      TextView s = ui.text(subtitle, 12f, false);
      s.setTextColor(ui.theme.dark ? ui.theme.muted : 0xFF56605A);
      s.setTextDirection(View.TEXT_DIRECTION_RTL);
      s.setGravity(Gravity.RIGHT);
      s.setMaxLines(2);
      tile.addView(s, ui.margin(3));
    }
    tile.setFocusable(true);
    tile.setContentDescription(label);
    // On press the tile scales to 96.2%.
    JazveMotion.attachTactilePress(tile, 0.962f, true);
    tile.setOnClickListener(v -> open.run());
    return tile;
  }

  /** Wide pastel card: icon badge, title, optional subtitle and a badge or arrow at the end. */
  LinearLayout bentoWideCard(int pastelIdx, JazveIcon.Kind kind, String title, String subtitle, String badge, Runnable open) {
    // Same palette choice as bentoTile, but the light-mode border alpha is 0x33 instead of 0x2E.
    int[] p = PASTELS[Math.abs(pastelIdx) % PASTELS.length];
    int fill = ui.theme.dark ? ui.theme.surface : p[0];
    int chip = ui.theme.dark ? ui.theme.raised : p[1];
    int ink = ui.theme.dark ? ui.theme.ink : p[2];
    int line = ui.theme.dark ? ui.theme.line : ((ink & 0x00FFFFFF) | 0x33000000);
    LinearLayout card = ui.row();
    card.setGravity(Gravity.CENTER_VERTICAL);
    card.setPaddingRelative(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16));
    card.setBackground(ui.borderedRipple(fill, line, 22));
    card.setElevation(ui.dp(ui.theme.dark ? 0 : 2));
    FrameLayout icon = new FrameLayout(ui.context);
    icon.setBackground(ui.bordered(chip, (ink & 0x00FFFFFF) | 0x33000000, 1, 24));
    icon.addView(new JazveIcon(ui.context, kind, ink), new FrameLayout.LayoutParams(ui.dp(24), ui.dp(24), Gravity.CENTER));
    card.addView(icon, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
    LinearLayout texts = ui.column();
    texts.setPaddingRelative(ui.dp(14), 0, ui.dp(10), 0);
    TextView t = ui.text(title, 15.5f, true);
    t.setTextColor(ui.theme.dark ? ui.theme.ink : 0xFF15201B);
    t.setTextDirection(View.TEXT_DIRECTION_RTL);
    t.setGravity(Gravity.RIGHT);
    texts.addView(t);
    if (subtitle != null && !subtitle.isEmpty()) {
      TextView s = ui.text(subtitle, 12f, false);
      s.setTextColor(ui.theme.dark ? ui.theme.muted : 0xFF56605A);
      s.setTextDirection(View.TEXT_DIRECTION_RTL);
      s.setGravity(Gravity.RIGHT);
      texts.addView(s, ui.margin(3));
    }
    // Weight 1 gives the texts column all remaining width, pushing the badge or arrow to the end
    // of the row.
    card.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    // A non-empty badge replaces the arrow: white text on a chip filled with the ink colour. In
    // dark mode that fill is the theme ink.
    if (badge != null && !badge.isEmpty()) {
      TextView b = ui.text(badge, 12.5f, true);
      b.setTextColor(0xFFFFFFFF);
      b.setBackground(ui.shape(ink, 18));
      b.setPadding(ui.dp(14), ui.dp(7), ui.dp(14), ui.dp(7));
      card.addView(b);
    } else {
      // Without a badge, a 32dp rounded square holds a centred chevron; in light mode it is
      // translucent white with alpha 0xCC.
      FrameLayout arrow = new FrameLayout(ui.context);
      arrow.setBackground(ui.shape(ui.theme.dark ? ui.theme.raised : 0xCCFFFFFF, 16));
      TextView chev = ui.text("‹", 20f, true);
      chev.setTextColor(ink);
      chev.setGravity(Gravity.CENTER);
      chev.setTextDirection(View.TEXT_DIRECTION_LTR);
      arrow.addView(chev, new FrameLayout.LayoutParams(-1, -1));
      card.addView(arrow, new LinearLayout.LayoutParams(ui.dp(32), ui.dp(32)));
    }
    card.setFocusable(true);
    card.setContentDescription(title);
    JazveMotion.attachTactilePress(card, 0.968f, true);
    card.setOnClickListener(v -> open.run());
    return card;
  }

  /** List row with an icon slot, title, optional subtitle and optional dashed divider. */
  LinearLayout tonalListRow(int tintClr, int iconClr, JazveIcon.Kind kind, String title, String sub,
                            boolean goldTitle, boolean divider, Runnable open) {
    // Delegates with no badge. goldTitle is passed as tonalBadgeRow's red flag, so true colours
    // the icon, title and chevron with RED.
    return tonalBadgeRow(tintClr, iconClr, kind, title, sub, null, goldTitle, divider, open);
  }

  /** Like {@link #tonalListRow} with an optional trailing chip; {@code red} tints icon, title and chevron. */
  LinearLayout tonalBadgeRow(int tintClr, int iconClr, JazveIcon.Kind kind, String title, String sub,
                             String badge, boolean red, boolean divider, Runnable open) {
    // The outer column holds the clickable row and, when requested, a dashed divider below it, so
    // the divider is outside the ripple and the click area.
    LinearLayout wrap = ui.column();
    LinearLayout row = ui.row();
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(ui.dp(60));
    row.setPaddingRelative(ui.dp(14), ui.dp(11), ui.dp(14), ui.dp(11));
    // Ripple over a white 14dp rounded-rect content layer. The row shows a white background in
    // both themes, and the ripple is bounded by that shape.
    row.setBackground(new RippleDrawable(
        ColorStateList.valueOf(0x161A3A29), null, ui.shape(0xFFFFFFFF, 14)));
    // Plain icon slot without a tile; the dashed divider below separates rows.
    FrameLayout glyph = new FrameLayout(ui.context);
    // red takes priority over the theme: the icon and the title use RED even in dark mode.
    glyph.addView(new JazveIcon(ui.context, kind, red ? RED : (ui.theme.dark ? ui.theme.ink : 0xFF192A4C)),
        new FrameLayout.LayoutParams(ui.dp(24), ui.dp(24), Gravity.CENTER));
    row.addView(glyph, new LinearLayout.LayoutParams(ui.dp(34), ui.dp(34)));
    LinearLayout texts = ui.column();
    texts.setPaddingRelative(ui.dp(12), 0, ui.dp(8), 0);
    TextView t = ui.text(title, 15f, true);
    t.setTextColor(red ? RED : (ui.theme.dark ? ui.theme.ink : 0xFF192A4C));
    t.setTextDirection(View.TEXT_DIRECTION_RTL);
    t.setGravity(Gravity.RIGHT);
    texts.addView(t);
    if (sub != null && !sub.isEmpty()) {
      TextView s = ui.text(sub, 11.5f, false);
      s.setTextColor(ui.theme.muted);
      s.setTextDirection(View.TEXT_DIRECTION_RTL);
      s.setGravity(Gravity.RIGHT);
      texts.addView(s, ui.margin(2));
    }
    row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    // tintClr and iconClr are read only for this badge and only in light mode; dark mode uses the
    // theme's raised and ink colours.
    if (badge != null && !badge.isEmpty()) {
      TextView b = ui.text(badge, 11.5f, true);
      b.setTextColor(ui.theme.dark ? ui.theme.ink : iconClr);
      b.setBackground(ui.shape(ui.theme.dark ? ui.theme.raised : tintClr, 12));
      b.setPadding(ui.dp(10), ui.dp(4), ui.dp(10), ui.dp(4));
      LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      bl.setMarginEnd(ui.dp(8));
      row.addView(b, bl);
    }
    TextView chev = ui.text("‹", 21f, false);
    // The chevron keeps a fixed grey in both themes unless red is set.
    chev.setTextColor(red ? RED : 0xFF5D6A80);
    chev.setTextDirection(View.TEXT_DIRECTION_LTR);
    row.addView(chev);
    row.setFocusable(true);
    JazveMotion.attachTactilePress(row, 0.980f, true);
    row.setOnClickListener(v -> open.run());
    wrap.addView(row);
    if (divider) {
      // The divider is 4dp tall and inset 18dp from each side.
      View line = SketchSurface.dashedDivider(ui.context, ui.theme.dark ? ui.theme.line : 0xFF192A4C);
      LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(4));
      ll.setMarginStart(ui.dp(18));
      ll.setMarginEnd(ui.dp(18));
      wrap.addView(line, ll);
    }
    return wrap;
  }

  /** Profile card: avatar, name, grade, optional emphasis chip, edit pill and a three-stat band.
   *  When {@code statsOut} is given, the stat value views are stored in it for later updates. */
  FrameLayout profileHeroCard(View avatarView, String name, String grade, String emphasis,
                              String s1, String l1, String s2, String l2, String s3, String l3,
                              TextView[] statsOut, Runnable edit) {
    // Clipping is turned off on the card and the shell, so the stats band, pulled up by a negative
    // margin, is not cut off where it overlaps the row above.
    FrameLayout card = new FrameLayout(ui.context);
    card.setClipChildren(false); card.setClipToPadding(false);
    LinearLayout shell = ui.column();
    shell.setClipChildren(false); shell.setClipToPadding(false);
    LinearLayout top = ui.row();
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setBackground(SketchSurface.card(ui.context, ui.theme, 18, 401));
    top.setPaddingRelative(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(18));
    FrameLayout stage = new FrameLayout(ui.context);
    // Only an ImageView avatar is shown, centred at 56dp inside an 82dp halo. Any other avatarView
    // is not added at all, and the stage shows just an 84dp halo.
    if (avatarView instanceof ImageView) {
      stage.addView(new InkNotebook(ui, InkNotebook.Drawing.AVATAR_HALO), new FrameLayout.LayoutParams(ui.dp(82), ui.dp(82), Gravity.CENTER));
      stage.addView(avatarView, new FrameLayout.LayoutParams(ui.dp(56), ui.dp(56), Gravity.CENTER));
    } else stage.addView(new InkNotebook(ui, InkNotebook.Drawing.AVATAR_HALO), new FrameLayout.LayoutParams(ui.dp(84), ui.dp(84), Gravity.CENTER));
    top.addView(stage, new LinearLayout.LayoutParams(ui.dp(84), ui.dp(84)));
    LinearLayout text = ui.column();
    text.setPaddingRelative(ui.dp(10), 0, ui.dp(6), 0);
    // Name and grade use forced RTL direction and right gravity, like the other Persian labels.
    TextView namePill = ui.text(name, 17.5f, true);
    namePill.setTextColor(ui.theme.ink);
    namePill.setTextDirection(View.TEXT_DIRECTION_RTL); namePill.setGravity(Gravity.RIGHT);
    text.addView(namePill);
    LinearLayout metaRow = ui.row();
    metaRow.setGravity(Gravity.CENTER_VERTICAL);
    JazveIcon hat = new JazveIcon(ui.context, JazveIcon.Kind.CLASSES, ui.theme.ink);
    LinearLayout.LayoutParams hatLp = new LinearLayout.LayoutParams(ui.dp(15), ui.dp(15));
    hatLp.setMarginEnd(ui.dp(5)); metaRow.addView(hat, hatLp);
    TextView gradeText = ui.text(grade, 12f, false);
    gradeText.setTextColor(ui.theme.muted);
    gradeText.setTextDirection(View.TEXT_DIRECTION_RTL); gradeText.setGravity(Gravity.RIGHT);
    metaRow.addView(gradeText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    text.addView(metaRow, ui.margin(4));
    // Emphasis is trimmed, and whitespace-only text counts as absent. The shorter overload passes
    // an empty string, which skips the chip.
    if (emphasis != null && !emphasis.trim().isEmpty()) {
      TextView chip = ui.text(emphasis.trim(), 10.5f, true);
      chip.setTextColor(ui.theme.accentText);
      chip.setBackground(SketchSurface.markerBadge(ui.context, ui.theme.dark ? 0x33F3B84A : 0xFFFCE6B4));
      chip.setPadding(ui.dp(9), ui.dp(2), ui.dp(9), ui.dp(2));
      LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
      chipLp.topMargin = ui.dp(6);
      text.addView(chip, chipLp);
    }
    top.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    // The edit pill runs edit on tap. The whole card also runs edit (set below), so both targets
    // lead to the same action.
    LinearLayout edit2 = ui.row();
    edit2.setGravity(Gravity.CENTER_VERTICAL);
    edit2.setBackground(SketchSurface.amberActive(ui.context, ui.theme, 12, 405));
    edit2.setPaddingRelative(ui.dp(10), ui.dp(7), ui.dp(11), ui.dp(7));
    JazveIcon editIcon = new JazveIcon(ui.context, JazveIcon.Kind.EDIT, ui.theme.dark ? 0xFFFFE4B5 : 0xFF8C2E0E);
    LinearLayout.LayoutParams editIconLp = new LinearLayout.LayoutParams(ui.dp(15), ui.dp(15));
    editIconLp.setMarginEnd(ui.dp(5)); edit2.addView(editIcon, editIconLp);
    TextView editText = ui.text("ویرایش", 11.4f, true);
    editText.setTextColor(ui.theme.dark ? 0xFFFFE4B5 : 0xFF8C2E0E);
    edit2.addView(editText);
    edit2.setContentDescription("ویرایش پروفایل");
    edit2.setFocusable(true); JazveMotion.attachTactilePress(edit2, 0.940f, true);
    edit2.setOnClickListener(v -> edit.run());
    top.addView(edit2, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
    shell.addView(top);

    /* Stats band on a taped note, overlapping the bottom of the card above. */
    LinearLayout stats = ui.row();
    stats.setBackground(SketchSurface.tapedNote(ui.context, ui.theme.dark));
    stats.setPadding(ui.dp(8), ui.dp(12), ui.dp(8), ui.dp(12));
    // Cells are built in the order s2, s1, s3, so the first cell added shows the second statistic.
    // statIndex maps each cell back to its argument number, keeping statsOut[0] as s1's value
    // view, [1] as s2's and [2] as s3's whatever the display order.
    String[][] statData = {{s2, l2}, {s1, l1}, {s3, l3}};
    JazveIcon.Kind[] statIcons = {JazveIcon.Kind.STUDY_BOOK, JazveIcon.Kind.WAVE, JazveIcon.Kind.FLASHCARDS};
    int[] statIndex = {1, 0, 2};
    for (int i = 0; i < 3; i++) {
      LinearLayout cell = ui.column();
      cell.setGravity(Gravity.CENTER);
      cell.setPadding(ui.dp(4), ui.dp(2), ui.dp(4), ui.dp(2));
      cell.addView(new JazveIcon(ui.context, statIcons[i], GREEN),
          new LinearLayout.LayoutParams(ui.dp(22), ui.dp(22)));
      TextView v = ui.text(statData[i][0], 17f, true);
      v.setTextColor(ui.theme.ink); v.setGravity(Gravity.CENTER);
      // A null statsOut skips capture. A shorter array fills only the indices it has: length 2
      // captures s1 and s2 but not s3.
      if (statsOut != null && statIndex[i] < statsOut.length) statsOut[statIndex[i]] = v;
      cell.addView(v, ui.margin(3));
      TextView l = ui.text(statData[i][1], 11.5f, false);
      l.setTextColor(ui.theme.muted); l.setGravity(Gravity.CENTER);
      cell.addView(l, ui.margin(1));
      stats.addView(cell, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }
    LinearLayout.LayoutParams statsLp = new LinearLayout.LayoutParams(-1, WRAP_CONTENT);
    // The negative 10dp top margin laps the band over the bottom of the row above, whose 18dp
    // bottom padding leaves room for it.
    statsLp.topMargin = -ui.dp(10);
    shell.addView(stats, statsLp);
    card.addView(shell, new FrameLayout.LayoutParams(-1, WRAP_CONTENT));
    card.setFocusable(true);
    JazveMotion.attachTactilePress(card, 0.980f, true);
    // Tapping anywhere on the card also runs edit.
    card.setOnClickListener(v -> edit.run());
    return card;
  }

  /**
   * Overload without emphasis or stat capture; it passes an empty emphasis and a null statsOut.
   */
  FrameLayout profileHeroCard(View avatarView, String name, String grade,
                              String s1, String l1, String s2, String l2,
                              String s3, String l3, Runnable edit) {
    return profileHeroCard(avatarView, name, grade, "", s1, l1, s2, l2, s3, l3, null, edit);
  }
  /**
   * View factory bound to this instance's context and theme. Every builder takes colours, dp
   * conversion and base widgets from it.
   */
  final JazveViews ui;

  /**
   * The first instance tries to load the grain asset into the shared static field. If the asset is
   * missing or decodeStream returns null, the field stays null and grain() later substitutes a
   * generated tile.
   */
  SpiralUi(Context ctx, JazveTheme theme) {
    this.ui = new JazveViews(ctx, theme);
    // The load runs only while grain is null. If a Stock or plaque was created earlier, grain()
    // has already stored the generated tile and the asset is never read.
    if (grain == null) try (InputStream s = ctx.getAssets().open("spiral/paper-grain.webp")) {
      grain = BitmapFactory.decodeStream(s);
    } catch (IOException ignored) {}
  }

  /** Bold display text in the terracotta accent (theme ink in dark mode). */
  TextView display(String text, float textSp) {
    // Bold text in GREEN in light mode and theme ink in dark mode; headings, card titles and
    // ruledAction titles are built on it.
    TextView t = ui.text(text, textSp, true);
    t.setTextColor(ui.theme.dark ? ui.theme.ink : GREEN);
    return t;
  }

  /** Primary button whose height, text size and padding shrink on short-landscape and compact screens. */
  Button primary(String label, Runnable action) {
    // The size class is read once at build time; the returned button keeps these values whatever
    // happens to the screen afterwards.
    JazveScreen layout = JazveScreen.of(ui.context);
    // Short landscape is checked first, so a screen that is both gets 40dp. Otherwise compact
    // portrait gets 46dp and every other screen 50dp.
    int buttonHeight = layout.isShortLandscape() ? 40 : layout.isCompactPortrait() ? 46 : 50;
    Button b = ui.button(label, true, action);
    b.setTextSize(layout.isShortLandscape() ? 13.8f : layout.isCompactPortrait() ? 15f : 15.5f);
    // TextView keeps its own minimum height separate from View's minimum height, and both apply
    // during measure, so the two are set to the same value.
    b.setMinHeight(ui.dp(buttonHeight));
    b.setMinimumHeight(ui.dp(buttonHeight));
    b.setPaddingRelative(ui.dp(16), ui.dp(layout.isShortLandscape() ? 6 : 9), ui.dp(16), ui.dp(layout.isShortLandscape() ? 6 : 9));
    // Only light mode replaces the button background; dark mode keeps what ui.button supplied.
    if (!ui.theme.dark) {
      b.setBackground(ui.ripple(GREEN, 14));
      b.setTextColor(0xFFFFF4E0);
      b.setElevation(ui.dp(3));
    }
    JazveMotion.attachTactilePress(b, 0.962f, true);
    return b;
  }

  /**
   * Button-like row with a label and an optional trailing icon. It uses the same height table as
   * primary, but the text size has two steps and the padding has no compact-portrait case. Dark
   * mode takes the theme's accent and onAccent colours, and no tactile press is attached.
   */
  LinearLayout primaryWithIcon(JazveIcon.Kind icon, String label, Runnable action) {
    JazveScreen layout = JazveScreen.of(ui.context);
    int buttonHeight = layout.isShortLandscape() ? 40 : layout.isCompactPortrait() ? 46 : 50;
    LinearLayout row = ui.row();
    row.setGravity(Gravity.CENTER);
    row.setMinimumHeight(ui.dp(buttonHeight));
    row.setPadding(ui.dp(18), ui.dp(layout.isShortLandscape() ? 7 : 11), ui.dp(18), ui.dp(layout.isShortLandscape() ? 7 : 11));
    int background = ui.theme.dark ? ui.theme.accent : GREEN;
    int foreground = ui.theme.dark ? ui.theme.onAccent : 0xFFFFF4E0;
    row.setBackground(ui.ripple(background, 14));
    row.setElevation(ui.dp(3));
    TextView text = ui.text(label, layout.isShortLandscape() ? 13.8f : 15.5f, true);
    text.setTextColor(foreground); row.addView(text);
    // The icon follows the label after an 8dp start margin: 17dp on short-landscape screens, 20dp
    // otherwise.
    if (icon != null) {
      int iconSize = layout.isShortLandscape() ? 17 : 20;
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ui.dp(iconSize), ui.dp(iconSize));
      p.setMarginStart(ui.dp(8)); row.addView(new JazveIcon(ui.context, icon, foreground), p);
    }
    row.setFocusable(true); row.setContentDescription(label);
    row.setOnClickListener(v -> action.run());
    return row;
  }

  /**
   * Maps ASCII digits 0–9 to the Extended Arabic-Indic digits by offset from that block's zero and
   * copies every other char as-is. For example, "Ch 12" becomes "Ch ۱۲". Null and empty input both
   * give an empty string.
   */
  static String persianDigits(String source) {
    if (source == null || source.isEmpty()) return "";
    StringBuilder out = new StringBuilder(source.length());
    for (int i = 0; i < source.length(); i++) {
      char c = source.charAt(i);
      if (c >= '0' && c <= '9') c = (char) ('۰' + (c - '0'));
      out.append(c);
    }
    return out.toString();
  }

  /** Formats a timestamp as a Solar Hijri date ("day month-name year") in Tehran time. */
  static String shamsiDate(long epochMillis) {
    // Zero and negative timestamps count as unset and give an empty string.
    if (epochMillis <= 0) return "";
    TimeZone tehran = TimeZone.getTimeZone("Asia/Tehran");
    // Adding Tehran's offset for that instant, with whatever daylight rules the time-zone data
    // holds, makes the division below count local calendar days rather than UTC days.
    long shiftedMillis = epochMillis + tehran.getOffset(epochMillis);
    // floorDiv rounds toward negative infinity: a shifted value of 86,400,000 gives day 1 and
    // 86,399,999 gives day 0.
    long dayId = Math.floorDiv(shiftedMillis, 86_400_000L);
    String raw = AcademicTerm.persian(dayId);
    String[] parts = raw.split("/");
    // A result that does not split into exactly three parts is returned unformatted.
    if (parts.length != 3) return raw;
    String[] months = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر",
        "دی", "بهمن", "اسفند"};
    int month;
    try {
      // Character.digit accepts any Unicode decimal digit, so Persian and ASCII digits both become
      // ASCII before parsing. A month part written as Persian zero and five becomes "05", which
      // parses to 5.
      StringBuilder cleanMonth = new StringBuilder();
      for (char c : parts[1].toCharArray()) {
        int digit;
        if ((digit = Character.digit(c, 10)) >= 0) cleanMonth.append((char) ('0' + digit));
      }
      // Clamping to 1–12 keeps the month-name lookup in range. An empty or unparsable part throws
      // and falls back to month 1.
      month = Math.max(1, Math.min(12, Integer.parseInt(cleanMonth.toString())));
    } catch (Exception ignored) { month = 1; }
    // Strips one leading Persian zero from the day, so ۰۹ becomes ۹. A lone ۰ is kept, and ASCII
    // zeros are never stripped.
    String day = parts[2].startsWith("۰") && parts[2].length() > 1 ? parts[2].substring(1) : parts[2];
    // Output order is the day, the month name, then the first part unchanged.
    return day + " " + months[month - 1] + " " + parts[0];
  }

  /** Two-choice segmented control; the selected side is filled with the accent colour. */
  LinearLayout segmentedToggle(String first, String second, boolean firstSelected,
                               Consumer<Boolean> onChanged) {
    // Rounded track with 4dp padding; the two equal-weight cells sit inside it.
    LinearLayout segmented = ui.row();
    segmented.setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4));
    segmented.setBackground(ui.shape(ui.theme.dark ? ui.theme.raised : 0xFFEEEAE1, 24));
    // cells is shared by the paint lambda and the click listeners.
    TextView[] cells = new TextView[2];
    String[] labels = {first, second};
    for (int i = 0; i < 2; i++) {
      TextView cell = ui.text(labels[i], 14f, true);
      cell.setGravity(Gravity.CENTER); cell.setMinimumHeight(ui.dp(40));
      cell.setFocusable(true); cells[i] = cell;
      segmented.addView(cell, new LinearLayout.LayoutParams(0, ui.dp(40), 1));
    }
    Runnable paint = () -> {
      for (int i = 0; i < 2; i++) {
        // Parses as (i == 0) == firstSelected: cell 0 is highlighted when firstSelected is true,
        // cell 1 when it is false.
        boolean current = i == 0 == firstSelected;
        cells[i].setBackground(current ? ui.shape(ui.theme.dark ? ui.theme.accent : GREEN, 20) : null);
        cells[i].setTextColor(current ? 0xFFFFFFFF : (ui.theme.dark ? ui.theme.ink : 0xFF3E4842));
        cells[i].setTypeface(current ? ui.bold : ui.regular);
      }
    };
    // paint runs once here with the firstSelected that was passed in. The click listeners only
    // report the choice through onChanged and do not call paint.
    paint.run();
    // The first cell reports true and the second false, matching the firstSelected convention.
    cells[0].setOnClickListener(v -> onChanged.accept(true));
    cells[1].setOnClickListener(v -> onChanged.accept(false));
    return segmented;
  }

  /**
   * Tappable mini notebook cover: a centred title, a gold ornament and a ribbon label on the cloth
   * notebook drawable. open runs on tap.
   */
  FrameLayout miniNotebookCard(String title, String label, Runnable open) {
    FrameLayout folder = new FrameLayout(ui.context);
    folder.setElevation(ui.dp(ui.theme.dark ? 0 : 4));
    folder.setClipToOutline(true);
    folder.setBackground(new MiniNotebookDrawable(artwork("cloth"), ui.dp(1)));
    folder.setFocusable(true); folder.setContentDescription(title);
    folder.setOnClickListener(v -> open.run());
    LinearLayout body = ui.column();
    body.setGravity(Gravity.CENTER);
    body.setPadding(ui.dp(18), ui.dp(18), ui.dp(18), ui.dp(16));
    // Titles longer than 18 chars drop from 18sp to 15.5sp; a null title keeps 18sp.
    TextView name = coverTitle(title, title != null && title.length() > 18 ? 15.5f : 18f);
    name.setMaxLines(3);
    // Zero height with weight 1 lets the title take all spare vertical space, pushing the ornament
    // and the ribbon to the bottom of the cover.
    LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-1, 0, 1f);
    body.addView(name, titleLp);
    LinearLayout.LayoutParams ornamentLp = new LinearLayout.LayoutParams(ui.dp(74), ui.dp(12));
    ornamentLp.topMargin = ui.dp(4); ornamentLp.bottomMargin = ui.dp(10);
    body.addView(ornament(GOLD_BRIGHT), ornamentLp);
    TextView ribbon = ui.text(label, 11.5f, true);
    ribbon.setTextColor(GREEN); ribbon.setGravity(Gravity.CENTER);
    // The ribbon is single-line, so a long label cannot make the cover taller.
    ribbon.setSingleLine(true); ribbon.setPadding(ui.dp(12), ui.dp(5), ui.dp(12), ui.dp(5));
    ribbon.setBackground(ui.bordered(0xFFF4E6CC, 0xFF536348, 1, 6));
    body.addView(ribbon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    folder.addView(body, new FrameLayout.LayoutParams(-1, -1));
    return folder;
  }

  /** Whole-card "continue reading" target: bookmark icon, title, optional course line and chevron. */
  LinearLayout continueReadingCard(String title, String course, Runnable open) {
    LinearLayout card = ui.row();
    card.setGravity(Gravity.CENTER_VERTICAL);
    card.setPaddingRelative(ui.dp(14), ui.dp(13), ui.dp(14), ui.dp(13));
    // Bordered ripple: theme surface and line colours in dark mode, fixed cream and tan in light
    // mode.
    card.setBackground(ui.borderedRipple(ui.theme.dark ? ui.theme.surface : 0xFFFCF4E6, ui.theme.dark ? ui.theme.line : 0xFFD5C3A2, 16));
    card.setElevation(ui.dp(ui.theme.dark ? 0 : 2));
    FrameLayout icon = new FrameLayout(ui.context);
    icon.setBackground(ui.shape(ui.theme.dark ? ui.theme.tint : 0xFFE3E8CE, 12));
    icon.addView(new JazveIcon(ui.context, JazveIcon.Kind.BOOKMARK, ui.theme.dark ? ui.theme.accentText : GREEN),
        new FrameLayout.LayoutParams(ui.dp(20), ui.dp(20), Gravity.CENTER));
    card.addView(icon, new LinearLayout.LayoutParams(ui.dp(42), ui.dp(42)));
    LinearLayout copy = ui.column();
    copy.setPaddingRelative(ui.dp(12), 0, ui.dp(8), 0);
    TextView eyebrow = ui.text("ادامه مطالعه", 11f, true);
    eyebrow.setTextColor(ui.theme.dark ? ui.theme.accentText : 0xFF5A6D43);
    copy.addView(eyebrow);
    // The headline takes display() colouring and is cut to one line with an end ellipsis.
    TextView headline = display(title, 15f); headline.setMaxLines(1);
    headline.setEllipsize(TextUtils.TruncateAt.END);
    copy.addView(headline, ui.margin(2));
    // Optional course line, also single-line with an ellipsis.
    if (course != null && !course.isEmpty()) {
      TextView subject = ui.text(course, 11.5f, false); subject.setTextColor(ui.theme.muted);
      subject.setMaxLines(1); subject.setEllipsize(TextUtils.TruncateAt.END);
      copy.addView(subject, ui.margin(2));
    }
    card.addView(copy, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    TextView caret = ui.text("‹", 24f, false);
    caret.setTextColor(ui.theme.muted); caret.setTextDirection(View.TEXT_DIRECTION_LTR);
    card.addView(caret);
    card.setFocusable(true); card.setOnClickListener(v -> open.run());
    return card;
  }

  /** Extended "create" floating action button: document-plus icon and a text label. */
  LinearLayout extendedCreateFab(String title, Runnable open) {
    LinearLayout fab = ui.row();
    fab.setGravity(Gravity.CENTER);
    fab.setMinimumHeight(ui.dp(52));
    fab.setPadding(ui.dp(22), ui.dp(12), ui.dp(22), ui.dp(12));
    int background = ui.theme.dark ? ui.theme.accent : GREEN;
    fab.setBackground(ui.ripple(background, 26));
    // Clips to the background's outline, so the ripple and the content follow the 26dp rounded
    // shape. The 6dp elevation is kept in both themes.
    fab.setOutlineProvider(ViewOutlineProvider.BACKGROUND); fab.setClipToOutline(true);
    fab.setElevation(ui.dp(6));
    fab.addView(new JazveIcon(ui.context, JazveIcon.Kind.DOC_PLUS, 0xFFFFFFFF),
        new LinearLayout.LayoutParams(ui.dp(20), ui.dp(20)));
    TextView label = ui.text(title, 15f, true);
    label.setTextColor(0xFFFFFFFF); label.setSingleLine(true);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    lp.setMarginStart(ui.dp(8)); fab.addView(label, lp);
    fab.setFocusable(true); fab.setContentDescription(title);
    fab.setOnClickListener(v -> open.run()); return fab;
  }

  /** Fully rounded accent pill with a label and an optional trailing icon. */
  LinearLayout greenPill(JazveIcon.Kind icon, String label, float textSp, int heightDp, Runnable on) {
    LinearLayout pill = ui.row();
    pill.setGravity(Gravity.CENTER);
    pill.setMinimumHeight(ui.dp(heightDp));
    pill.setPadding(ui.dp(18), ui.dp(6), ui.dp(18), ui.dp(6));
    int background = ui.theme.dark ? ui.theme.accent : GREEN;
    int foreground = ui.theme.dark ? ui.theme.onAccent : 0xFFFFF4E0;
    // The corner radius is half the requested height, so the pill is fully rounded at its minimum
    // height. Integer division applies: heightDp 45 gives radius 22.
    pill.setBackground(ui.ripple(background, heightDp / 2));
    pill.setElevation(ui.dp(2));
    TextView t = ui.text(label, textSp, true);
    t.setTextColor(foreground); t.setSingleLine(true);
    pill.addView(t);
    if (icon != null) {
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ui.dp(17), ui.dp(17));
      p.setMarginStart(ui.dp(7));
      pill.addView(new JazveIcon(ui.context, icon, foreground), p);
    }
    pill.setFocusable(true); pill.setContentDescription(label);
    pill.setOnClickListener(v -> on.run());
    return pill;
  }

  /** Large cream button with a bordered ripple and accent label. */
  LinearLayout creamHeroButton(JazveIcon.Kind icon, String label, Runnable on) {
    LinearLayout button = ui.row();
    button.setGravity(Gravity.CENTER); button.setMinimumHeight(ui.dp(54));
    button.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12));
    // Elevation only in light mode; dark mode uses the theme surface with a line-coloured border.
    if (ui.theme.dark) button.setBackground(ui.borderedRipple(ui.theme.surface, ui.theme.line, 16));
    else { button.setBackground(ui.borderedRipple(0xFFFFF6E8, 0xFFDECBB0, 16)); button.setElevation(ui.dp(4)); }
    int textColor = ui.theme.dark ? ui.theme.ink : GREEN;
    // The icon comes before the label here, unlike greenPill and primaryWithIcon, where it
    // follows.
    if (icon != null) {
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ui.dp(22), ui.dp(22));
      p.setMarginEnd(ui.dp(9));
      button.addView(new JazveIcon(ui.context, icon, textColor), p);
    }
    TextView t = ui.text(label, 17f, true); t.setTextColor(textColor); t.setSingleLine(true);
    button.addView(t);
    button.setFocusable(true); button.setContentDescription(label);
    button.setOnClickListener(v -> on.run()); return button;
  }

  /** Outlined secondary action with an optional leading icon. */
  LinearLayout outlinedAction(JazveIcon.Kind icon, String label, Runnable on) {
    LinearLayout pill = ui.row();
    pill.setGravity(Gravity.CENTER);
    pill.setMinimumHeight(ui.dp(50));
    pill.setPadding(ui.dp(16), ui.dp(10), ui.dp(16), ui.dp(10));
    // Light mode uses GREEN for both the border and the text; dark mode uses the theme's line and
    // ink.
    int stroke = ui.theme.dark ? ui.theme.line : GREEN;
    int ink = ui.theme.dark ? ui.theme.ink : GREEN;
    pill.setBackground(ui.borderedRipple(ui.theme.dark ? ui.theme.surface : 0xFFFBF3E4, stroke, 13));
    if (icon != null) {
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ui.dp(18), ui.dp(18));
      p.setMarginEnd(ui.dp(8));
      pill.addView(new JazveIcon(ui.context, icon, ink), p);
    }
    TextView t = ui.text(label, 15.5f, true);
    t.setTextColor(ink); t.setSingleLine(true);
    pill.addView(t);
    pill.setFocusable(true); pill.setContentDescription(label);
    pill.setOnClickListener(v -> on.run());
    return pill;
  }

  /** The "جزوه شو" wordmark: three gold accent strokes, the name, and a small spiral notebook with a
   *  waveform panel and a pencil, all scaled to the view height. */
  View wordmark() {
    // Density is read once, so onDraw can turn its dp-based design units into pixels.
    final float u = ui.context.getResources().getDisplayMetrics().density;
    final int ink = ui.theme.dark ? 0xFFF5EAD6 : 0xFF192A4C;
    final Typeface bold = ui.bold;
    // Anonymous View that paints the wordmark in onDraw. The Paints and the bounds Rect are
    // allocated once per view, not on every frame.
    View glyph = new View(ui.context) {
      private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG), fill = new Paint(Paint.ANTI_ALIAS_FLAG),
          stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
      private final Rect tb = new Rect();
      @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        // Nothing is drawn when either dimension is 8px or less.
        if (w <= 8 || h <= 8) return;
        final String name = "جزوه شو";
        // ts is pixels per design unit: the view height over 42dp, clamped to 0.72–1.06, times the
        // density. At density 3 a 42dp-high view gives ts = 3; a 21dp view would give 0.5, which
        // is clamped to 0.72, so ts = 2.16.
        float ts = u * Math.max(0.72f, Math.min(1.06f, h / (u * 42f)));
        p.setTypeface(bold); p.setTextSize(22f * ts); p.setColor(ink);
        // The text bounds give the ink's vertical extent, which is used for centring.
        p.getTextBounds(name, 0, name.length(), tb);
        float namew = p.measureText(name), book = 24f * ts, bookH = 29f * ts, gap = 9f * ts;
        // The start x centres the whole group: name width, gap, a 4.5-unit allowance and the book
        // width.
        float x = (w - (namew + gap + (4.5f * ts + book))) / 2f, cy = h / 2f;
        // The baseline is offset by the midpoint of the text bounds, so the glyphs' ink, rather
        // than the font's line box, is centred on cy.
        c.drawText(name, x, cy - (tb.top + tb.bottom) / 2f, p);

        // Gold accent strokes before the name.
        stroke.setStyle(Paint.Style.STROKE); stroke.setStrokeCap(Paint.Cap.ROUND); stroke.setColor(GOLD);
        stroke.setStrokeWidth(2.1f * ts);
        // The strokes start 7 units left of the name; the lowest one ends one gap further left.
        float ox = x - 7f * ts, oy = cy - 6f * ts;
        c.drawLine(ox, oy, ox - 6f * ts, oy - 6f * ts, stroke);
        c.drawLine(ox + 2f * ts, oy - 4f * ts, ox - 1f * ts, oy - 11f * ts, stroke);
        c.drawLine(ox - 2f * ts, oy + 4f * ts, ox - gap, oy + 2f * ts, stroke);

        // Notebook after the name, with hatched shadow strokes below and beside it.
        float left = x + namew + gap, top = cy - bookH / 2f, right = left + book, bottom = top + bookH;
        stroke.setColor(ui.theme.dark ? 0x66F3B84A : 0x5A192A4C);
        stroke.setStrokeWidth(1.1f * ts);
        // Six short diagonal hatches run along the bottom edge and five along the left edge, all
        // spaced in units of ts.
        for (int i = 0; i < 6; i++) {
          float hx = left + (i * 3.8f + 3.2f) * ts;
          c.drawLine(hx, bottom + 0.6f * ts, hx - 2.2f * ts, bottom + 3.4f * ts, stroke);
        }
        for (int i = 0; i < 5; i++) {
          float hy = top + (i * 4.6f + 6f) * ts;
          c.drawLine(left - 0.6f * ts, hy, left - 3f * ts, hy + 2.2f * ts, stroke);
        }
        // Slightly tilted back cover.
        float corner = 4.2f * ts;
        // save and restore keep the back cover's tilt from affecting the front page drawn next.
        c.save();
        // Rotates by −3.6° about the book's centre, so the green back cover shows around the edges
        // of the page.
        c.rotate(-3.6f, book / 2f + left, top + bookH / 2f);
        RectF back = new RectF(left - 1.2f * ts, top + ts, right - 0.8f * ts, bottom + ts);
        fill.setStyle(Paint.Style.FILL); fill.setColor(GREEN);
        c.drawRoundRect(back, corner, corner, fill);
        stroke.setColor(0xFF192A4C); stroke.setStrokeWidth(1.3f * ts);
        c.drawRoundRect(back, corner, corner, stroke);
        c.restore();
        // Front page with a margin rule, a gold header band and one text line.
        RectF page = new RectF(left, top, right, bottom);
        fill.setColor(CREAM_CARD);
        c.drawRoundRect(page, corner, corner, fill);
        stroke.setColor(0xFF192A4C); stroke.setStrokeWidth(1.65f * ts);
        c.drawRoundRect(page, corner, corner, stroke);
        stroke.setColor(0x66C3491B); stroke.setStrokeWidth(0.95f * ts);
        float marginX = right - 6.8f * ts;
        c.drawLine(marginX, top + 1.6f * ts, marginX, bottom - 1.6f * ts, stroke);
        float bandL = left + 5f * ts, bandY = top + 5.2f * ts, bandR = right - 3.6f * ts;
        stroke.setColor(0x99F3B84A); stroke.setStrokeWidth(2.8f * ts);
        c.drawLine(bandL, bandY, bandR, bandY, stroke);
        stroke.setColor(0xFF192A4C); stroke.setStrokeWidth(1.35f * ts);
        c.drawLine(bandL, bandY, bandR, bandY, stroke);
        stroke.setColor(0xBB192A4C); stroke.setStrokeWidth(1.1f * ts);
        float lineY = top + 9.4f * ts;
        c.drawLine(left + 6.4f * ts, lineY, right - 8.4f * ts, lineY, stroke);
        float dotX = right - 4.4f * ts;
        fill.setColor(GREEN); c.drawCircle(dotX, lineY, 1.3f * ts, fill);
        fill.setColor(GOLD); c.drawCircle(dotX, top + 13f * ts, 1.3f * ts, fill);
        // Waveform panel.
        RectF panel = new RectF(left + 3.2f * ts, 14.8f * ts + top, right - 8f * ts, bottom - 3f * ts);
        fill.setColor(PAPER);
        c.drawRoundRect(panel, 2.4f * ts, 2.4f * ts, fill);
        stroke.setColor(0xFF192A4C); stroke.setStrokeWidth(1.15f * ts);
        c.drawRoundRect(panel, 2.4f * ts, 2.4f * ts, stroke);
        // Five bars at sixths of the panel width leave equal margins at both ends; the amplitudes
        // peak at the middle bar.
        float mid = panel.centerY(), step = panel.width() / 6f;
        float[] amp = {1.6f * ts, 3f * ts, 4.1f * ts, 3.1f * ts, 1.8f * ts};
        int[] tone = {GOLD, GREEN, 0xFF192A4C, GREEN, GOLD};
        stroke.setStrokeWidth(1.55f * ts);
        for (int i = 0; i < 5; i++) {
          float bx = panel.left + (i + 1) * step;
          stroke.setColor(tone[i]);
          c.drawLine(bx, mid - amp[i], bx, mid + amp[i], stroke);
        }
        // Spiral rings along the right edge.
        for (int i = 0; i < 4; i++) {
          float ry = top + (i * 6.4f + 4.8f) * ts;
          fill.setColor(0xFF192A4C);
          c.drawCircle(right - 1.6f * ts, ry, 1.35f * ts, fill);
          stroke.setColor(0xFF192A4C); stroke.setStrokeWidth(2.6f * ts);
          c.drawLine(right - 1.2f * ts, ry, right + 3.6f * ts, ry, stroke);
          stroke.setColor(CREAM_CARD); stroke.setStrokeWidth(1.15f * ts);
          c.drawLine(right - 0.5f * ts, ry, right + 2.9f * ts, ry, stroke);
        }
        // Pencil leaning over the top-left corner.
        c.save();
        c.translate(left + 2.6f * ts, top + 5.8f * ts);
        c.rotate(-38f);
        fill.setColor(CREAM_CARD);
        c.drawRoundRect(new RectF(-3.8f * ts, -8f * ts, 3.8f * ts, 5.8f * ts), 2.6f * ts, 2.6f * ts, fill);
        fill.setColor(0xFF192A4C);
        c.drawRoundRect(new RectF(-2.5f * ts, -6.8f * ts, 2.5f * ts, -1.2f * ts), 1.3f * ts, 1.3f * ts, fill);
        fill.setColor(GOLD);
        float ferrule = 0.2f * ts;
        c.drawRect(-2.7f * ts, -1.4f * ts, 2.7f * ts, ferrule, fill);
        // Cone from the ferrule down to the tip at 6.4 units; it is filled gold, outlined, and
        // given a centre line.
        Path cone = new Path();
        cone.moveTo(-2.4f * ts, ferrule);
        cone.lineTo(2.4f * ts, ferrule);
        cone.lineTo(3f * ts, 2.6f * ts);
        cone.lineTo(0f, 6.4f * ts);
        cone.lineTo(-3f * ts, 2.6f * ts);
        cone.close();
        fill.setColor(GOLD);
        c.drawPath(cone, fill);
        stroke.setColor(0xFF192A4C); stroke.setStrokeWidth(1.15f * ts);
        c.drawPath(cone, stroke);
        c.drawLine(0f, 2.4f * ts, 0f, 5.8f * ts, stroke);
        c.restore();
      }
    };
    // The content description lets screen readers announce the wordmark text, which is only
    // painted.
    glyph.setContentDescription("جزوه شو"); glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    return glyph;
  }

  /** Slim horizontal ornament: two hairlines around a small diamond flanked by dots. */
  View ornament(int color) {
    return new View(ui.context) {
      private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      @Override protected void onDraw(Canvas c) {
        // gap keeps 10dp clear on each side of the centre for the diamond and its dots.
        float w = getWidth(), h = getHeight(), cy = h / 2f, cx = w / 2f, gap = ui.dp(10);
        // Each hairline is 42% of the width but no longer than 74dp: a 120dp width gives 50.4dp
        // lines, a 300dp width gives 74dp.
        float lw = Math.min(w * 0.42f, ui.dp(74));
        // Lines are drawn at alpha 185 and the diamond and dots at 235. The stroke is at least
        // 1px.
        p.setColor(color); p.setAlpha(185); p.setStrokeWidth(Math.max(1, ui.dp(1)));
        p.setStyle(Paint.Style.STROKE);
        c.drawLine(cx - lw, cy, cx - gap, cy, p);
        c.drawLine(cx + gap, cy, cx + lw, cy, p);
        p.setAlpha(235); p.setStyle(Paint.Style.FILL);
        // The diamond's half-size is 4dp; each dot sits 3.5dp beyond a side point.
        float s = ui.dp(4); Path diamond = new Path();
        diamond.moveTo(cx, cy - s); diamond.lineTo(cx + s, cy); diamond.lineTo(cx, cy + s);
        diamond.lineTo(cx - s, cy); diamond.close();
        c.drawPath(diamond, p);
        c.drawCircle(cx - s - ui.dp(3.5f), cy, ui.dp(1.2f), p);
        c.drawCircle(cx + s + ui.dp(3.5f), cy, ui.dp(1.2f), p);
      }
    };
  }

  /** Section heading flanked by hairlines, optionally with an ornament below. */
  LinearLayout flankedHeading(String title, float textSp, boolean ornamented) {
    LinearLayout wrap = ui.column();
    wrap.setGravity(Gravity.CENTER_HORIZONTAL);
    LinearLayout row = ui.row();
    row.setGravity(Gravity.CENTER_VERTICAL);
    // Hairline colour: theme line in dark mode, a fixed olive grey in light mode.
    int line = ui.theme.dark ? ui.theme.line : 0xFF9C9E7D;
    View left = new View(ui.context); left.setBackgroundColor(line);
    View right = new View(ui.context); right.setBackgroundColor(line);
    TextView heading = display(title, textSp);
    heading.setGravity(Gravity.CENTER); heading.setSingleLine(true);
    heading.setPadding(ui.dp(14), 0, ui.dp(14), 0);
    // Both hairlines have zero width and weight 1, so they split the space the heading leaves
    // equally. Each is at least 1px tall.
    row.addView(left, new LinearLayout.LayoutParams(0, Math.max(1, ui.dp(1)), 1f));
    row.addView(heading);
    row.addView(right, new LinearLayout.LayoutParams(0, Math.max(1, ui.dp(1)), 1f));
    wrap.addView(row, new LinearLayout.LayoutParams(-1, WRAP_CONTENT));
    // Optional ornament below the heading, 140dp wide, in the muted theme colour in dark mode.
    if (ornamented) {
      LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(ui.dp(140), ui.dp(14));
      op.topMargin = ui.dp(2);
      wrap.addView(ornament(ui.theme.dark ? ui.theme.muted : OLIVE_LINE), op);
    }
    return wrap;
  }

  /** Grain paper background; horizontal rules are drawn only when requested and in light mode. */
  static Drawable paper(JazveTheme t, boolean ruled) {
    // Dark mode uses the theme background and never draws rules. Light mode uses PAPER, which also
    // gives Stock the lighter grain and the corner hatch marks.
    return new Stock(t.dark ? t.background : PAPER, ruled && !t.dark, false);
  }

  /** Label stock; in light mode it carries a double gold frame. */
  Drawable label() { return new Stock(ui.theme.dark ? ui.theme.surface : LABEL, false, !ui.theme.dark); }

  /** Action row with a rule underneath. */
  LinearLayout ruledAction(JazveIcon.Kind icon, String title, String description, Runnable on) {
    // Overload for a row that is not marked as danger.
    return ruledAction(icon, title, description, false, on);
  }

  /**
   * Row with an optional icon, a display-style title, an optional description and a chevron; a 1px
   * rule sits underneath, outside the click area.
   */
  LinearLayout ruledAction(JazveIcon.Kind icon, String title, String description, boolean danger, Runnable on) {
    LinearLayout row = ui.row();
    row.setMinimumHeight(ui.dp(60));
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPaddingRelative(ui.dp(6), ui.dp(10), ui.dp(6), ui.dp(10));
    // Ripple bounded by a white 4dp rounded rect.
    row.setBackground(new RippleDrawable(
        ColorStateList.valueOf(0x1E5F7045), null, ui.shape(0xFFFFFFFF, 4)));
    // danger takes priority over the theme; otherwise dark mode uses ink and light mode uses
    // GREEN. The icon takes the same colour.
    int titleInk = danger ? ui.theme.danger : ui.theme.dark ? ui.theme.ink : GREEN;
    if (icon != null) row.addView(new JazveIcon(ui.context, icon, titleInk),
        new LinearLayout.LayoutParams(ui.dp(24), ui.dp(24)));
    LinearLayout texts = ui.column();
    // Start padding is 14dp next to an icon and 4dp without one.
    texts.setPaddingRelative(icon != null ? ui.dp(14) : ui.dp(4), 0, ui.dp(8), 0);
    TextView t = display(title, 16f);
    // display() has already set the accent colour; danger replaces it here.
    if (danger) t.setTextColor(ui.theme.danger);
    texts.addView(t);
    if (description != null && !description.isEmpty()) {
      TextView s = ui.text(description, 12.5f, false);
      s.setTextColor(ui.theme.muted);
      texts.addView(s, ui.margin(3));
    }
    row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    TextView chevron = ui.text("‹", 24f, false);
    chevron.setTextColor(danger ? ui.theme.danger : ui.theme.dark ? ui.theme.muted : 0xFF474237);
    chevron.setTextDirection(View.TEXT_DIRECTION_LTR);
    row.addView(chevron);
    row.setFocusable(true);
    row.setOnClickListener(v -> on.run());
    LinearLayout wrap = ui.column();
    wrap.addView(row);
    View line = new View(ui.context);
    line.setBackgroundColor(ui.theme.dark ? ui.theme.line : 0xFFD5C5A7);
    wrap.addView(line, new LinearLayout.LayoutParams(-1, Math.max(1, ui.dp(1))));
    return wrap;
  }

  /** Aspect-locked frame for bundled artwork; uses the bitmap's ratio when available. In dark mode, or
   *  when the artwork is missing, a framed stock background is shown instead of the image. */
  AspectArtFrame artFrame(String prefix, float fallbackRatio) {
    // Bitmap for the frame, taken from the shared cache.
    Bitmap art = artwork(prefix);
    // The aspect is the bitmap's width over its height. A missing bitmap or a zero height falls
    // back to fallbackRatio. For example, 1200×800 gives 1.5.
    float aspect = art != null && art.getHeight() > 0
        ? (float) art.getWidth() / art.getHeight() : fallbackRatio;
    AspectArtFrame f = new AspectArtFrame(ui.context, aspect);
    // The image appears only in light mode; dark mode gets a framed stock background even when the
    // artwork exists.
    if (art != null && !ui.theme.dark) {
      ImageView image = new ImageView(ui.context);
      image.setImageBitmap(art); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
      image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      f.addView(image);
    } else f.setBackground(new Stock(ui.theme.dark ? ui.theme.surface : GREEN, false, true));
    return f;
  }

  /** Course cover: cloth header with the title and an ornament, plus a band of binder rings
   *  overlapping its bottom edge. */
  FrameLayout courseCover(String course) {
    FrameLayout stage = new FrameLayout(ui.context); stage.setClipChildren(false); stage.setClipToPadding(false);
    // The banner is 150dp tall; shadowHeight is the extra room kept below it for the ring band.
    int bannerHeight = ui.dp(150), shadowHeight = ui.dp(20);
    FrameLayout folder = new FrameLayout(ui.context);
    folder.setBackground(new ClothHeaderDrawable(artwork("cloth"), ui.dp(1)));
    folder.setElevation(ui.dp(3));
    LinearLayout labelColumn = ui.column(); labelColumn.setGravity(Gravity.CENTER);
    labelColumn.setPadding(ui.dp(28), ui.dp(18), ui.dp(28), ui.dp(22));
    // Course names longer than 22 chars drop from 28sp to 23sp.
    TextView label = coverTitle(course, course != null && course.length() > 22 ? 23f : 28f);
    labelColumn.addView(label, new LinearLayout.LayoutParams(-1, -2));
    LinearLayout.LayoutParams ornamentLp = new LinearLayout.LayoutParams(ui.dp(160), ui.dp(16));
    ornamentLp.topMargin = ui.dp(10); labelColumn.addView(ornament(GOLD_BRIGHT), ornamentLp);
    folder.addView(labelColumn, new FrameLayout.LayoutParams(-1, -1));
    stage.addView(folder, new FrameLayout.LayoutParams(-1, bannerHeight));
    View metalBand = new View(ui.context) {
      private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight(), u = ui.dp(1);
        // Six rings are spaced evenly between 9.5% margins, with step = (w − 2·sx)/5. For w =
        // 1000px, sx = 95 and step = 162, so the rings sit at 95 … 905. Ring centres are 9 units
        // above the bottom of the band.
        float sx = w * 0.095f, step = (w - sx * 2f) / 5f, top = h - u * 9f, grip = u * 3f, brim = top + u * 2f;
        for (int i = 0; i < 6; i++) {
          float x = sx + i * step;
          // The shader is cleared before each solid fill because the previous ring's wire gradient
          // is still set on the Paint.
          p.setStyle(Paint.Style.FILL); p.setShader(null); p.setColor(0x553B2E1E);
          c.drawCircle(x, top + u * 1.2f, u * 5.8f, p); p.setColor(0xFF3A3327); c.drawCircle(x, top, u * 4.8f, p);
          p.setColor(0xFF1D1812); c.drawCircle(x, top - u * 0.5f, u * 3.2f, p);
          p.setColor(0x4021190F); c.drawRoundRect(x - u * 3.8f, grip + u * 2f, x + u * 5.2f, brim + u, grip, grip, p);
          p.setAlpha(255);
          // Two wires per ring, 2.2 units either side of its centre, each with a horizontal
          // metallic gradient.
          for (float dz : new float[]{-u * 2.2f, u * 2.2f}) {
            float px = x + dz, half = u * 1.9f;
            p.setShader(new LinearGradient(px - half, grip, px + half, grip, new int[]{0xFF696254, 0xFFFBF6EA, 0xFFB8B09E, 0xFF4F493E}, new float[]{0, 0.35f, 0.72f, 1}, Shader.TileMode.CLAMP));
            c.drawRoundRect(px - half, grip, px + half, brim, u * 1.8f, u * 1.8f, p); p.setShader(null);
          }
        }
      }
    };
    // The band's 6dp elevation, above the banner's 3dp, draws it over the banner.
    metalBand.setElevation(ui.dp(6));
    // The band's top sits 24dp above the banner's bottom and the band is 44dp tall, so it hangs
    // 20dp below the banner. That is exactly the shadowHeight kept by the stage's minimum height.
    FrameLayout.LayoutParams bandLp = new FrameLayout.LayoutParams(-1, ui.dp(44)); bandLp.topMargin = bannerHeight - ui.dp(24);
    stage.addView(metalBand, bandLp);
    stage.setMinimumHeight(bannerHeight + shadowHeight);
    return stage;
  }

  /**
   * Gold cover title with a dark drop shadow, at most three lines and ellipsized at the end.
   * FIRST_STRONG_RTL takes the direction from the first strong character and falls back to RTL.
   */
  TextView coverTitle(String text, float sizeSp) {
    TextView title = ui.text(text, sizeSp, true);
    title.setTextColor(GOLD_BRIGHT); title.setShadowLayer(ui.dp(2), 0, ui.dp(1.5f), 0xB0091C12);
    title.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
    title.setGravity(Gravity.CENTER); title.setLineSpacing(0f, 1.15f); title.setMaxLines(3);
    title.setEllipsize(TextUtils.TruncateAt.END); return title;
  }

  /** Profile nameplate on a notched plaque: avatar, name (or a default), optional motto and an ornament. */
  LinearLayout nameplate(View coin, String name, String motto, Runnable edit) {
    LinearLayout row = ui.row(); row.setGravity(Gravity.CENTER_VERTICAL);
    row.setBackground(new NotchedPlaqueDrawable(ui.theme.dark, ui.dp(1)));
    // Elevation only in light mode; the 118dp minimum height leaves room for the plaque's notches
    // and rivets.
    row.setElevation(ui.dp(ui.theme.dark ? 0 : 4)); row.setPaddingRelative(ui.dp(24), ui.dp(22), ui.dp(24), ui.dp(22)); row.setMinimumHeight(ui.dp(118));
    row.addView(coin, new LinearLayout.LayoutParams(ui.dp(62), ui.dp(62)));
    LinearLayout copy = ui.column(); copy.setGravity(Gravity.CENTER_HORIZONTAL);
    copy.setPaddingRelative(ui.dp(14), 0, ui.dp(10), 0);
    // An empty name is shown as a default label.
    TextView displayName = display(name.isEmpty() ? "دانشجو" : name, 21f);
    displayName.setGravity(Gravity.CENTER); copy.addView(displayName);
    if (motto != null && !motto.isEmpty()) {
      TextView quote = ui.text(motto, 13.5f, false); quote.setTextColor(ui.theme.muted);
      quote.setGravity(Gravity.CENTER); copy.addView(quote, ui.margin(4));
    }
    LinearLayout.LayoutParams ornamentLp = new LinearLayout.LayoutParams(ui.dp(110), ui.dp(14));
    // Ornament under the name and motto, in the muted theme colour in dark mode.
    ornamentLp.topMargin = ui.dp(8); copy.addView(ornament(ui.theme.dark ? ui.theme.muted : OLIVE_LINE), ornamentLp);
    row.addView(copy, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    row.setFocusable(true); row.setOnClickListener(v -> edit.run());
    return row;
  }

  /** Stitched cloth spine with a clickable vertical tab carrying a rotated label. */
  FrameLayout termSpine(String title, Runnable open) {
    FrameLayout strip = new FrameLayout(ui.context);
    strip.setBackground(new StitchedSpineDrawable(artwork("cloth"), ui.dp(1)));
    strip.setClipChildren(false); strip.setClipToPadding(false);
    View label = new View(ui.context) {
      private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG), text = new Paint(Paint.ANTI_ALIAS_FLAG);
      @Override protected void onDraw(Canvas c) {
        // slip is the tab body, inset from the view edges. A darker copy offset behind it acts as
        // its shadow.
        float w = getWidth(), h = getHeight(), u = ui.dp(1); RectF slip =
            new RectF(u * 3f, u * 2f, w - u * 2f, h - u * 2f);
        p.setStyle(Paint.Style.FILL); p.setShader(null); p.setColor(0x55000000);
        c.drawRoundRect(new RectF(slip.left - u * 1.5f, slip.top + u * 2f, slip.right + u * 0.5f, slip.bottom + u * 2.5f), u * 9f, u * 9f, p);
        p.setAlpha(255);
        p.setShader(new LinearGradient(slip.left, slip.top, slip.right, slip.bottom, new int[]{0xFFEDD6A0, 0xFFD6B26B, 0xFFC0964F}, new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP));
        c.drawRoundRect(slip, u * 9f, u * 9f, p); p.setShader(null);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(u * 1.1f); p.setColor(0xFF8C692B); c.drawRoundRect(slip, u * 9f, u * 9f, p);
        p.setStyle(Paint.Style.FILL); p.setAlpha(255);
        // Two rivets sit 12 units inside the top and bottom ends of the slip.
        float cx = slip.centerX(); for (float y : new float[]{slip.top + u * 12f, slip.bottom - u * 12f}) {
          p.setShader(new RadialGradient(cx - u * 1.2f, y - u * 1.2f, u * 4.2f, new int[]{0xFFFFF5D0, 0xFFC59848, 0xFF6F501D}, new float[]{0,.55f,1}, Shader.TileMode.CLAMP));
          c.drawCircle(cx, y, u * 3.4f, p);
        }
        // The 12.5sp text size is converted on every draw, so it follows the current font scale.
        p.setShader(null); text.setColor(0xFF1A2E21); text.setTypeface(ui.bold); text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12.5f, getResources().getDisplayMetrics()));
        // Rotating 90° about the slip centre runs the label along the tab.
        text.setTextAlign(Paint.Align.CENTER); c.save(); c.translate(slip.centerX(), slip.centerY()); c.rotate(90f);
        // y = −(ascent + descent)/2 puts the baseline where the text is vertically centred on the
        // origin; for example, ascent −30 and descent 8 give y = 11.
        Paint.FontMetrics fm = text.getFontMetrics(); float y = -(fm.ascent + fm.descent) / 2f; c.drawText(title, 0, y, text); c.restore();
      }
    };
    label.setFocusable(true); label.setContentDescription(title); label.setOnClickListener(v -> open.run());
    // The tab is 34×122dp, centred horizontally and 82dp from the top of the strip.
    FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(ui.dp(34), ui.dp(122), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    labelLp.topMargin = ui.dp(82); strip.addView(label, labelLp); return strip;
  }

  /** Round wax-seal button with a microphone icon for class recording. */
  FrameLayout waxSealMic(Runnable open) {
    FrameLayout seal = new FrameLayout(ui.context);
    seal.setBackground(new Drawable() {
      private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      @Override public void draw(Canvas c) {
        // The radius leaves a 2dp margin inside the smaller side. A shadow circle 2dp lower is
        // drawn first.
        Rect b = getBounds(); float cx = b.exactCenterX(), cy = b.exactCenterY(), r = Math.min(b.width(), b.height()) / 2f - ui.dp(2);
        p.setStyle(Paint.Style.FILL); p.setShader(null); p.setColor(0x453A120A); c.drawCircle(cx, cy + ui.dp(2), r, p); p.setAlpha(255);
        // The radial gradient is centred up and to the left of the seal. A light ring at 78% and a
        // darker ring at 84% form the rim.
        p.setShader(new RadialGradient(cx - r * 0.25f, cy - r * 0.25f, r * 1.25f, new int[]{0xFFB7442E, 0xFF8E2414, 0xFF631509}, new float[]{0, .65f, 1}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r, p); p.setShader(null);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(ui.dp(1.5f)); p.setColor(0x66F5B89E); c.drawCircle(cx, cy, r * .78f, p);
        p.setColor(0x55420D06); c.drawCircle(cx, cy + ui.dp(.8f), r * .84f, p);
      }
      // Alpha and colour filters are ignored, so the seal always paints the same way.
      @Override public void setAlpha(int a) {}
      @Override public void setColorFilter(ColorFilter cf) {}
      @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    });
    seal.addView(new JazveIcon(ui.context, JazveIcon.Kind.MIC, 0xFFFFEFE0), new FrameLayout.LayoutParams(ui.dp(24), ui.dp(24), Gravity.CENTER));
    seal.setFocusable(true); seal.setContentDescription("ضبط کلاس"); seal.setOnClickListener(v -> open.run());
    return seal;
  }

  /** Static 16-bar waveform stretched across the view width. */
  View wideWaveform() {
    return new View(ui.context) {
      private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      // Fixed bar heights, as fractions of the available half-height.
      private final float[] bars = {.15f,.28f,.50f,.26f,.62f,.90f,.45f,.30f,.74f,.96f,.56f,.32f,.65f,.40f,.24f,.14f};
      @Override protected void onDraw(Canvas c) {
        p.setColor(ui.theme.dark ? ui.theme.ink : GREEN); p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(Math.max(2, ui.dp(2)));
        // The bars span the width between 2dp margins: step = (w − 4dp)/15 for 16 bars, and amp =
        // (h − 6dp)/2. At h = 46dp, amp is 20dp, so the .96 bar reaches ±19.2dp.
        float w = getWidth(), h = getHeight(), y = h / 2f, sx = ui.dp(2), step = (w - sx * 2f) / (bars.length - 1), amp = (h - ui.dp(6)) / 2f;
        // Each bar is at least ±2dp, so the smallest values still show.
        for (int i = 0; i < bars.length; i++) { float x = sx + i * step, a = Math.max(ui.dp(2), bars[i] * amp); c.drawLine(x, y - a, x, y + a, p); }
      }
    };
  }

  /** Line-art thumbnail of a note layout: Cornell sheet, explanatory text lines, or an outline tree. */
  View stylePreview(NotePresentation style) {
    return new View(ui.context) {
      private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight(), u = ui.dp(1), left = w * .14f, right = w * .86f;
        p.setColor(ui.theme.dark ? ui.theme.ink : 0xFF2E382E); p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(u * 1.4f);
        // CORNELL: a sheet with a cue column at 32% of its width, and five note lines at sixths of
        // the sheet height to the right of the cue rule.
        if (style == NotePresentation.CORNELL) {
          RectF sheet = new RectF(left, h * .10f, right, h * .88f); c.drawRect(sheet, p);
          float cueRight = sheet.left + sheet.width() * .32f; c.drawLine(cueRight, sheet.top, cueRight, sheet.bottom, p);
          for (int i = 1; i <= 5; i++) { float y = sheet.top + sheet.height() * (i / 6f); c.drawLine(cueRight + 4f * u, y, sheet.right - 4f * u, y, p); }
        } else if (style == NotePresentation.EXPLANATORY) {
          for (int i = 0; i < 6; i++) { float y = h * (.16f + i * .135f); c.drawLine(i == 5 ? left + (right - left) * .25f : left, y, right, y, p); }
        } else {
          float r = u * 2.5f, x = w * .24f, top = h * .22f, mid = h * .50f, bot = h * .78f;
          c.drawCircle(x, top, r * 1.25f, p); c.drawLine(x, top + r * 1.25f, x, bot, p);
          c.drawLine(x, mid, x + 9f * u, mid, p); c.drawLine(x, bot, x + 9f * u, bot, p);
          p.setStyle(Paint.Style.FILL); c.drawCircle(x + 11f * u, mid, r, p); c.drawCircle(x + 11f * u, bot, r, p);
          p.setStyle(Paint.Style.STROKE); c.drawLine(x + 16f * u, top, w * .84f, top, p);
          c.drawLine(x + 18f * u, mid, w * .82f, mid, p); c.drawLine(x + 18f * u, bot, w * .78f, bot, p);
        }
      }
    };
  }

  /** Radio mark: a ring, filled in the middle when selected. */
  View radioDot(boolean selected) {
    return new View(ui.context) {
      private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      @Override protected void onDraw(Canvas c) {
        // The ring radius is half the smaller side minus 2dp; the selected dot is 52% of it.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) - ui.dp(2);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(ui.dp(1.6f));
        // The unselected ring uses a fixed grey in both themes.
        p.setColor(selected ? (ui.theme.dark ? ui.theme.accent : GREEN) : 0xFF7B7364);
        c.drawCircle(cx, cy, r, p);
        if (selected) {
          p.setStyle(Paint.Style.FILL);
          c.drawCircle(cx, cy, r * 0.52f, p);
        }
      }
    };
  }

  /** Wraps {@code intake} in a folder: three staggered folder tabs drawn above a bordered box. */
  FrameLayout sourceFolder(LinearLayout intake) {
    // Clipping is off, so the tabs and the box can overlap and the box's shadow is not cut.
    FrameLayout plate = new FrameLayout(ui.context); plate.setClipChildren(false); plate.setClipToPadding(false);
    View tabs = new View(ui.context) {
      private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight(), u = ui.dp(1);
        int[] fills = {0xFFA5A081, 0xFFD2BA8E, 0xFFE8D5B3}, edges = {0xFF8A8569, 0xFFB89E72, 0xFFCCB68F};
        float[][] spans = {{.28f,.56f},{.06f,.34f},{.58f,.96f}};
        for (int i=0;i<3;i++) {
          // Tab i spans from 2% plus (2−i)% inset on each side, so tab 0 runs 4%–96% and tab 2
          // runs 2%–98%. Their tops are 2, 8 and 15 units down. They are drawn in order, so each
          // later, wider tab covers the earlier ones.
          float delta = (2-i)*.01f, x1 = w*(.02f+delta), x2 = w*(.98f-delta), tab1 = spans[i][0]*w, tab2 = spans[i][1]*w, top = switch(i){case 0 -> u*2f; case 1 -> u*8f; default -> u*15f;}, base = top+u*11f;
          Path path = new Path(); path.moveTo(x1,h); path.lineTo(x1,base);
          // When the tab start is more than 12 units from the left edge, the outline runs along
          // the base and curves up into the tab. Otherwise it rises from a rounded corner straight
          // to the tab top.
          if (tab1 > x1+u*12f) { path.lineTo(tab1-u*8f,base); path.quadTo(tab1-u*2f,base,tab1+u*2f,top+u*2f); path.quadTo(tab1+u*4f,top,tab1+u*10f,top); }
          else { path.lineTo(x1,top+u*6f); path.quadTo(x1,top,x1+u*8f,top); }
          // The tab's end curves back down to the base, which runs to a rounded right shoulder and
          // then down to the bottom.
          path.lineTo(tab2-u*8f,top); path.quadTo(tab2-u*2f,top,tab2+u*2f,base-u*2f); path.lineTo(x2-u*6f,base); path.quadTo(x2,base,x2,base+u*6f); path.lineTo(x2,h); path.close();
          p.setStyle(Paint.Style.FILL); p.setColor(ui.theme.dark ? ui.theme.raised : fills[i]); c.drawPath(path,p);
          p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(u); p.setColor(ui.theme.dark ? ui.theme.line : edges[i]); c.drawPath(path,p);
        }
      }
    };
    plate.addView(tabs, new FrameLayout.LayoutParams(-1, ui.dp(42)));
    // The box starts 28dp down and covers the lower 14dp of the 42dp tab strip, so the tabs appear
    // to come out from behind it.
    FrameLayout.LayoutParams box = new FrameLayout.LayoutParams(-1, -2); box.topMargin = ui.dp(28);
    // Replaces any background, elevation and padding intake already had.
    intake.setBackground(ui.bordered(ui.theme.dark ? ui.theme.surface : 0xFFF4E7D0, ui.theme.dark ? ui.theme.line : 0xFFD2BE9C, 1, 14));
    intake.setElevation(ui.dp(4));
    intake.setPaddingRelative(ui.dp(14), ui.dp(4), ui.dp(14), ui.dp(6));
    plate.addView(intake, box); return plate;
  }

  /**
   * Source picker row: a SourceArt illustration, a display-style title and a chevron, with add
   * running on tap. The optional divider sits below, outside the click area.
   */
  View sourceRow(JazveIcon.Kind kind, String title, boolean divider, Runnable add) {
    LinearLayout row = ui.column();
    LinearLayout body = ui.row(); body.setGravity(Gravity.CENTER_VERTICAL);
    body.setBackground(new RippleDrawable(ColorStateList.valueOf(0x21565A35), null, ui.shape(0xFFFFFFFF, 6)));
    body.setMinimumHeight(ui.dp(82)); body.setPaddingRelative(ui.dp(4), ui.dp(8), ui.dp(4), ui.dp(8));
    // The illustration slot is 106×64dp; SourceArt scales its drawing to fit.
    body.addView(new SourceArt(ui.context, kind, ui.theme.dark), new LinearLayout.LayoutParams(ui.dp(106), ui.dp(64)));
    // The title takes its direction from its first strong character and aligns to the view start.
    TextView text = display(title,17f); text.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL); text.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
    text.setPaddingRelative(ui.dp(16),0,ui.dp(8),0); body.addView(text, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
    TextView chevron = ui.text("‹",24f,false); chevron.setTextColor(ui.theme.dark ? ui.theme.muted : 0xFF474237); chevron.setTextDirection(View.TEXT_DIRECTION_LTR); body.addView(chevron);
    body.setOnClickListener(v -> add.run()); body.setFocusable(true); row.addView(body);
    if (divider) { View line = new View(ui.context); line.setBackgroundColor(ui.theme.dark ? ui.theme.line : 0xFFD7C6A8); row.addView(line,new LinearLayout.LayoutParams(-1,Math.max(1,ui.dp(1)))); }
    return row;
  }

  /** Shows {@code content} full-screen in the dialog, without a "more" button. */
  void showScreen(Dialog dlg, String title, View content, View fixedFooter) {
    // Passes a null onMore, so no "more" button is shown.
    showScreen(dlg, title, content, fixedFooter, null);
  }

  /** Shows {@code content} full-screen with an optional "more" button and a fixed footer. */
  void showScreen(Dialog dlg, String title, View content, View fixedFooter, Runnable onMore) {
    // Passes footerFixed = true, so the footer is placed directly at the centred width.
    showScreen(dlg, title, content, fixedFooter, onMore, true);
  }

  /** Full-screen dialog shell: back pill, title (or the wordmark when {@code title} is null), optional
   *  "more" button, a single scroll area centred at up to 820dp, and an optional footer below it
   *  (placed directly, or in a padded box when {@code footerFixed} is false). */
  void showScreen(Dialog dlg, String title, View content, View fixedFooter, Runnable onMore, boolean footerFixed) {
    // Must come before setContentView below; a Dialog rejects window feature requests once its
    // content is set.
    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout root = ui.column();
    root.setBackground(paper(ui.theme, false));
    // Column width is the screen width or 820dp, whichever is smaller. The header bar, the content
    // and the footer all use it, centred.
    int max = Math.min(ui.context.getResources().getDisplayMetrics().widthPixels, ui.dp(820));

    FrameLayout header = new FrameLayout(ui.context);
    LinearLayout bar = ui.row();
    bar.setMinimumHeight(ui.dp(56));
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPaddingRelative(ui.dp(12), ui.dp(6), ui.dp(12), ui.dp(6));
    LinearLayout backControl = ui.row(); backControl.setGravity(Gravity.CENTER_VERTICAL);
    backControl.setBackground(SketchSurface.amberActive(ui.context, ui.theme, 12, 711));
    backControl.setPaddingRelative(ui.dp(10), ui.dp(6), ui.dp(11), ui.dp(6));
    JazveIcon arrow = new JazveIcon(ui.context, JazveIcon.Kind.ARROW, ui.theme.dark ? 0xFFFFE4B5 : GREEN);
    // The arrow icon is mirrored horizontally so it points back.
    arrow.setScaleX(-1f);
    LinearLayout.LayoutParams arrowLp = new LinearLayout.LayoutParams(ui.dp(14), ui.dp(14));
    arrowLp.setMarginEnd(ui.dp(5)); backControl.addView(arrow, arrowLp);
    TextView backText = ui.text("بازگشت", 12f, true);
    backText.setTextColor(ui.theme.dark ? 0xFFFFE4B5 : 0xFF8C2E0E);
    backControl.addView(backText);
    JazveMotion.attachTactilePress(backControl, 0.940f, true);
    // The back pill gives a haptic tap and dismisses the dialog.
    backControl.setOnClickListener(v -> { JazveMotion.hapticTap(v); dlg.dismiss(); });
    bar.addView(backControl, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
    // A null title shows the wordmark. Only a TextView title gets recoloured and centred.
    View titleView = title == null ? wordmark() : display(title, 18f);
    if (titleView instanceof TextView titleText) {
      titleText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
      titleText.setTextColor(ui.theme.dark ? ui.theme.ink : 0xFF192A4C);
    }
    // The title slot takes the remaining width at a fixed 42dp height, which also sets the
    // wordmark's scale.
    bar.addView(titleView, new LinearLayout.LayoutParams(0, ui.dp(42), 1f));
    // Without onMore, a 72dp spacer fills the trailing slot instead.
    if (onMore != null) bar.addView(ui.iconButton(JazveIcon.Kind.MORE, "گزینه های بیشتر", onMore),
            new LinearLayout.LayoutParams(ui.dp(46), ui.dp(46)));
    else bar.addView(ui.space(1), new LinearLayout.LayoutParams(ui.dp(72), 1));
    header.addView(bar, new FrameLayout.LayoutParams(max, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
    root.addView(header, new LinearLayout.LayoutParams(-1, WRAP_CONTENT));
    View hairline = new View(ui.context);
    hairline.setBackgroundColor(ui.theme.dark ? ui.theme.line : 0xFFD9C9AC);
    root.addView(hairline, new LinearLayout.LayoutParams(-1, Math.max(1, ui.dp(1))));

    ScrollView scroller = new ScrollView(ui.context);
    // fillViewport is false, so content shorter than the viewport is not stretched.
    scroller.setFillViewport(false);
    scroller.setClipToPadding(false);
    scroller.setVerticalScrollBarEnabled(false);
    FrameLayout centred = new FrameLayout(ui.context);
    centred.addView(content, new FrameLayout.LayoutParams(max, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
    scroller.addView(centred, new FrameLayout.LayoutParams(-1, WRAP_CONTENT));
    // Zero height with weight 1 gives the scroller all the space between the header and the
    // footer, so the footer stays on screen.
    root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
    if (fixedFooter != null) {
      // footerFixed true places the footer directly at the centred width; false wraps it in a box
      // with 16dp side padding.
      if (footerFixed) {
        FrameLayout half = new FrameLayout(ui.context);
        half.addView(fixedFooter, new FrameLayout.LayoutParams(
            max, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        root.addView(half, new LinearLayout.LayoutParams(-1, WRAP_CONTENT));
      } else {
        FrameLayout centredFooter = new FrameLayout(ui.context);
        LinearLayout footerBox = ui.column();
        footerBox.setPadding(ui.dp(16), ui.dp(10), ui.dp(16), ui.dp(14));
        footerBox.addView(fixedFooter);
        centredFooter.addView(footerBox, new FrameLayout.LayoutParams(
            max, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        root.addView(centredFooter, new LinearLayout.LayoutParams(-1, WRAP_CONTENT));
      }
    }
    JazveDialogs.applySafeInsets(root, 0, 0, 0, 0, true, true);

    Window window = dlg.getWindow();
    if (window != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // On Android 11 and later the window stops fitting system windows, so it draws under the
        // system bars and insets are delivered to the root.
        window.setDecorFitsSystemWindows(false);
      }
      // The window resizes for the keyboard, which stays hidden when the dialog opens.
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
          | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      window.setStatusBarColor(ui.theme.background);
      window.setNavigationBarColor(ui.theme.background);
      // Light mode asks for dark status and navigation bar icons over the light background; dark
      // mode clears both flags.
      window.getDecorView().setSystemUiVisibility(ui.theme.dark
          ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    dlg.setContentView(root);
    // The dialog is shown first, then setLayout makes its window fill the screen.
    dlg.show();
    if (window != null) {
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    // Requests a fresh insets pass now that the root is attached to the shown window.
    root.requestApplyInsets();
  }

  /** Dialog themed as a full-screen Material screen without an action bar, light or dark per theme. */
  Dialog screenDialog(Activity owner) {
    // Material theme without an action bar: the dark variant for dark themes and the light variant
    // otherwise.
    return new Dialog(owner, ui.theme.dark ? android.R.style.Theme_Material_NoActionBar
        : android.R.style.Theme_Material_Light_NoActionBar);
  }

  /** Stitched cloth spine drawable. */
  Drawable binding() { return new StitchedSpineDrawable(artwork("cloth"), ui.dp(1)); }

  /** Injects a screen stylesheet before {@code </head>} that restyles the note HTML as a paper sheet,
   *  with overrides for white and night modes. */
  static String readingPaper(String html) {
    // Screen-only stylesheet in which every rule uses !important to override the note's own
    // styles. Palette variables live in :root. Cornell bodies get a two-column cue grid, which
    // falls back to block when there are no cues, and html.white-mode and html.night-mode switch
    // the backgrounds and text colours.
    final String css = String.join("\n",
        "<style media=\"screen\">",
        ":root { --blue:#192A4C; --accent:#C3491B; --ink:#192A4C; --muted:#566276; --line:#DFD6C3; --honey:#FAD896; }",
        "html { background-color:#EFE9DC !important; }",
        "body { max-width:780px !important; margin:14px auto 28px !important; padding:22px 24px 28px !important;",
        "background:#FFFDF7 !important; background-image:none !important; color:#192A4C !important; border:1.5px solid #D8CEB9 !important;",
        "border-radius:16px !important; box-shadow:none !important; outline:none !important; }",
        "@media screen and (max-width:600px){ body { margin:8px 8px 20px !important; padding:16px 14px 22px !important; border-radius:14px !important; } }",
        ".cover { padding:0 0 14px !important; margin-bottom:14px !important; background:none !important; border:0 !important; border-bottom:1.5px dashed #D4C8B0 !important; border-radius:0 !important; box-shadow:none !important; text-align:right !important; }",
        ".cover .institution,.cover .method,.cover .metadata,.cover .legend { display:none !important; }",
        ".cover .session { font-size:13.5px !important; font-weight:600 !important; color:#566276 !important; margin-top:4px !important; }",
        ".cover h1 { display:inline-block !important; color:#192A4C !important; font-size:23px !important; font-weight:800 !important; line-height:1.45 !important; margin:0 0 4px !important;",
        "background:linear-gradient(transparent 62%, rgba(250,216,150,0.72) 62%, rgba(250,216,150,0.72) 94%, transparent 94%) !important; padding:0 6px !important; border-radius:4px !important; }",
        "body.presentation-cornell .contents { display:none !important; }",
        ".contents { background:#FAF4E6 !important; border:1.2px solid #DED3BC !important; border-radius:12px !important; padding:10px 14px !important; margin:12px 0 !important; }",
        ".topic { margin-top:18px !important; }",
        ".topic h2 { display:flex !important; align-items:center !important; gap:8px !important; color:#192A4C !important; font-size:18px !important; font-weight:800 !important;",
        "border-top:0 !important; border-bottom:2px solid #C3491B !important; padding:4px 0 7px !important; margin-bottom:10px !important; background:none !important; width:100% !important; }",
        ".topic-number { display:inline-flex !important; align-items:center !important; justify-content:center !important; min-width:26px !important; height:26px !important; padding:0 7px !important;",
        "border-radius:8px !important; background:#FAD896 !important; color:#192A4C !important; font-size:13px !important; font-weight:800 !important; }",
        "body.presentation-cornell .cornell { display:grid !important; grid-template-columns:minmax(130px,28%) minmax(0,1fr) !important; gap:14px !important; align-items:start !important; border:0 !important; background:transparent !important; }",
        "body.presentation-cornell .cornell:not(:has(.cues)) { display:block !important; }",
        "body.presentation-cornell .cues { display:block !important; background:#FAF4E6 !important; border:1px solid #E3D8C2 !important; border-radius:12px !important; padding:10px 12px !important; font-size:12.5px !important; color:#3D4A60 !important; }",
        "body.presentation-cornell .cues > strong, body.presentation-cornell .cues h3, .summary > strong, .summary h3 { display:inline-block !important; background:#FAD896 !important; color:#192A4C !important; padding:2px 10px !important; border-radius:8px !important; font-size:12px !important; font-weight:700 !important; margin-bottom:6px !important; margin-inline-end:6px !important; }",
        "body.presentation-cornell .notes { padding-block:2px !important; background:transparent !important; }",
        ".note-list { padding-inline-start:18px !important; }",
        ".note-list li { margin:7px 0 !important; line-height:1.85 !important; font-size:14.5px !important; color:#192A4C !important; }",
        ".note-list li::marker { color:#C3491B !important; }",
        ".definition, .callout, .theorem, .example, .note, .warning, .key-box, .formula-card, .clinical-box, blockquote {",
        "background:#FAF4E6 !important; border:1.2px solid #DFD4BC !important; border-inline-start:3.5px solid #C3491B !important; color:#192A4C !important; border-radius:11px !important; padding:10px 13px !important; box-shadow:none !important; }",
        ".definition strong, .callout strong, .theorem strong, .example strong { color:#192A4C !important; }",
        ".summary { background:#FAF4E6 !important; border:1.2px solid #E3D7BE !important; border-inline-start:3.5px solid #192A4C !important; border-radius:12px !important; color:#192A4C !important; padding:10px 14px !important; margin-top:10px !important; }",
        ".equation-box, .formula-box { background:#FDF4DC !important; border:1.3px solid #DFC280 !important; border-radius:12px !important; color:#192A4C !important; padding:8px 14px !important; line-height:1.45 !important; margin:10px 0 !important; box-shadow:none !important; }",
        ".equation-box .katex-display, .formula-box .katex-display { margin:2px 0 !important; }",
        ".lesson-visual { background:#FAF5E9 !important; border:1.2px solid #DFD5BF !important; border-radius:14px !important; padding:10px !important; margin:12px 0 !important; }",
        ".lesson-visual.ai-diagram { background:transparent !important; border:0 !important; padding:4px 0 !important; margin:14px 0 !important; text-align:center !important; }",
        ".ai-diagram-img { display:block !important; width:min(100%, 520px) !important; max-height:460px !important; height:auto !important; margin:0 auto !important; border-radius:14px !important; box-shadow:none !important; }",
        ".lesson-visual figcaption { text-align:center !important; font-size:12px !important; color:#566276 !important; margin-top:8px !important; }",
        "table { width:100% !important; border-collapse:collapse !important; border-radius:10px !important; overflow:hidden !important; border:1px solid #D8CEB8 !important; background:#FFFDF7 !important; }",
        "th { background:#FAF0D7 !important; color:#192A4C !important; border-color:#D8CEB8 !important; font-weight:700 !important; }",
        "td { border-color:#E6DEC9 !important; color:#192A4C !important; }",
        "mark, .highlight { background:rgba(250,216,150,0.68) !important; color:#192A4C !important; padding:0 4px; border-radius:4px; }",
        ".audio-source { font-size:11px !important; color:#4A78C2 !important; background:#EEF3FA !important; border-radius:8px !important; padding:1px 7px !important; margin-inline-start:6px !important; }",
        ".user-edited-tag { display:none !important; }",
        "html.white-mode, html.white-mode body { background:#FFFFFF !important; background-image:none !important; border-color:#E5E7EB !important; }",
        "html.night-mode { background-color:#111722 !important; }",
        "html.night-mode body { background:#18202E !important; background-image:none !important; color:#EDF2F7 !important; border-color:#2C384D !important; box-shadow:none !important; }",
        "html.night-mode .cover h1 { color:#F8FAFC !important; background:linear-gradient(transparent 62%, rgba(195,73,27,0.45) 62%, rgba(195,73,27,0.45) 94%, transparent 94%) !important; }",
        "html.night-mode .cover .session, html.night-mode .lesson-visual figcaption { color:#9AA8BE !important; }",
        "html.night-mode .topic h2 { color:#F8FAFC !important; border-bottom-color:#E06D3E !important; }",
        "html.night-mode .topic-number { background:#354764 !important; color:#FAD896 !important; }",
        "html.night-mode .note-list li, html.night-mode .definition, html.night-mode .callout, html.night-mode .summary, html.night-mode .equation-box, html.night-mode td, html.night-mode th { color:#E8EEF7 !important; }",
        "html.night-mode .definition, html.night-mode .callout, html.night-mode .summary, html.night-mode .cues, html.night-mode .contents { background:#202B3D !important; border-color:#33445E !important; }",
        "html.night-mode .equation-box, html.night-mode .formula-box { background:#242D3C !important; border-color:#5E5035 !important; }",
        "html.night-mode table { background:#1D2737 !important; border-color:#33445E !important; }",
        "html.night-mode th { background:#28354B !important; border-color:#33445E !important; }",
        "html.night-mode td { border-color:#2D3B52 !important; }",
        "</style>");
    // The stylesheet is inserted before every </head>; HTML without that tag comes back unchanged,
    // with no styles added.
    return html.replace("</head>", css + "</head>");
  }

  /** Rounded cloth banner with a diagonal shade and an inset gold outline. */
  private static final class ClothBannerDrawable extends Drawable {
    /**
     * cloth paints either the tiled artwork or flat GREEN, depth is a diagonal shade over it, and
     * emboss is the inset gold outline.
     */
    private final Paint cloth = new Paint(Paint.ANTI_ALIAS_FLAG), depth = new Paint(Paint.ANTI_ALIAS_FLAG),
        emboss = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius, unit;

    ClothBannerDrawable(Bitmap material, float radius, float unit) {
      this.radius = radius; this.unit = unit;
      // REPEAT tiling on both axes repeats the bitmap at its native pixel scale across any size.
      if (material != null) cloth.setShader(new BitmapShader(material, Shader.TileMode.REPEAT,
          Shader.TileMode.REPEAT));
      else cloth.setColor(GREEN);
      // The outline stroke is at least 1px.
      emboss.setStyle(Paint.Style.STROKE); emboss.setStrokeWidth(Math.max(1f, unit * 1.15f));
      emboss.setColor(0x68E8C87A);
    }

    @Override public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      // Empty bounds draw nothing.
      if (bounds.isEmpty()) return;
      RectF shape = new RectF(bounds);
      canvas.drawRoundRect(shape, radius, radius, cloth);
      depth.setAlpha(255);
      // A new gradient is built on each draw so it matches the current bounds. It is darker at
      // both corners and almost clear in the middle.
      depth.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
          new int[]{0x2808140D, 0x05000000, 0x4506120B}, new float[]{0f, .48f, 1f},
          Shader.TileMode.CLAMP));
      canvas.drawRoundRect(shape, radius, radius, depth);
      // The outline is inset 7 units, and its corner radius shrinks by the inset but never below
      // 4px. For example, at density 2 a 22dp radius gives 44 − 14 = 30px.
      float inset = unit * 7f;
      canvas.drawRoundRect(new RectF(bounds.left + inset, bounds.top + inset,
          bounds.right - inset, bounds.bottom - inset), Math.max(4f, radius - inset),
          Math.max(4f, radius - inset), emboss);
    }

    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(ColorFilter colorFilter) { }
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    /**
     * Reports the rounded shape, so ViewOutlineProvider.BACKGROUND gives clothHeroCard a rounded
     * shadow and clip.
     */
    @Override public void getOutline(Outline outline) {
      outline.setRoundRect(getBounds(), radius);
    }
  }

  /** Small cloth notebook: rounded cover, side shade, double notched gold frame and spiral rings on
   *  the right edge. */
  private static final class MiniNotebookDrawable extends Drawable {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final BitmapShader cloth;
    private final float dp;
    MiniNotebookDrawable(Bitmap material, float dp) {
      this.dp = dp;
      // Without artwork the shader is null and draw falls back to a flat GREEN fill.
      cloth = material != null ? new BitmapShader(material, Shader.TileMode.REPEAT,
          Shader.TileMode.REPEAT) : null;
    }
    @Override public void draw(Canvas c) {
      Rect r0 = getBounds();
      RectF r = new RectF(r0.left, r0.top, r0.right, r0.bottom);
      Path shell = new Path();
      shell.addRoundRect(r, 14f * dp, 14f * dp, Path.Direction.CW);
      // Everything is clipped to the rounded shell with 14-unit corners, so the square cloth fill
      // and the rings stay inside it.
      c.save(); c.clipPath(shell);
      p.setStyle(Paint.Style.FILL);
      if (cloth != null) { p.setShader(cloth); c.drawRect(r, p); p.setShader(null); }
      else { p.setColor(GREEN); c.drawRect(r, p); }
      // Horizontal shade: darker at the left, clear by 25%, slightly darker again at the right.
      p.setAlpha(255); p.setShader(new LinearGradient(r.left, 0, r.right, 0,
          new int[]{0x4406140C, 0, 0x33000000}, new float[]{0f, .25f, 1f}, Shader.TileMode.CLAMP));
      c.drawRect(r, p); p.setShader(null);
      p.setStyle(Paint.Style.STROKE); p.setColor(GOLD); p.setAlpha(235);
      p.setStrokeWidth(1.1f * dp);
      // The frame is inset 10 units on three sides and 14 on the right, leaving room for the
      // rings.
      RectF inner = new RectF(r.left + 10f * dp, r.top + 10f * dp, r.right - 14f * dp,
          r.bottom - 10f * dp);
      c.drawPath(notchedRect(inner, 8f * dp), p); p.setStrokeWidth(.7f * dp); p.setAlpha(180);
      RectF inEdge = new RectF(inner); inEdge.inset(3f * dp, 3f * dp);
      c.drawPath(notchedRect(inEdge, 6f * dp), p);
      // Six rings run from 24 units below the top to 24 above the bottom, with gap = (h − 48)/5.
      // For h = 200 units the rings are at 24, 54.4, … and 176.
      p.setStyle(Paint.Style.FILL); p.setAlpha(255); float first = r.top + 24f * dp;
      float gap = (r.height() - 48f * dp) / 5f;
      for (int i = 0; i < 6; i++) { float y = first + i * gap;
        p.setColor(0xFF1A1610); c.drawCircle(r.right - 7.5f * dp, y, 2.5f * dp, p);
        p.setShader(new LinearGradient(r.right - 9f * dp, y - 1.5f * dp, r.right, y + 1.5f * dp,
            new int[]{0xFF888172, 0xFFFBF6EA, 0xFF6B6558},
            new float[]{0f, .45f, 1f}, Shader.TileMode.CLAMP));
        // Each wire starts 8.5 units in and runs 1 unit past the right edge, where the shell clip
        // cuts it.
        c.drawRoundRect(r.right - 8.5f * dp, y - 1.6f * dp, r.right + 1f * dp, y + 1.6f * dp,
            1.5f * dp, 1.5f * dp, p);
        p.setShader(null);
      }
      c.restore();
    }
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }

  /** Frame with a fixed width/height ratio; children added with {@link #addProportional} are placed
   *  at fractional positions, all others fill the frame. */
  static final class AspectArtFrame extends FrameLayout {
    /**
     * Fractional rectangle, as parts of the frame's width and height, for one proportional child.
     */
    private static final class Slot {
      final View view; final float left, top, right, bottom;
      Slot(View view, float left, float top, float right, float bottom) {
        this.view = view; this.left = left; this.top = top; this.right = right; this.bottom = bottom;
      }
    }
    private final float aspect;
    /**
     * Children are matched to slots by reference; a child without a slot fills the frame.
     */
    private final List<Slot> slots = new ArrayList<>();

    AspectArtFrame(Context context, float aspect) {
      // Clipping is off, so proportional children whose fractions fall outside 0–1 can extend past
      // the frame.
      super(context); this.aspect = aspect; setClipChildren(false); setClipToPadding(false);
    }

    /**
     * The child is added with zero-size layout params; onMeasure and onLayout ignore them and size
     * it from the fractions.
     */
    void addProportional(View view, float left, float top, float right, float bottom) {
      slots.add(new Slot(view, left, top, right, bottom));
      addView(view, new LayoutParams(0, 0));
    }

    private Slot slot(View child) {
      // Linear search by reference; returns null when the child has no slot.
      for (Slot slot : slots) if (slot.view == child) return slot;
      return null;
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
      // Width comes from the spec's size and height from the aspect: width 900 with aspect 1.5
      // gives 600.
      int width = MeasureSpec.getSize(widthSpec);
      int height = Math.round(width / aspect);
      // Under AT_MOST, a result that is too tall is cut to the available height and the width is
      // recomputed from it: available 450 gives height 450 and width 675. EXACTLY and UNSPECIFIED
      // height specs are ignored.
      if (MeasureSpec.getMode(heightSpec) == MeasureSpec.AT_MOST) {
        int available = MeasureSpec.getSize(heightSpec);
        if (height > available && available > 0) {
          height = available; width = Math.round(height * aspect);
        }
      }
      for (int i = 0; i < getChildCount(); i++) {
        View child = getChildAt(i); Slot slot = slot(child);
        if (slot != null) {
          // Proportional children get exact sizes as fractions of the final width and height,
          // never negative.
          int childWidth = Math.max(0, Math.round((slot.right - slot.left) * width));
          int childHeight = Math.max(0, Math.round((slot.bottom - slot.top) * height));
          child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
        else child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
      }
      setMeasuredDimension(width, height);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      // Positions use the laid-out size, so the slots scale with whatever size the parent finally
      // assigned.
      int width = right - left, height = bottom - top;
      for (int i = 0; i < getChildCount(); i++) { View child = getChildAt(i); Slot slot = slot(child);
        if (slot != null) child.layout(Math.round(slot.left * width), Math.round(slot.top * height),
            Math.round(slot.right * width), Math.round(slot.bottom * height));
        else child.layout(0, 0, width, height);
      }
    }
  }

  /** Cloth header with a vertical shade and a double notched gold frame. */
  private static final class ClothHeaderDrawable extends Drawable {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final BitmapShader cloth;
    private final float dp;
    ClothHeaderDrawable(Bitmap material, float dp) {
      this.dp = dp;
      cloth = material != null ? new BitmapShader(material, Shader.TileMode.REPEAT,
          Shader.TileMode.REPEAT) : null;
    }
    @Override public void draw(Canvas c) {
      // Paints the cloth and then a top-and-bottom shade. Without artwork it paints flat GREEN
      // with no shade.
      Rect r0 = getBounds(); p.setStyle(Paint.Style.FILL);
      if (cloth != null) { p.setShader(cloth); c.drawRect(r0, p); p.setShader(null);
        p.setShader(new LinearGradient(0, r0.top, 0, r0.bottom, new int[]{0x3308160E, 0,
            0x4406140C}, new float[]{0f, .45f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(r0, p); p.setShader(null);
      } else { p.setColor(GREEN); c.drawRect(r0, p); }

      p.setStyle(Paint.Style.STROKE); p.setColor(GOLD); p.setStrokeWidth(1.2f * dp);
      // The outer frame is inset 14 units at the sides, 12 at the top and 14 at the bottom, with
      // notch 11. The inner frame sits 4 units further in, with notch 9 and alpha 200.
      RectF frame = new RectF(r0.left + 14f * dp, r0.top + 12f * dp, r0.right - 14f * dp,
          r0.bottom - 14f * dp);
      c.drawPath(notchedRect(frame, 11f * dp), p);
      p.setStrokeWidth(.8f * dp); p.setAlpha(200);
      RectF inner = new RectF(frame); inner.inset(4f * dp, 4f * dp);
      c.drawPath(notchedRect(inner, 9f * dp), p);
      // Alpha is reset so the next draw starts fully opaque.
      p.setAlpha(255);
    }
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
  }

  /** Notched plaque with grain (light mode), a double outline and two rivets. */
  private static final class NotchedPlaqueDrawable extends Drawable {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * grain() is called when the drawable is built, so it generates the fallback tile at that
     * moment if the asset was never loaded.
     */
    private final BitmapShader fiber = new BitmapShader(grain(), Shader.TileMode.REPEAT,
        Shader.TileMode.REPEAT);
    private final boolean dark; private final float dp;
    NotchedPlaqueDrawable(boolean dark, float dp) { this.dark = dark; this.dp = dp; }
    @Override public void draw(Canvas c) {
      // The plaque is inset 2 units from the bounds.
      Rect r0 = getBounds(); RectF r = new RectF(r0.left + 2f * dp, r0.top + 2f * dp,
          r0.right - 2f * dp, r0.bottom - 2f * dp);
      Path brass = notchedRect(r, 12f * dp); p.setStyle(Paint.Style.FILL);
      p.setColor(dark ? 0xFF1A221E : 0xFFF5E9D3); c.drawPath(brass, p);
      // Grain overlay only in light mode.
      if (!dark) { p.setShader(fiber); c.drawPath(brass, p); p.setShader(null); }
      p.setStyle(Paint.Style.STROKE); p.setColor(dark ? 0xFF47574E : 0xFF9C9174); p.setStrokeWidth(1.2f * dp); c.drawPath(brass, p);
      RectF inset = new RectF(r); inset.inset(4.5f * dp, 4.5f * dp);
      p.setStrokeWidth(.8f * dp); p.setColor(dark ? 0xFF33423A : 0xFFBFB090); c.drawPath(notchedRect(inset, 9.5f * dp), p);
      // Two rivets sit 11 units inside each side, on the vertical centre.
      p.setStyle(Paint.Style.FILL); float y = r.centerY(), lx = r.left + 11f * dp, rx = r.right - 11f * dp;
      for (float cx : new float[]{lx, rx}) {
        p.setShader(new RadialGradient(cx - 1.2f * dp, y - 1.2f * dp, 4.2f * dp,
            new int[]{0xFFFFF3CC, 0xFFC5994C, 0xFF6B4C1A}, new float[]{0, .55f, 1}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, y, 3.5f * dp, p);
      }
      p.setShader(null);
    }
    @Override public void setAlpha(int alpha) {} @Override public void setColorFilter(ColorFilter cf) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }

  /**
   * Rectangle path whose four corners are replaced by concave notches. Each curve's control point
   * is the inner point n in from both edges, so the outline bends inward. For r = 0,0–100,50 with
   * notch 10, the straight edges run from 10 to 90 across and from 10 to 40 down.
   */
  private static Path notchedRect(RectF r, float notch) {
    Path path = new Path(); float n = notch;
    path.moveTo(r.left + n, r.top); path.lineTo(r.right - n, r.top); path.quadTo(r.right - n, r.top + n, r.right, r.top + n);
    path.lineTo(r.right, r.bottom - n); path.quadTo(r.right - n, r.bottom - n, r.right - n, r.bottom);
    path.lineTo(r.left + n, r.bottom); path.quadTo(r.left + n, r.bottom - n, r.left, r.bottom - n);
    path.lineTo(r.left, r.top + n); path.quadTo(r.left + n, r.top + n, r.left + n, r.top); path.close();
    return path;
  }

  /** Cloth strip with a horizontal shade, a solid gold seam and a dashed stitch line beside it. */
  private static final class StitchedSpineDrawable extends Drawable {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final BitmapShader cloth;
    private final float dp;
    StitchedSpineDrawable(Bitmap material, float dp) { this.dp = dp; cloth = material != null
        ? new BitmapShader(material, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT) : null; }
    @Override public void draw(Canvas c) {
      // Without artwork the strip is filled with flat GREEN.
      Rect r = getBounds(); p.setStyle(Paint.Style.FILL);
      if (cloth != null) { p.setShader(cloth); c.drawRect(r, p); p.setShader(null); }
      else { p.setColor(GREEN); c.drawRect(r, p); }
      // Horizontal shade: darker at the left edge, clear at 25%, slightly darker at the right.
      p.setShader(new LinearGradient(r.left, 0, r.right, 0, new int[]{0x44000000, 0,
          0x22000000}, new float[]{0f, .25f, 1f}, Shader.TileMode.CLAMP));
      c.drawRect(r, p); p.setShader(null);
      p.setStyle(Paint.Style.STROKE); p.setColor(GOLD); p.setStrokeWidth(1.1f * dp);
      // The gold seam sits 5.5 units from the left. The dashed stitch runs 3 units further in, 3.5
      // units on and 2.5 off.
      float x = r.left + 5.5f * dp; c.drawLine(x, r.top, x, r.bottom, p);
      p.setStrokeWidth(.8f * dp); p.setPathEffect(new DashPathEffect(
          new float[]{3.5f * dp, 2.5f * dp}, 0));
      // The path effect is cleared so later draws with this Paint come out solid.
      c.drawLine(x + 3f * dp, r.top, x + 3f * dp, r.bottom, p); p.setPathEffect(null);
    }
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
  }

  /** Paper stock: flat colour with a grain overlay, hatch marks on large PAPER surfaces, optional
   *  horizontal rules and an optional double gold frame. */
  private static final class Stock extends Drawable {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The grain shader is built from grain() when the drawable is created; the static field gets
     * the generated tile at that point if it is still empty.
     */
    private final BitmapShader fiber = new BitmapShader(grain(), Shader.TileMode.REPEAT,
        Shader.TileMode.REPEAT);
    private final int color; private final boolean ruled, frame;
    /**
     * ruled adds horizontal lines, and frame adds the double gold outline.
     */
    Stock(int color, boolean ruled, boolean frame) { this.color = color; this.ruled = ruled; this.frame = frame; }
    @Override public void draw(Canvas c) {
      Rect r = getBounds();
      p.setStyle(Paint.Style.FILL); p.setColor(color); c.drawRect(r, p);
      // Grain is drawn at alpha 54 over PAPER and 180 over any other colour. The test is an exact
      // match, so only PAPER itself gets the light grain.
      p.setShader(fiber); p.setAlpha(color == PAPER ? 54 : 180); c.drawRect(r, p);
      p.setShader(null); p.setAlpha(255);
      // Diagonal hatch marks near the corners of large paper backgrounds.
      if (color == PAPER && r.width() > 300 && r.height() > 300) {
        // Hatch marks use raw pixel offsets, not dp, and need bounds over 300px in both
        // directions. They repeat from the corners at 19px spacing for the ten dark strokes and
        // 22px for the six gold ones.
        p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeWidth(2.4f);
        p.setColor(0x38192A4C);
        for (int i = 0; i < 10; i++) {
          float o = i * 19f + 18f;
          c.drawLine(r.left + o, r.top + 28f, r.left + o - 38f, r.top + 112f, p);
          c.drawLine(r.right - o, r.top + 140f, r.right - o + 34f, r.top + 216f, p);
          c.drawLine(r.right - o, r.bottom - 260f, r.right - o + 32f, r.bottom - 188f, p);
        }
        p.setColor(0x52F3B84A); p.setStrokeWidth(3.1f);
        for (int i = 0; i < 6; i++) {
          float border = i * 22f + 42f;
          c.drawLine(r.left + border, r.bottom - 260f, r.left + border - 32f, r.bottom - 202f, p);
          c.drawLine(r.right - border, r.top + 48f, r.right - border + 24f, r.top + 88f, p);
        }
      }
      if (ruled) { p.setColor(0x2AA08254); p.setStrokeWidth(1.2f);
        // Rule spacing is a thirteenth of the width but at least 48px: 1080px wide gives 83px and
        // 480px gives 48px. The first rule sits one step below the top.
        int step = Math.max(48, Math.round(r.width() / 13f));
        for (int y = r.top + step; y < r.bottom; y += step) c.drawLine(r.left, y, r.right, y, p);
      }
      // The frame is drawn only when both sides exceed 36px, at 7px and 11px insets with 7px
      // corners.
      if (frame && r.width() > 36 && r.height() > 36) {
        p.setStyle(Paint.Style.STROKE); p.setColor(GOLD);
        for (int inset : new int[]{7, 11}) {
          RectF rule = new RectF(r); rule.inset(inset, inset); c.drawRoundRect(rule, 7f, 7f, p);
        }
      }
    }
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
  }

  /** Small illustration for a source type: audio (WAVE), photo (IMAGE), slides (SLIDES) or document. */
  private static final class SourceArt extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final JazveIcon.Kind kind; private final boolean dark;
    SourceArt(Context context, JazveIcon.Kind kind, boolean dark) {
      super(context); this.kind = kind; this.dark = dark;
      // Hidden from accessibility; the row's title text is what gets announced.
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    @Override protected void onDraw(Canvas c) {
      // Everything is drawn in a fixed 110×66 design space scaled to the view, each axis on its
      // own, so the 106×64dp slot in sourceRow is filled edge to edge.
      c.save(); c.scale(getWidth()/110f, getHeight()/66f);
      // Accent for the marks: GREEN in light mode, a cream tone in dark mode.
      int red = dark ? 0xFFF4E4C7 : GREEN;
      if (kind == JazveIcon.Kind.WAVE) { // card with waveform bars
        p.setStyle(Paint.Style.FILL); p.setColor(dark ? 0xFF28342D : 0xFFE5D4B6);
        c.drawRoundRect(16,6,94,62,10,10,p); p.setColor(dark ? 0xFF1F2B24 : 0xFFF8ECD6);
        c.drawRoundRect(16,4,94,60,10,10,p); p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.2f); p.setColor(dark ? 0xFF3E4E45 : 0xFFCDB997);
        c.drawRoundRect(16,4,94,60,10,10,p); p.setColor(red); p.setStrokeWidth(2.2f);
        p.setStrokeCap(Paint.Cap.ROUND);
        // Twelve bars 5 units apart from x = 27, centred on y = 32 with the listed half-heights.
        int[] bars = {3,6,11,6,15,21,13,8,17,11,6,3};
        for (int i = 0; i < bars.length; i++) { float x = 27 + i * 5f; c.drawLine(x, 32 - bars[i], x, 32 + bars[i], p); }
      } else if (kind == JazveIcon.Kind.IMAGE) { // photographed board with a plotted curve and formula
        p.setStyle(Paint.Style.FILL); p.setColor(0x35000000);
        c.drawRoundRect(4,7,108,63,5,5,p); p.setColor(0xFF3A423E); c.drawRoundRect(3,4,107,60,5,5,p);
        // The photo branch uses the same fixed colours in both themes.
        p.setColor(0xFFF3F3EE); c.drawRect(8,8,102,55,p); p.setColor(0xFF264C8C);
        c.drawRoundRect(15,55,27,58.5f,1,1,p); p.setColor(0xFF8C3022); c.drawRoundRect(82,55,92,58.5f,1,1,p);
        p.setStyle(Paint.Style.STROKE); p.setColor(0xFF2F4D78); p.setStrokeWidth(1.3f);
        c.drawLine(32,50,86,50,p); c.drawLine(34,51,34,23,p);
        Path path = new Path(); path.moveTo(41,27);
        path.quadTo(60,69,79,27); p.setStrokeWidth(1.6f); c.drawPath(path,p);
        p.setStyle(Paint.Style.FILL); p.setColor(0xFF223C66);
        p.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
        p.setTextSize(10.5f); c.drawText("V(x) = ½kx²",38,20,p);
      } else if (kind == JazveIcon.Kind.SLIDES) { // slide with a corner wedge, chart and bullet list
        p.setStyle(Paint.Style.FILL); p.setColor(0x30000000); c.drawRoundRect(5,7,107,63,6,6,p);
        p.setColor(0xFFFCF7EC); c.drawRoundRect(4,4,106,60,6,6,p);
        c.save(); Path clip = new Path(); clip.addRoundRect(new RectF(4,4,106,60),6,6,Path.Direction.CW);
        c.clipPath(clip); Path wedge = new Path(); wedge.moveTo(4,4); wedge.lineTo(66,4); wedge.quadTo(38,12,4,24); wedge.close();
        p.setColor(GREEN); c.drawPath(wedge,p); c.restore();
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1f); p.setColor(0xFFCDBEA2);
        c.drawRoundRect(4,4,106,60,6,6,p); p.setColor(0xFF3E453D); p.setStrokeWidth(1.1f);
        c.drawLine(17,51,52,51,p); c.drawLine(19,52,19,24,p);
        Path curve = new Path(); curve.moveTo(23,27); curve.quadTo(35,67,47,27); c.drawPath(curve,p);
        p.setColor(RED); c.drawLine(26,34,44,34,p); c.drawLine(29,41,41,41,p); c.drawLine(32,47,38,47,p);
        p.setStyle(Paint.Style.FILL); p.setColor(GREEN); c.drawRoundRect(64,13,97,17,2,2,p);
        p.setColor(0xFF5D574B);
        // Three bullet dots at x = 95, 9 units apart; each row's bar starts 3 units further in
        // than the one above.
        for (int i = 0; i < 3; i++) { float y = 28f + i * 9f; c.drawCircle(95,y,1.8f,p);
          c.drawRoundRect(66 + i * 3, y - 1.3f, 90, y + 1.3f, 1, 1, p); }
      } else { // document page with a folded corner, a hand-drawn mark and text lines
        p.setStyle(Paint.Style.FILL); p.setColor(0x2E000000); c.drawRoundRect(16,7,96,62,5,5,p);
        Path page = new Path(); page.moveTo(15,5); page.lineTo(82,5); page.lineTo(95,17);
        page.lineTo(95,59); page.lineTo(15,59); page.close();
        p.setColor(0xFFFDF7EC); c.drawPath(page,p); Path fold = new Path();
        fold.moveTo(82,5); fold.lineTo(82,17); fold.lineTo(95,17); fold.close();
        p.setColor(0xFFE3D3B7); c.drawPath(fold,p); p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1f); p.setColor(0xFFCBB898); c.drawPath(page,p); p.setColor(RED);
        p.setStrokeWidth(2.2f); p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND); Path artPath = new Path();
        artPath.moveTo(35,16); artPath.cubicTo(39,25,31,38,25,42); artPath.cubicTo(28,35,41,33,47,36); artPath.cubicTo(42,31,34,24,35,16); c.drawPath(artPath,p);
        p.setStyle(Paint.Style.FILL); p.setColor(0xFF9E9482);
        // Six text bars 6.5 units apart; the first four start at x = 54 beside the mark, and the
        // last two start at 25 beneath it.
        for (int i = 0; i < 6; i++) c.drawRoundRect(i < 4 ? 54 : 25, 18f + i*6.5f, 86, 20.4f + i*6.5f,1,1,p);
      }
      c.restore();
    }
  }

  /** Grain bitmap: the bundled asset when loaded, otherwise a seeded 128×128 noise tile. */
  private static Bitmap grain() {
    // The tile is generated only when nothing has been loaded. It is stored in the static field,
    // so it is built at most once per process.
    if (grain == null) {
      // The fixed seed makes the noise identical on every run.
      int[] px = new int[128 * 128]; Random random = new Random(85);
      // Each pixel gets alpha 0–10 out of 255 and one of two RGB values, which gives a very faint
      // speckle.
      for (int i = 0; i < px.length; i++) px[i] = (random.nextInt(11) << 24)
          | (random.nextBoolean() ? 0x0077582D : 0x00FFFFFF);
      grain = Bitmap.createBitmap(px, 128, 128, Bitmap.Config.ARGB_8888);
    }
    return grain;
  }

  /** Loads assets/spiral/{key} as WebP, PNG or JPEG (first that decodes) and caches it; null if none. */
  Bitmap artwork(String key) {
    // The cache is keyed by the bare name, so later calls get whichever extension decoded first.
    Bitmap cached = ARTWORK.get(key);
    if (cached != null) return cached;
    // Extensions are tried in order: .webp, .png, .jpg. A missing file throws IOException and the
    // loop moves on; a file that decodes to null also moves on.
    for (String ext : new String[]{".webp", ".png", ".jpg"})
      try (InputStream s = ui.context.getAssets().open("spiral/" + key + ext)) {
        Bitmap bitmap = BitmapFactory.decodeStream(s);
        if (bitmap != null) { ARTWORK.put(key, bitmap); return bitmap; }
      } catch (IOException ignored) {}
    // A miss is not cached, so a later call for the same key tries all three files again.
    return null;
  }

  /**
   * Static LRU cache shared by every instance. LruCache counts each entry as size 1 by default, so
   * it keeps the eight most recently used bitmaps.
   */
  private static final LruCache<String, Bitmap> ARTWORK = new LruCache<>(8);
}
