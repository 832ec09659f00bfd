/*
 * Builds a 1080×1920 portrait story image that sums up a lesson, and hands it to the system share
 * sheet. extractHighlights pulls up to four short lines from the lesson JSON. renderPng paints a
 * gradient background, a brand header, and a white card holding a topic pill, the title, up to
 * three of those lines and an optional device line, then writes the bitmap as PNG to a file
 * obtained from LessonShare. shareFile sends such a file as an image/png stream, so callers chain
 * the three static calls in that order.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class JazveStoryCardExporter {
    /**
     * Every coordinate in renderPng and drawBrandHeader is an absolute pixel position in this W×H
     * canvas.
     */
    private static final int W = 1080;
    private static final int H = 1920;

    private JazveStoryCardExporter() {
    }

    static List<String> extractHighlights(JSONObject lesson) {
        List<String> out = new ArrayList<>();
        if (lesson == null) return out;
        JSONObject story = lesson.optJSONObject("snapshot");
        // A nested "snapshot" object, when present, is read instead of the lesson itself.
        JSONObject root = story != null ? story : lesson;
        JSONObject notes = root.optJSONObject("notes");
        if (notes == null) return out;
        JSONArray sections = notes.optJSONArray("sections");
        if (sections == null) return out;
        // Each section adds at most one line, and the total stops at four.
        for (int i = 0; i < sections.length() && out.size() < 4; i++) {
            JSONObject s = sections.optJSONObject(i);
            if (s == null) continue;
            String summary = s.optString("summary", "").trim();
            if (!summary.isEmpty()) {
                out.add(trimBullet(summary));
                continue;
            }
            JSONArray ns = s.optJSONArray("notes");
            if (ns == null) continue;
            for (int j = 0; j < ns.length() && out.size() < 4; j++) {
                JSONObject n = ns.optJSONObject(j);
                if (n == null) continue;
                String kind = n.optString("kind", "");
                String text = n.optString("text", "").trim();
                if (text.isEmpty()) continue;
                // Because j == 0 qualifies any kind, a non-empty first note is always taken. Later
                // notes count only as "exam" or "definition". Example: notes [idea "A", exam "B"]
                // give "A"; if "A" were empty, "B" would be taken.
                if ("exam".equals(kind) || "definition".equals(kind) || j == 0) {
                    out.add(trimBullet(text));
                    break;
                }
            }
        }
        return out;
    }

    private static String trimBullet(String text) {
        return LessonText.cleanSentence(text, 230);
    }

    /**
     * Fonts are loaded from assets on every call, and the bitmap is recycled before returning, so
     * only the written file outlives the call.
     */
    static File renderPng(Context c, JazveTheme t, String title, String topic,
                          String deviceId, List<String> highlights) throws Exception {
        Typeface iranSans = Typeface.createFromAsset(c.getAssets(), "Vazirmatn-Regular.ttf");
        Typeface iranSansBold = Typeface.createFromAsset(c.getAssets(), "Vazirmatn-Bold.ttf");
        Typeface nastaliq = Typeface.createFromAsset(c.getAssets(), "handwriting/IranNastaliq.ttf");
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Both gradient stops and the tint circles derive from the accent, so the background
        // follows the theme.
        int seed = t != null ? t.accent : 0xFF007D79;
        int bgA = JazveTheme.mix(seed, 0xFF081414, 0.72);
        int bgB = JazveTheme.mix(seed, 0xFF0E2326, 0.45);
        p.setShader(new LinearGradient(0, 0, W, H, bgA, bgB, Shader.TileMode.CLAMP));
        cv.drawRect(0, 0, W, H, p); p.setShader(null);
        // Keeps the accent's RGB and replaces its alpha with 0x35, about 21% opacity, so the two
        // circles are faint tints.
        p.setColor((seed & 0x00FFFFFF) | 0x35000000);
        cv.drawCircle(950.4f, 268.8f, 260, p);
        cv.drawCircle(129.59999f, 1651.2001f, 290, p);

        drawBrandHeader(cv, nastaliq, seed);

        // The card spans 932×1310 px. A translucent copy shifted 14 px down is drawn first as a
        // shadow, then the white fill, then a 3 px outline.
        RectF card = new RectF(74, 340, 1006, 1650);
        p.setColor(0x28000000);
        cv.drawRoundRect(new RectF(card.left, card.top + 14, card.right, card.bottom + 14), 54, 54, p);
        p.setColor(0xFFFFFFFF);
        cv.drawRoundRect(card, 54, 54, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3);
        p.setColor(0xFFE0E6EB);
        cv.drawRoundRect(card, 54, 54, p);
        // Restored to FILL so every later drawRoundRect fills instead of outlining.
        p.setStyle(Paint.Style.FILL);

        // 64 px inner padding on each side gives contentLeft 138 and contentW 804.
        float contentLeft = card.left + 64;
        float contentW = card.width() - 128;
        float y = card.top + 68;
        String pill = topic == null || topic.trim().isEmpty()
                ? "جزوه آموزشی" : topic.trim();
        pill = LessonText.display(pill);
        TextPaint pillPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        pillPaint.setTypeface(iranSansBold);
        pillPaint.setTextSize(32);
        pillPaint.setColor(seed);
        float pillW = Math.min(contentW, pillPaint.measureText(pill) + 64);
        // Anchored to the right padding edge (x 942), so the pill grows leftward to suit
        // right-to-left text. A 34 px radius on a 68 px height makes a full capsule.
        RectF pillBox = new RectF(card.right - 64 - pillW, y, card.right - 64, y + 68);
        p.setColor(JazveTheme.mix(0xFFFFFFFF, seed, 0.12));
        cv.drawRoundRect(pillBox, 34, 34, p);
        Paint.FontMetrics fmPill = pillPaint.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent plus descent centres the glyph box on
        // the pill's middle.
        float pillBaseline = pillBox.centerY() - (fmPill.ascent + fmPill.descent) / 2f;
        cv.drawText(pill, pillBox.centerX() - pillPaint.measureText(pill) / 2f,
                pillBaseline, pillPaint);

        // The pill spans y 408 to 476, so moving to 516 leaves a 40 px gap before the title.
        y += 108;
        String safeTitle = title == null || title.trim().isEmpty()
                ? "خلاصه جزوه کلاس" : title.trim();
        safeTitle = LessonText.display(safeTitle);
        TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setTypeface(iranSansBold);
        titlePaint.setTextSize(54);
        titlePaint.setColor(0xFF111417);
        StaticLayout titleLayout = buildRtlLayout(safeTitle, titlePaint, (int) contentW, 3);
        // StaticLayout draws at the origin, so the canvas is translated to the content corner and
        // restored afterwards.
        cv.save();
        cv.translate(contentLeft, y);
        titleLayout.draw(cv);
        cv.restore();
        y += titleLayout.getHeight() + 36;

        p.setColor(0xFFE4E9EE);
        cv.drawRect(contentLeft, y, card.right - 64, y + 3, p);
        y += 44;

        TextPaint hp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        hp.setTypeface(iranSans);
        hp.setTextSize(36);
        hp.setColor(0xFF222A30);

        List<String> items = highlights == null || highlights.isEmpty()
                ? Collections.singletonList("خلاصه منظم، ساختاریافته و آماده مرور شب امتحان با جزوه شو")
                : highlights;
        // At most three rows are drawn even though extractHighlights may return four.
        int maxItems = Math.min(3, items.size());
        for (int i = 0; i < maxItems; i++) {
            // 76 px narrower than the content to leave room for the accent bar on the row's right
            // edge.
            StaticLayout sl = buildRtlLayout(items.get(i), hp, (int) (contentW - 76), 4);
            // Rows are at least 96 px high; otherwise text height plus 22 px above and below.
            float requiredH = Math.max(96f, sl.getHeight() + 44f);
            // Stops at y 1510 (card bottom minus 140) to keep space for the device line; remaining
            // items are dropped rather than squeezed.
            if (y + requiredH > card.bottom - 140) break;
            RectF row = new RectF(contentLeft, y, card.right - 64, y + requiredH);
            p.setColor(0xFFF4F7F9);
            cv.drawRoundRect(row, 26, 26, p);
            p.setColor(seed);
            cv.drawRoundRect(new RectF(row.right - 14, row.top + 18, row.right - 6,
                    row.bottom - 18), 4, 4, p);
            cv.save();
            // Centres the text block vertically inside its row, 26 px in from the left.
            cv.translate(row.left + 26, row.top + (requiredH - sl.getHeight()) / 2f);
            sl.draw(cv);
            cv.restore();
            y += requiredH + 24;
        }

        if (deviceId != null && !deviceId.trim().isEmpty()) {
            TextPaint dp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            dp.setTypeface(iranSansBold);
            dp.setTextSize(32);
            dp.setColor(0xFF56606A);
            String deviceText = LessonText.display("تدوین: " + deviceId.trim());
            float tw = dp.measureText(deviceText);
            // Right-aligned to x 942 with the baseline at y 1598, inside the reserved strip at the
            // card's bottom.
            cv.drawText(deviceText, card.right - 64 - tw, card.bottom - 52, dp);
        }

        TextPaint footer = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        footer.setTypeface(iranSansBold);
        footer.setTextSize(32);
        footer.setColor(0xE8FFFFFF);
        String footText = LessonText.display("ساخته شده با اپلیکیشن جزوه شو · موجود در کافه بازار");
        float fw = footer.measureText(footText);
        // Centred horizontally below the card, whose bottom is at y 1650, in white with 0xE8
        // alpha.
        cv.drawText(footText, (W - fw) / 2f, 1780, footer);

        File out = LessonShare.createSharedFile(c, "jozvesho-story.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 96 has no effect. A false return becomes an
            // IOException, and the finally block frees the bitmap whether encoding succeeds or
            // throws.
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 96, fos)) throw new IOException("Story card encode failed");
        } finally { bmp.recycle(); }
        return out;
    }

    private static void drawBrandHeader(Canvas cv, Typeface brand, int seed) {
        Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        tp.setTypeface(brand);
        tp.setTextSize(124f);
        tp.setStrokeJoin(Paint.Join.ROUND);
        tp.setStrokeCap(Paint.Cap.ROUND);
        String brandText = "\u062c\u0632\u0648\u0647 \u0634\u0648";
        Rect bounds = new Rect();
        tp.getTextBounds(brandText, 0, brandText.length(), bounds);
        float textW = tp.measureText(brandText);
        // Centres the brand text horizontally, with the baseline fixed at y 225.
        float x = (W - textW) / 2f;
        float baseline = 225f;

        Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
        halo.setColor((JazveTheme.mix(seed, 0xFF7DF5E5, 0.58) & 0x00FFFFFF) | 0xA8000000);
        float padX = 28f;
        float left = x - padX;
        // The halo spans the measured text width plus 28 px on each side.
        float right = textW + x + padX;
        float bw = right - left;
        // Marker-like stroke drawn behind the lower part of the brand text.
        Path blobPath = new Path();
        blobPath.moveTo(left + 6, 251);
        // Control points are fractions of bw, so the blob stretches with the text width while its
        // height stays fixed between about y 229 and y 279.
        blobPath.cubicTo(left + 0.3f * bw, 241, left + 0.7f * bw, 229, right - 4, 231);
        blobPath.cubicTo(right + 14, 233, right + 12, 259, right - 8, 261);
        blobPath.cubicTo(left + bw * 0.65f, 263, left + 0.3f * bw, 271, left + 10, 277);
        blobPath.cubicTo(left - 12, 279, left - 14, 253, left + 6, 251);
        blobPath.close();
        // Drawn before the text so the white letters sit on top of the halo.
        cv.drawPath(blobPath, halo);

        tp.setColor(0xFFFFFFFF);
        // FILL_AND_STROKE with a 2.6 px stroke thickens the glyphs, and the round joins and caps
        // set above soften the stroke's corners.
        tp.setStyle(Paint.Style.FILL_AND_STROKE);
        tp.setStrokeWidth(2.6f);
        cv.drawText(brandText, x, baseline, tp);
    }

    private static StaticLayout buildRtlLayout(String text, TextPaint paint, int width, int maxLines) {
        // The width is clamped to at least 40 px so a narrow caller width still builds a layout.
        // ALIGN_NORMAL with RTL direction starts lines at the right edge. Text past maxLines is
        // cut with an ending ellipsis.
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(40, width))
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setTextDirection(TextDirectionHeuristics.RTL)
                .setLineSpacing(10, 1.1f)
                .setMaxLines(maxLines)
                .setEllipsize(TextUtils.TruncateAt.END)
                .build();
    }

    static void shareFile(Context c, File f, String lessonTitle) {
        Uri uri = LessonShare.uri(c, f, "image/png");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_TEXT, LessonText.display(lessonTitle == null ? "جزوه شو" : lessonTitle + " · ساخته شده با جزوه شو"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        c.startActivity(Intent.createChooser(send, "اشتراک گذاری کارت استوری"));
    }
}
