/*
 * The drawing board of the visual page editor (VisualEditorHost). It keeps an ordered list of
 * items (pen and highlighter strokes, lines, arrows, rectangles, circles, formula boxes, callout
 * notes, tags, bar charts, science stamps and the nanoparticle sample), draws them over a paper
 * pattern and edits them by touch with the current tool. Positions are stored normalised to the
 * page (0..1 of the view's width and height), widths in dp, so a saved sketch redraws at any
 * size. Every change is undoable: a snapshot of the item list is pushed before it. The JSON node
 * of an item is the section "sketches" format: {"u":true,"k":kind,"c":argb,"w":dp,"x1".."y2":
 * box,"t":text,"s":stamp id,"p":[x,y,...] stroke points,"r":rotation,"l":locked,"e":erases}.
 * Two-finger gestures zoom and pan the view; the item list is not affected by them.
 */
package ir.jalderex.cornellnotes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/**
 * Touch handlers turn screen points into page fractions through toPage, grow livePoints while a
 * finger is down and commit an Item on release. The edit methods generally take a snapshot with
 * pushHistory before changing items and call mutated afterwards, so the listener hears of each
 * edit once the list is consistent. Drawing goes through static methods that take the item list
 * and page size, so onDraw passes in all the state they use.
 */
final class SketchEditorCanvas extends View {

    /** Editing tools; the same names are the kinds of the items they create. */
    enum Tool { SELECT, PEN, HIGHLIGHTER, LINE, ARROW, RECT, CIRCLE, ERASER, FORMULA, NOTE, TAG, CHART, STAMP, NANO }

    /** Paper patterns in the order of the editor's chips: dotted, lined, squared, plain white. */
    enum PaperStyle { DOTTED, LINED, GRID, PLAIN }

    /**
     * Callbacks to the host editor. Every call site checks for a null listener, so the view also
     * works without one. onSelectionChanged receives null when nothing is selected,
     * onHistoryChanged reports whether the undo and redo stacks are non-empty, and
     * onToolAutoChanged fires when the view switches itself to SELECT after an insert or a
     * finished shape.
     */
    interface Listener {
        void onSelectionChanged(Item item);
        void onHistoryChanged(boolean canUndo, boolean canRedo);
        void onEditRequested(Item item);
        void onViewportChanged(float scale, RectF visibleRect);
        void onToolAutoChanged(Tool resolved);
        void onQuickFeedback(String message);
        void onCanvasInteracted();
        void onItemsMutated();
    }

    /** One object on the board. Strokes use points; every other kind uses the box x1..y2. */
    static final class Item {
        /**
         * The kind picks the branch in drawItem and the layer toggle that can hide the item:
         * FORMULA, then NOTE and TAG together, then everything else.
         */
        Tool kind;
        /**
         * ARGB colour used for strokes, outlines, text and chart bars alike.
         */
        int color;
        /**
         * Width in dp; drawItem multiplies it by density and never draws below 1 px.
         */
        float width = 2f;
        /**
         * A locked item ignores colour, width, rotation, dragging and both erasers, but it can
         * still be selected, deleted, reordered, have its text replaced and have its erases
         * cleared.
         */
        boolean locked;
        String text = "";
        String stampId = "";
        /**
         * Box corners as page fractions. For LINE and ARROW the order matters because x1,y1 is the
         * tail and x2,y2 the tip; box kinds are drawn from the min/max corners.
         */
        float x1, y1, x2, y2;
        /**
         * When non-null the item behaves as a stroke: bounds, offset and toJson use these x,y
         * page-fraction pairs instead of the box.
         */
        float[] points;
        /**
         * Degrees kept in 0..359 by rotateSelectedBy; drawItem applies it only to box kinds.
         */
        int rotation;
        /**
         * Each entry is one partial-eraser stroke: index 0 holds its width in dp, followed by x,y
         * pairs of page fractions. drawItems clears these paths from the item's own layer.
         */
        final List<float[]> erases = new ArrayList<>();

        /**
         * Rotation pivots on the box centre, so only box kinds qualify. Strokes, lines and arrows
         * return false, and for them rotateSelectedBy refuses to act and drawItem does not rotate.
         */
        boolean isBoxRotatable() {
            return points == null && kind != Tool.LINE && kind != Tool.ARROW;
        }

        boolean hasLocalErases() {
            return !erases.isEmpty();
        }

        /**
         * Bounds in page fractions; a stroke gives the union of its points, and a single-point
         * stroke gives a zero-size rectangle. Rotation is not applied, so hit tests and the
         * selection frame use the unrotated box.
         */
        RectF bounds() {
            if (points != null && points.length >= 2) {
                RectF r = new RectF(points[0], points[1], points[0], points[1]);
                for (int i = 2; i + 1 < points.length; i += 2) r.union(points[i], points[i + 1]);
                return r;
            }
            return new RectF(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
        }

        /**
         * The same page-fraction delta is added to every coordinate, the box included even for
         * strokes. Erase strokes move too, so the erased gaps stay on the same part of the item;
         * their index 0 is the width, hence the loop starts at 1.
         */
        void offset(float dx, float dy) {
            x1 += dx; x2 += dx; y1 += dy; y2 += dy;
            if (points != null) for (int i = 0; i + 1 < points.length; i += 2) { points[i] += dx; points[i + 1] += dy; }
            for (float[] e : erases) for (int i = 1; i + 1 < e.length; i += 2) { e[i] += dx; e[i + 1] += dy; }
        }

        /**
         * Writes the "sketches" node with coordinates and width rounded to four decimals. A stroke
         * writes "p" and no box. Optional keys are written only when they differ from the defaults
         * fromJson assumes, so reading back restores the same values.
         */
        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject().put("u", true).put("k", kind.name()).put("c", color)
                    .put("w", round(width));
            if (points != null) {
                o.put("p", floats(points, 0));
            } else {
                o.put("x1", round(x1)).put("y1", round(y1)).put("x2", round(x2)).put("y2", round(y2));
            }
            if (!text.isEmpty()) o.put("t", text);
            if (!stampId.isEmpty()) o.put("s", stampId);
            if (rotation != 0) o.put("r", rotation);
            if (locked) o.put("l", true);
            if (!erases.isEmpty()) {
                JSONArray e = new JSONArray();
                for (float[] stroke : erases) e.put(floats(stroke, 0));
                o.put("e", e);
            }
            return o;
        }

        /** Null for a node whose kind is not a tool name or that has no geometry. */
        static Item fromJson(JSONObject o) {
            if (o == null) return null;
            Item it = new Item();
            try {
                // valueOf throws for an unknown name, which becomes a null result; SELECT and
                // ERASER are refused next because they are tools, never item kinds.
                it.kind = Tool.valueOf(o.optString("k", ""));
            } catch (IllegalArgumentException e) {
                return null;
            }
            if (it.kind == Tool.SELECT || it.kind == Tool.ERASER) return null;
            // A missing colour falls back to the same dark blue as the view's default brush.
            it.color = o.optInt("c", 0xFF192A4C);
            it.width = (float) o.optDouble("w", 2.0);
            JSONArray p = o.optJSONArray("p");
            if (p != null) {
                if (p.length() < 2) return null;
                // An odd count is cut to whole pairs: five values give four, that is two points.
                it.points = new float[p.length() & ~1];
                for (int i = 0; i < it.points.length; i++) it.points[i] = (float) p.optDouble(i, 0);
            } else {
                // A box node needs x1; the other corners default to 0 when they are absent.
                if (!o.has("x1")) return null;
                it.x1 = (float) o.optDouble("x1", 0);
                it.y1 = (float) o.optDouble("y1", 0);
                it.x2 = (float) o.optDouble("x2", 0);
                it.y2 = (float) o.optDouble("y2", 0);
            }
            it.text = o.optString("t", "");
            it.stampId = o.optString("s", "");
            it.rotation = o.optInt("r", 0);
            it.locked = o.optBoolean("l", false);
            JSONArray e = o.optJSONArray("e");
            for (int i = 0; e != null && i < e.length(); i++) {
                JSONArray s = e.optJSONArray(i);
                // An erase array needs at least the width and one x,y pair; shorter ones are
                // dropped.
                if (s == null || s.length() < 3) continue;
                float[] stroke = new float[s.length()];
                for (int j = 0; j < stroke.length; j++) stroke[j] = (float) s.optDouble(j, 0);
                it.erases.add(stroke);
            }
            return it;
        }

        /**
         * Deep copy by a JSON round trip, so points and erase arrays are not shared with the
         * source. The copy carries the four-decimal rounding of toJson.
         */
        Item copy() {
            try {
                return fromJson(toJson());
            } catch (JSONException e) {
                return null;
            }
        }
    }

    /** A small swatch showing the brush: a dot of the stroke size in its colour, or a ring for the eraser. */
    static final class BrushPreview extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int color = 0xFF192A4C;
        private float sizeDp = 3.6f;
        private boolean eraser;

        BrushPreview(Activity activity) {
            super(activity);
        }

        void update(int color, float sizeDp, boolean eraser) {
            this.color = color;
            this.sizeDp = sizeDp;
            this.eraser = eraser;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float density = getResources().getDisplayMetrics().density;
            // The radius is half the brush in px plus 1, capped so the circle fits the view with a
            // 2 px margin. For example, 3.6 dp at density 2 gives 3.6·2/2 + 1 = 4.6 px.
            float r = Math.min(Math.min(getWidth(), getHeight()) / 2f - 2f, sizeDp * density / 2f + 1f);
            paint.setColor(eraser ? 0xFF8A8F98 : color);
            paint.setStyle(eraser ? Paint.Style.STROKE : Paint.Style.FILL);
            paint.setStrokeWidth(1.5f * density);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.max(1f, r), paint);
        }
    }

    /**
     * Pixels per dp, read once in the constructor and used for every dp-to-pixel conversion here.
     */
    private final float density;
    /**
     * Drawing order: index 0 is painted first and the last item lands on top. hitTest searches
     * from the end for the same reason.
     */
    private final List<Item> items = new ArrayList<>();
    /**
     * Both stacks hold whole-board JSON strings from toJsonString; pushHistory caps undo at 60
     * entries.
     */
    private final Deque<String> undoStack = new ArrayDeque<>();
    private final Deque<String> redoStack = new ArrayDeque<>();
    private Listener listener;
    private boolean dark;
    private Tool tool = Tool.PEN;
    private int color = 0xFF192A4C;
    private float strokeDp = 3.6f;
    private boolean autoShape = true;
    private boolean keepToolAfterDraw;
    private boolean partialEraser = true;
    private PaperStyle paperStyle = PaperStyle.DOTTED;
    private boolean showFormulas = true, showShapes = true, showNotes = true;
    /**
     * Index into items, or -1 for none. getSelected also guards against an index past the end.
     */
    private int selected = -1;
    // Viewport: page coordinates (pixels of the unzoomed view) to screen.
    private final Matrix viewMatrix = new Matrix();
    /**
     * Current scale factor of viewMatrix, kept between 1 and 4 by pinch.
     */
    private float zoom = 1f;
    // Gesture state.
    private final List<Float> livePoints = new ArrayList<>();
    /**
     * Page-fraction positions of the down point and of the previous point of a single-finger
     * gesture.
     */
    private float downX, downY, lastX, lastY;
    /**
     * Event time of the last move larger than a quarter of the slop; onUp uses it to measure how
     * long the finger stayed still at the end.
     */
    private long lastMoveTime;
    /**
     * gestureMoved means the finger left the slop around the down point. gestureHistoryPushed
     * means this drag or whole-item erase has already taken its one snapshot. multiTouch means a
     * second finger turned the gesture into a pinch.
     */
    private boolean gestureMoved, gestureHistoryPushed, multiTouch;
    /**
     * Previous finger spacing and midpoint in screen pixels, the reference for the next pinch
     * step.
     */
    private float pinchDist, pinchMidX, pinchMidY;
    /**
     * Set on down when the finger lands on the item that was already selected; onUp needs it to
     * open that item's editor.
     */
    private boolean tappedSelected;

    SketchEditorCanvas(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        setFocusable(true);
        // Called in the constructor, before any stamp item can be drawn.
        ScienceStampPack.ensureLoaded(context);
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    void setDarkTheme(boolean dark) {
        this.dark = dark;
        invalidate();
    }

    // ── Tool and brush ─────────────────────────────────────────────────

    void setTool(Tool tool) {
        if (tool == null) return;
        this.tool = tool;
        // Leaving SELECT drops the selection, so colour and width changes made with a drawing tool
        // do not also restyle an item.
        if (tool != Tool.SELECT && selected >= 0) select(-1);
        invalidate();
    }

    Tool getTool() {
        return tool;
    }

    /** The brush colour; a selected item takes it too. */
    void setColor(int color) {
        this.color = color;
        Item it = getSelected();
        // A snapshot is taken only when the colour actually differs, so picking the current colour
        // adds no undo step.
        if (it != null && !it.locked && it.color != color) {
            pushHistory();
            it.color = color;
            mutated();
        }
        invalidate();
    }

    int getColor() {
        return color;
    }

    /** The stroke width in dp; a selected item follows it. commit records the change at once. */
    void setStrokeDp(float dp, boolean commit) {
        // Widths below 0.5 dp are raised to 0.5. With commit false the item follows live, without
        // a snapshot or a notification; beginStrokeEdit and endStrokeEdit bracket such a drag.
        strokeDp = Math.max(0.5f, dp);
        Item it = getSelected();
        if (it != null && !it.locked) {
            if (commit) pushHistory();
            it.width = strokeDp;
            if (commit) mutated();
        }
        invalidate();
    }

    float getStrokeDp() {
        return strokeDp;
    }

    /** A seek-bar drag is one undo step: the snapshot is taken when it starts. */
    void beginStrokeEdit() {
        if (getSelected() != null) pushHistory();
    }

    void endStrokeEdit() {
        if (getSelected() != null) mutated();
    }

    void setAutoShapeEnabled(boolean enabled) { autoShape = enabled; }
    boolean isAutoShapeEnabled() { return autoShape; }
    void setKeepToolAfterDraw(boolean keep) { keepToolAfterDraw = keep; }
    boolean isKeepToolAfterDraw() { return keepToolAfterDraw; }
    void setPartialEraser(boolean partial) { partialEraser = partial; }
    boolean isPartialEraser() { return partialEraser; }

    // ── History and viewport ───────────────────────────────────────────

    void undo() {
        // The current board goes onto the redo stack before the snapshot is restored, so redo can
        // return to it; redo mirrors this in the other direction.
        if (undoStack.isEmpty()) return;
        redoStack.push(toJsonString());
        restore(undoStack.pop());
    }

    void redo() {
        if (redoStack.isEmpty()) return;
        undoStack.push(toJsonString());
        restore(redoStack.pop());
    }

    /**
     * A snapshot that fails to parse leaves an empty board. The selection is cleared because
     * indices from before may not match the restored list.
     */
    private void restore(String snapshot) {
        items.clear();
        try {
            items.addAll(parseItems(new JSONArray(snapshot)));
        } catch (JSONException ignored) {
        }
        selected = -1;
        if (listener != null) listener.onSelectionChanged(null);
        historyChanged();
        mutated();
    }

    private void pushHistory() {
        // Any new edit clears redo, because the redo entries were branched from a board that no
        // longer exists.
        undoStack.push(toJsonString());
        while (undoStack.size() > 60) undoStack.removeLast();
        redoStack.clear();
        historyChanged();
    }

    private void historyChanged() {
        if (listener != null) listener.onHistoryChanged(!undoStack.isEmpty(), !redoStack.isEmpty());
    }

    /**
     * Repaints and fires onItemsMutated; callers invoke it after the list has changed.
     */
    private void mutated() {
        invalidate();
        if (listener != null) listener.onItemsMutated();
    }

    void resetZoom() {
        // Zoom and pan are dropped together.
        viewMatrix.reset();
        zoom = 1f;
        invalidate();
        viewportChanged();
    }

    private void viewportChanged() {
        if (listener == null) return;
        // Reports the selected item's screen rectangle, or the whole view when nothing is
        // selected.
        RectF sel = getSelectedScreenRect();
        listener.onViewportChanged(zoom, sel != null ? sel : new RectF(0, 0, getWidth(), getHeight()));
    }

    // ── Inserting ──────────────────────────────────────────────────────

    void addFormulaBox(String tex) {
        if (tex == null || tex.trim().isEmpty()) return;
        // A box 0.52 by 0.13 page fractions, placed by addBoxed.
        addBoxed(Tool.FORMULA, tex.trim(), "", 0.52f, 0.13f);
    }

    void addCalloutNote(String text) {
        if (text == null || text.trim().isEmpty()) return;
        addBoxed(Tool.NOTE, text.trim(), "", 0.46f, 0.17f);
    }

    /** A tag beside attachTo's top end, or in the middle of the page when attachTo is null. */
    void addInlineTag(String tag, Item attachTo) {
        if (tag == null || tag.trim().isEmpty()) return;
        // Snapshot first, then add, which also switches to SELECT and selects the tag.
        pushHistory();
        Item it = newItem(Tool.TAG);
        it.text = tag.trim();
        // The width grows with the text and is capped at 0.4. A five-character tag gives 0.08 +
        // 0.022·5 = 0.19 of the page width.
        float w = Math.min(0.4f, 0.08f + 0.022f * it.text.length());
        float h = 0.06f;
        if (attachTo != null) {
            RectF b = attachTo.bounds();
            // The tag overlaps the target's top right corner: 30% of the tag's width lies past the
            // right edge and 60% of its height above the top, clamped inside the page. With
            // b.right 0.8 and w 0.19, x1 = min(0.81, 0.743) = 0.743.
            it.x1 = Math.min(1f - w, b.right - w * 0.3f);
            it.y1 = Math.max(0f, b.top - h * 0.6f);
        } else {
            it.x1 = 0.5f - w / 2f;
            it.y1 = 0.45f;
        }
        it.x2 = it.x1 + w;
        it.y2 = it.y1 + h;
        add(it);
    }

    /** A bar chart from "label=value|label=value"; the item's text keeps the spec. */
    void addChart(String spec) {
        if (spec == null || spec.trim().isEmpty()) return;
        addBoxed(Tool.CHART, spec.trim(), "", 0.5f, 0.3f);
    }

    void addScienceStamp(ScienceStampPack.Stamp stamp) {
        if (stamp == null) return;
        float w = 0.34f;
        // The height is converted so the box is square in pixels. On a 1080 by 1920 view,
        // 0.34·1080/1920 ≈ 0.191, plus 0.05 for the caption, capped at 0.6. Before layout the
        // width fraction is reused as the height.
        float h = getWidth() > 0 && getHeight() > 0 ? w * getWidth() / getHeight() : w;
        addBoxed(Tool.STAMP, stamp.name, stamp.id, w, Math.min(0.6f, h + 0.05f));
    }

    /** On an empty board, places the nanoparticle sample: particles, a formula, a chart and an arrow. */
    void seedSampleDemoIfEmpty() {
        // A single snapshot covers all five items, so one undo removes the whole sample. The items
        // go straight into the list, leaving the tool and the selection unchanged.
        if (!items.isEmpty()) return;
        pushHistory();
        Item nano = newItem(Tool.NANO);
        // Persian captions and a LaTeX formula. The chart text uses the label=value|... spec that
        // drawChart reads.
        nano.text = "نانوذرات طلا (۱۰ تا ۵۰ nm)";
        setBox(nano, 0.06f, 0.08f, 0.46f, 0.42f);
        items.add(nano);
        Item formula = newItem(Tool.FORMULA);
        formula.text = "\\lambda_{max} \\propto d";
        setBox(formula, 0.52f, 0.12f, 0.94f, 0.24f);
        items.add(formula);
        Item arrow = newItem(Tool.ARROW);
        setBox(arrow, 0.46f, 0.26f, 0.6f, 0.5f);
        items.add(arrow);
        Item chart = newItem(Tool.CHART);
        chart.text = "10nm=520|20nm=524|50nm=535";
        setBox(chart, 0.5f, 0.52f, 0.94f, 0.84f);
        items.add(chart);
        Item note = newItem(Tool.NOTE);
        note.text = "با بزرگ‌شدن ذره، قله جذب به طول موج بلندتر می‌رود.";
        setBox(note, 0.06f, 0.52f, 0.46f, 0.7f);
        items.add(note);
        mutated();
    }

    /** Removes every item; undo brings them back. */
    void clearAll() {
        // An already empty board takes no empty undo step.
        if (items.isEmpty()) return;
        pushHistory();
        items.clear();
        select(-1);
        mutated();
    }

    private void addBoxed(Tool kind, String text, String stampId, float w, float h) {
        pushHistory();
        Item it = newItem(kind);
        it.text = text;
        it.stampId = stampId;
        // Each new box steps down a little so repeated inserts do not hide each other.
        float step = (items.size() % 5) * 0.05f;
        // With 7 items the step is (7 % 5)·0.05 = 0.1, so a box of height 0.13 spans 0.28 to 0.41;
        // the min keeps tall boxes on the page.
        float top = Math.min(1f - h, 0.18f + step);
        setBox(it, 0.5f - w / 2f, top, 0.5f + w / 2f, top + h);
        add(it);
    }

    /**
     * Inserting switches to SELECT so the new item can be dragged at once, and the listener hears
     * about the automatic switch.
     */
    private void add(Item it) {
        items.add(it);
        if (tool != Tool.SELECT) {
            tool = Tool.SELECT;
            if (listener != null) listener.onToolAutoChanged(tool);
        }
        select(items.size() - 1);
        mutated();
    }

    private Item newItem(Tool kind) {
        // New items take the current brush colour and width.
        Item it = new Item();
        it.kind = kind;
        it.color = color;
        it.width = strokeDp;
        return it;
    }

    private static void setBox(Item it, float x1, float y1, float x2, float y2) {
        it.x1 = x1; it.y1 = y1; it.x2 = x2; it.y2 = y2;
    }

    // ── Selection ──────────────────────────────────────────────────────

    Item getSelected() {
        return selected >= 0 && selected < items.size() ? items.get(selected) : null;
    }

    int getSelectedIndex() {
        return getSelected() == null ? -1 : selected;
    }

    /** The selected item's bounds on screen, or null with nothing selected. */
    RectF getSelectedScreenRect() {
        Item it = getSelected();
        if (it == null) return null;
        RectF b = it.bounds();
        // Page fractions become view pixels, then viewMatrix maps them to the screen, so the
        // rectangle follows zoom and pan.
        RectF r = new RectF(b.left * getWidth(), b.top * getHeight(), b.right * getWidth(), b.bottom * getHeight());
        viewMatrix.mapRect(r);
        return r;
    }

    void selectIndex(int index) {
        // An out-of-range index clears the selection instead of failing.
        select(index >= 0 && index < items.size() ? index : -1);
    }

    private void select(int index) {
        selected = index;
        invalidate();
        if (listener != null) listener.onSelectionChanged(getSelected());
    }

    /** Replaces the selected item's text (formula, note, tag, chart spec, stamp caption). */
    void updateSelectedText(String text) {
        Item it = getSelected();
        if (it == null || text == null) return;
        pushHistory();
        it.text = text.trim();
        mutated();
        // The listener receives the same item again after its text changed.
        if (listener != null) listener.onSelectionChanged(it);
    }

    void deleteSelected() {
        deleteIndex(getSelectedIndex());
    }

    void duplicateSelected() {
        Item it = getSelected();
        if (it == null) return;
        // A failed copy adds nothing and takes no snapshot. The copy is unlocked and moved 0.03 of
        // the page down and right of its source.
        Item copy = it.copy();
        if (copy == null) return;
        pushHistory();
        copy.locked = false;
        copy.offset(0.03f, 0.03f);
        items.add(copy);
        select(items.size() - 1);
        mutated();
    }

    void bringSelectedForward() {
        int i = getSelectedIndex();
        // One step up in the list means drawn one step later, that is over the next item.
        if (i >= 0 && i < items.size() - 1) moveItemOrder(i, i + 1);
    }

    void sendSelectedBackward() {
        int i = getSelectedIndex();
        if (i > 0) moveItemOrder(i, i - 1);
    }

    void rotateSelectedBy(int degrees) {
        Item it = getSelected();
        if (it == null || it.locked || !it.isBoxRotatable()) return;
        pushHistory();
        // The double modulo keeps negative turns in range: 30 turned by -90 gives (-60 % 360 +
        // 360) % 360 = 300.
        it.rotation = ((it.rotation + degrees) % 360 + 360) % 360;
        mutated();
    }

    void toggleSelectedLock() {
        Item it = getSelected();
        if (it == null) return;
        pushHistory();
        it.locked = !it.locked;
        mutated();
        if (listener != null) listener.onSelectionChanged(it);
    }

    void clearSelectedErases() {
        Item it = getSelected();
        // With no erases there is nothing to undo, so no snapshot is taken.
        if (it == null || it.erases.isEmpty()) return;
        pushHistory();
        it.erases.clear();
        mutated();
        if (listener != null) listener.onSelectionChanged(it);
    }

    // ── Item list ──────────────────────────────────────────────────────

    int getItemsCount() {
        return items.size();
    }

    Item getItemAt(int index) {
        // There is no bounds check; the index must lie in 0..getItemsCount()-1.
        return items.get(index);
    }

    /** Moves an item in the drawing order (a higher index is drawn on top); the selection follows its item. */
    void moveItemOrder(int from, int to) {
        if (from == to || from < 0 || to < 0 || from >= items.size() || to >= items.size()) return;
        pushHistory();
        Item sel = getSelected();
        // Remove, then insert at the target: moving 0 to 2 in [A, B, C] gives [B, C, A]. indexOf
        // then finds the selected item at its new place.
        items.add(to, items.remove(from));
        selected = sel == null ? -1 : items.indexOf(sel);
        mutated();
    }

    void deleteIndex(int index) {
        if (index < 0 || index >= items.size()) return;
        pushHistory();
        Item sel = getSelected();
        items.remove(index);
        // The selection is found again by identity; if the deleted item was the selected one,
        // indexOf gives -1.
        selected = sel == null ? -1 : items.indexOf(sel);
        if (listener != null) listener.onSelectionChanged(getSelected());
        mutated();
    }

    // ── Paper and layers ───────────────────────────────────────────────

    void setPaperStyle(PaperStyle style) {
        if (style != null) paperStyle = style;
        invalidate();
    }

    PaperStyle getPaperStyle() {
        return paperStyle;
    }

    void setLayerVisibility(boolean formulas, boolean shapesAndPen, boolean labels) {
        showFormulas = formulas;
        showShapes = shapesAndPen;
        showNotes = labels;
        // Hiding a layer also drops a selection that has become invisible, so no frame is drawn
        // around a hidden item.
        if (getSelected() != null && !isVisible(getSelected(), showFormulas, showShapes, showNotes)) select(-1);
        invalidate();
    }

    boolean isShowFormulas() { return showFormulas; }
    boolean isShowShapes() { return showShapes; }
    boolean isShowNotes() { return showNotes; }

    private static boolean isVisible(Item it, boolean formulas, boolean shapes, boolean notes) {
        // There are three layers: formulas; notes and tags; and everything else, which includes
        // strokes, shapes, charts, stamps and the sample.
        if (it.kind == Tool.FORMULA) return formulas;
        if (it.kind == Tool.NOTE || it.kind == Tool.TAG) return notes;
        return shapes;
    }

    // ── Persistence ────────────────────────────────────────────────────

    /** Replaces the board with the given nodes (null clears it) and starts a fresh history. */
    void loadJsonArray(JSONArray sketches) {
        // Unlike undo, this does not call mutated, so a load fires no onItemsMutated. History
        // starts empty, so the loaded board cannot be undone away.
        items.clear();
        items.addAll(parseItems(sketches));
        undoStack.clear();
        redoStack.clear();
        selected = -1;
        if (listener != null) listener.onSelectionChanged(null);
        historyChanged();
        invalidate();
    }

    /** Adds the given nodes on top of the board as one undoable step. */
    void appendJsonArray(JSONArray sketches) {
        List<Item> more = parseItems(sketches);
        if (more.isEmpty()) return;
        // A snapshot is taken only when at least one node parsed; the selection and tool are left
        // as they are.
        pushHistory();
        items.addAll(more);
        mutated();
    }

    JSONArray toJsonArray() {
        JSONArray out = new JSONArray();
        for (Item it : items) {
            try {
                // An item that fails to serialise is left out instead of failing the whole array.
                out.put(it.toJson());
            } catch (JSONException ignored) {
            }
        }
        return out;
    }

    String toJsonString() {
        return toJsonArray().toString();
    }

    static List<Item> parseItems(JSONArray nodes) {
        // Static so nodes can be parsed without a view. Invalid nodes are skipped, and a null
        // array gives an empty list.
        List<Item> out = new ArrayList<>();
        for (int i = 0; nodes != null && i < nodes.length(); i++) {
            Item it = Item.fromJson(nodes.optJSONObject(i));
            if (it != null) out.add(it);
        }
        return out;
    }

    // ── Labels ─────────────────────────────────────────────────────────

    static String hintFor(Tool tool) {
        // Fixed Persian hints for the four shape tools; every other tool gets an empty string.
        if (tool == null) return "";
        switch (tool) {
            case LINE: return "خط صاف: از نقطه شروع بکش و رها کن";
            case ARROW: return "پیکان: از مبدأ به سمت مقصد بکش";
            case RECT: return "مستطیل: گوشه به گوشه بکش";
            case CIRCLE: return "دایره و بیضی: قطر را بکش";
            default: return "";
        }
    }

    /**
     * A fixed Persian kind name, followed by the item's text flattened to one line.
     */
    static String displayLabelFor(Item item) {
        if (item == null) return "";
        String kind;
        switch (item.kind) {
            case PEN: kind = "خط آزاد"; break;
            case HIGHLIGHTER: kind = "هایلایت"; break;
            case LINE: kind = "خط"; break;
            case ARROW: kind = "پیکان"; break;
            case RECT: kind = "مستطیل"; break;
            case CIRCLE: kind = "دایره"; break;
            case FORMULA: kind = "فرمول"; break;
            case NOTE: kind = "یادداشت"; break;
            case TAG: kind = "برچسب"; break;
            case CHART: kind = "نمودار"; break;
            case STAMP: kind = "شکل علمی"; break;
            case NANO: kind = "نمونه نانو"; break;
            default: kind = item.kind.name().toLowerCase(Locale.ROOT);
        }
        String text = item.text == null ? "" : item.text.replace('\n', ' ').trim();
        // Text longer than 26 characters keeps its first 25 plus an ellipsis, 26 in all.
        if (text.length() > 26) text = text.substring(0, 25) + "…";
        return text.isEmpty() ? kind : kind + ": " + text;
    }

    // ── Drawing ────────────────────────────────────────────────────────

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // The paper colour depends on the theme. It is filled before the view matrix, so it covers
        // the screen at any zoom.
        canvas.drawColor(dark ? 0xFF1B211F : 0xFFFFFDF7);
        int save = canvas.save();
        // Everything after this is drawn in page pixels and then scaled and panned by the
        // viewport.
        canvas.concat(viewMatrix);
        drawPaper(canvas, paperStyle, w, h, density, dark);
        drawItems(canvas, items, w, h, density, showFormulas, showShapes, showNotes, getSelectedIndex());
        // The gesture in progress is drawn over the committed items.
        if (livePoints.size() >= 2) drawLive(canvas, w, h);
        canvas.restoreToCount(save);
    }

    private void drawLive(Canvas canvas, float w, float h) {
        // The preview paint mirrors drawItem, with the highlighter three times wider at alpha
        // 0x66; an eraser path shows as translucent grey.
        Paint p = strokePaint(tool == Tool.ERASER ? 0x88A0A4AA : color,
                (tool == Tool.HIGHLIGHTER ? strokeDp * 3f : strokeDp) * density);
        if (tool == Tool.HIGHLIGHTER) p.setAlpha(0x66);
        // Shape tools preview through liveShape and drawItem, so the preview matches the item that
        // onUp will add.
        Item it = liveShape();
        if (it != null) {
            drawItem(canvas, it, w, h, density);
            return;
        }
        Path path = new Path();
        path.moveTo(livePoints.get(0) * w, livePoints.get(1) * h);
        for (int i = 2; i + 1 < livePoints.size(); i += 2) path.lineTo(livePoints.get(i) * w, livePoints.get(i + 1) * h);
        canvas.drawPath(path, p);
    }

    static void drawPaper(Canvas canvas, PaperStyle style, float w, float h, float density, boolean dark) {
        // PLAIN draws nothing, leaving the background from onDraw as the paper.
        if (style == null || style == PaperStyle.PLAIN) return;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(dark ? 0x33FFFFFF : 0x2A1C2D4F);
        p.setStrokeWidth(Math.max(1f, density * 0.8f));
        // Spacing is 28 dp for lined paper and 22 dp for dots and grid, so the pattern keeps its
        // physical size on any screen.
        float step = (style == PaperStyle.LINED ? 28f : 22f) * density;
        if (style == PaperStyle.DOTTED) {
            for (float y = step; y < h; y += step)
                for (float x = step; x < w; x += step) canvas.drawCircle(x, y, 1.2f * density, p);
            return;
        }
        for (float y = step; y < h; y += step) canvas.drawLine(0, y, w, y, p);
        if (style == PaperStyle.GRID) for (float x = step; x < w; x += step) canvas.drawLine(x, 0, x, h, p);
    }

    /** Draws the visible items in order on a w by h page; selectedIndex gets a dashed frame. */
    static void drawItems(Canvas canvas, List<Item> list, float w, float h, float density,
                          boolean formulas, boolean shapes, boolean notes, int selectedIndex) {
        for (int i = 0; i < list.size(); i++) {
            Item it = list.get(i);
            if (!isVisible(it, formulas, shapes, notes)) continue;
            if (it.erases.isEmpty()) {
                drawItem(canvas, it, w, h, density);
            } else {
                // The item is drawn on its own layer so its erase strokes clear only the item.
                int layer = canvas.saveLayer(0, 0, w, h, null);
                drawItem(canvas, it, w, h, density);
                // CLEAR writes transparent pixels inside the layer, removing the item's pixels
                // under each erase path.
                Paint clear = strokePaint(0xFF000000, 1f);
                clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                for (float[] e : it.erases) {
                    // The width in dp stored at index 0 becomes pixels.
                    clear.setStrokeWidth(e[0] * density);
                    Path path = new Path();
                    path.moveTo(e[1] * w, e[2] * h);
                    for (int k = 3; k + 1 < e.length; k += 2) path.lineTo(e[k] * w, e[k + 1] * h);
                    // A single-point erase gets a tiny segment so the round cap still clears a
                    // dot.
                    if (e.length == 3) path.lineTo(e[1] * w + 0.1f, e[2] * h);
                    canvas.drawPath(path, clear);
                }
                canvas.restoreToCount(layer);
            }
            if (i == selectedIndex) {
                RectF b = it.bounds();
                // Grey dashes mark a locked item and blue dashes any other, padded 5 dp around the
                // unrotated bounds.
                Paint sel = strokePaint(it.locked ? 0xFF8A8F98 : 0xFF4A78C2, 1.4f * density);
                sel.setPathEffect(new DashPathEffect(new float[]{6 * density, 4 * density}, 0));
                float pad = 5 * density;
                canvas.drawRect(b.left * w - pad, b.top * h - pad, b.right * w + pad, b.bottom * h + pad, sel);
            }
        }
    }

    private static void drawItem(Canvas canvas, Item it, float w, float h, float density) {
        // The box in pixels, built from min/max corners; lines and arrows use their raw ends below
        // instead.
        RectF box = new RectF(Math.min(it.x1, it.x2) * w, Math.min(it.y1, it.y2) * h,
                Math.max(it.x1, it.x2) * w, Math.max(it.y1, it.y2) * h);
        int save = canvas.save();
        // Rotation pivots on the box centre and is undone by restoreToCount at the end.
        if (it.rotation != 0 && it.isBoxRotatable()) canvas.rotate(it.rotation, box.centerX(), box.centerY());
        // A floor of 1 px keeps very thin widths visible.
        float sw = Math.max(1f, it.width * density);
        switch (it.kind) {
            case PEN:
            case HIGHLIGHTER: {
                Paint p = strokePaint(it.color, it.kind == Tool.HIGHLIGHTER ? sw * 3f : sw);
                if (it.kind == Tool.HIGHLIGHTER) p.setAlpha(0x66);
                float[] pts = it.points;
                if (pts == null || pts.length < 2) break;
                Path path = new Path();
                path.moveTo(pts[0] * w, pts[1] * h);
                // A one-point stroke gets a 0.1 px segment so the round cap draws a dot.
                if (pts.length == 2) path.lineTo(pts[0] * w + 0.1f, pts[1] * h);
                for (int i = 2; i + 1 < pts.length; i += 2) path.lineTo(pts[i] * w, pts[i + 1] * h);
                canvas.drawPath(path, p);
                break;
            }
            case LINE:
            case ARROW: {
                Paint p = strokePaint(it.color, sw);
                float ax = it.x1 * w, ay = it.y1 * h, bx = it.x2 * w, by = it.y2 * h;
                canvas.drawLine(ax, ay, bx, by, p);
                if (it.kind == Tool.ARROW) {
                    // Angle of the shaft from tail to tip. Each head arm runs back from the tip at
                    // 0.45 rad to either side of that direction.
                    double a = Math.atan2(by - ay, bx - ax);
                    // The head length is the larger of 10 dp and 3.5 times the stroke, so thick
                    // arrows get larger heads.
                    float head = Math.max(10f * density, sw * 3.5f);
                    canvas.drawLine(bx, by, bx - head * (float) Math.cos(a - 0.45), by - head * (float) Math.sin(a - 0.45), p);
                    canvas.drawLine(bx, by, bx - head * (float) Math.cos(a + 0.45), by - head * (float) Math.sin(a + 0.45), p);
                }
                break;
            }
            case RECT:
                canvas.drawRect(box, strokePaint(it.color, sw));
                break;
            case CIRCLE:
                canvas.drawOval(box, strokePaint(it.color, sw));
                break;
            case FORMULA: {
                Paint bg = fillPaint(0x14192A4C);
                canvas.drawRoundRect(box, 8 * density, 8 * density, bg);
                // A faint backdrop, then the formula text handed to FormulaMathView.drawOnCanvas
                // inside the same box.
                FormulaMathView.drawOnCanvas(canvas, box, it.text, it.color, density, null);
                break;
            }
            case NOTE: {
                canvas.drawRoundRect(box, 10 * density, 10 * density, fillPaint(0xFFFFF4D6));
                canvas.drawRoundRect(box, 10 * density, 10 * density, strokePaint(it.color, 1.3f * density));
                drawTextIn(canvas, it.text, box, it.color, 13f * density, 8 * density);
                break;
            }
            case TAG: {
                float r = box.height() / 2f;
                // The item's RGB with alpha 0x22 gives a light fill; a radius of half the box
                // height makes a pill.
                canvas.drawRoundRect(box, r, r, fillPaint((it.color & 0x00FFFFFF) | 0x22000000));
                canvas.drawRoundRect(box, r, r, strokePaint(it.color, 1.2f * density));
                drawTextIn(canvas, it.text, box, it.color, 12f * density, 4 * density);
                break;
            }
            case CHART:
                drawChart(canvas, it, box, density);
                break;
            case STAMP: {
                boolean caption = it.text != null && !it.text.isEmpty();
                // The caption strip takes a quarter of the box height, at most 18 dp; without text
                // it takes no space.
                float capH = caption ? Math.min(box.height() * 0.25f, 18f * density) : 0f;
                // The stamp is the largest square that fits above the caption, centred
                // horizontally and aligned to the top.
                float size = Math.min(box.width(), box.height() - capH);
                ScienceStampPack.drawStamp(canvas, it.stampId, box.centerX() - size / 2f, box.top, size, it.color);
                if (caption) {
                    drawTextIn(canvas, it.text, new RectF(box.left, box.bottom - capH, box.right, box.bottom),
                            it.color, 11f * density, 0);
                }
                break;
            }
            case NANO: {
                // The caption takes a fifth of the height, at most 20 dp; the particles fill the
                // rest.
                float capH = Math.min(box.height() * 0.2f, 20f * density);
                RectF area = new RectF(box.left, box.top, box.right, box.bottom - capH);
                Paint fill = fillPaint(0xFFD9A441);
                Paint edge = strokePaint(it.color, 1.2f * density);
                float unit = Math.min(area.width(), area.height());
                // Six particles as {x, y, radius} fractions. The radius is scaled by the shorter
                // side of the area, so particle size follows the box without overflowing that
                // side.
                float[][] dots = {{0.2f, 0.3f, 0.07f}, {0.45f, 0.22f, 0.1f}, {0.72f, 0.35f, 0.13f},
                        {0.3f, 0.66f, 0.12f}, {0.6f, 0.7f, 0.08f}, {0.85f, 0.72f, 0.06f}};
                for (float[] d : dots) {
                    float cx = area.left + d[0] * area.width();
                    float cy = area.top + d[1] * area.height();
                    canvas.drawCircle(cx, cy, d[2] * unit, fill);
                    canvas.drawCircle(cx, cy, d[2] * unit, edge);
                }
                drawTextIn(canvas, it.text, new RectF(box.left, box.bottom - capH, box.right, box.bottom),
                        it.color, 11f * density, 0);
                break;
            }
            default:
                break;
        }
        canvas.restoreToCount(save);
    }

    /** Up to four bars from "label=value|..."; bars share the box width and scale to the largest value. */
    private static void drawChart(Canvas canvas, Item it, RectF box, float density) {
        // For the sample's "10nm=520|20nm=524|50nm=535" this gives labels 10nm, 20nm and 50nm with
        // values 520, 524 and 535. Pairs after the fourth are ignored.
        String[] pairs = it.text == null ? new String[0] : it.text.split("\\|");
        int n = Math.min(4, pairs.length);
        canvas.drawRoundRect(box, 8 * density, 8 * density, fillPaint(0x0F192A4C));
        if (n == 0) return;
        String[] labels = new String[n];
        double[] values = new double[n];
        double max = 0;
        for (int i = 0; i < n; i++) {
            int eq = pairs[i].indexOf('=');
            // A part without '=' becomes a label with value 1; an unparsable value also becomes 1.
            labels[i] = eq < 0 ? pairs[i].trim() : pairs[i].substring(0, eq).trim();
            try {
                values[i] = eq < 0 ? 1 : Double.parseDouble(latinDigits(pairs[i].substring(eq + 1).trim()));
            } catch (NumberFormatException e) {
                values[i] = 1;
            }
            // Bars use absolute values, so negative values draw upward like positive ones; a max
            // of 0 is replaced by 1.
            max = Math.max(max, Math.abs(values[i]));
        }
        if (max <= 0) max = 1;
        float labelH = 16f * density;
        // A 16 dp strip at the bottom holds the labels; bars grow from its top edge up to 8 dp
        // below the box top.
        float base = box.bottom - labelH;
        float top = box.top + 8 * density;
        float slot = box.width() / n;
        Paint bar = fillPaint(it.color);
        for (int i = 0; i < n; i++) {
            float left = box.left + i * slot + slot * 0.2f;
            float right = box.left + (i + 1) * slot - slot * 0.2f;
            // The height is the value's share of max: 520 with max 535 reaches about 97% of the
            // span.
            float y = base - (float) (Math.abs(values[i]) / max) * (base - top);
            canvas.drawRect(left, y, right, base, bar);
            // Each label is centred across its whole slot, under its bar.
            drawTextIn(canvas, labels[i], new RectF(box.left + i * slot, base, box.left + (i + 1) * slot, box.bottom),
                    it.color, 10f * density, 0);
        }
        canvas.drawLine(box.left + 4 * density, base, box.right - 4 * density, base, strokePaint(it.color, density));
    }

    /** Persian and Arabic-Indic digits and the Arabic decimal sign become their Latin forms. */
    private static String latinDigits(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            // U+06F5 becomes '5' by offset arithmetic, and Arabic-Indic digits work the same way.
            // U+066B becomes '.', so Double.parseDouble accepts the value.
            if (ch >= '\u06F0' && ch <= '\u06F9') b.append((char) ('0' + ch - '\u06F0'));
            else if (ch >= '\u0660' && ch <= '\u0669') b.append((char) ('0' + ch - '\u0660'));
            else if (ch == '\u066B') b.append('.');
            else b.append(ch);
        }
        return b.toString();
    }

    private static void drawTextIn(Canvas canvas, String text, RectF box, int color, float size, float pad) {
        // Nothing is drawn for empty text, or for a box no wider than the padding plus one pixel.
        if (text == null || text.isEmpty() || box.width() <= 2 * pad + 1) return;
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(color);
        tp.setTextSize(size);
        int width = (int) (box.width() - 2 * pad);
        // Wrapped to the padded width, with each line centred.
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), tp, width)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
        // Long texts shrink until they fit the box height, down to 60% of the size.
        if (layout.getHeight() > box.height() - 2 * pad && size > 8) {
            // There is a single reduction to 85%; text still too tall after it is cut off by the
            // clip below.
            float smaller = size * 0.85f;
            if (smaller >= size * 0.6f) {
                tp.setTextSize(smaller);
                layout = StaticLayout.Builder.obtain(text, 0, text.length(), tp, width)
                        .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
            }
        }
        int save = canvas.save();
        // The clip keeps overflowing text inside the box.
        canvas.clipRect(box);
        // The text block is centred vertically in the box.
        canvas.translate(box.left + pad, box.centerY() - layout.getHeight() / 2f);
        layout.draw(canvas);
        canvas.restoreToCount(save);
    }

    private static Paint strokePaint(int color, float width) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(color);
        p.setStrokeWidth(width);
        // Round caps and joins give smooth freehand strokes and let single points show as dots.
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        return p;
    }

    private static Paint fillPaint(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        return p;
    }

    // ── Touch ──────────────────────────────────────────────────────────

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int w = getWidth();
        int h = getHeight();
        // Before layout there is no page to map touches to, so they are declined.
        if (w <= 0 || h <= 0) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Fires on every first touch, before any tool handling.
                if (listener != null) listener.onCanvasInteracted();
                multiTouch = false;
                float[] p = toPage(e.getX(), e.getY());
                downX = lastX = p[0];
                downY = lastY = p[1];
                lastMoveTime = e.getEventTime();
                gestureMoved = false;
                gestureHistoryPushed = false;
                livePoints.clear();
                onDown(p[0], p[1]);
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                // The second finger switches to pinch mode and drops the stroke being drawn, so a
                // pinch adds no ink.
                if (e.getPointerCount() == 2) {
                    multiTouch = true;
                    livePoints.clear();
                    pinchDist = spacing(e);
                    pinchMidX = (e.getX(0) + e.getX(1)) / 2f;
                    pinchMidY = (e.getY(0) + e.getY(1)) / 2f;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (multiTouch) {
                    // Once a pinch has started, moves only zoom and pan until every finger lifts,
                    // even after one finger has left.
                    if (e.getPointerCount() >= 2) pinch(e);
                    return true;
                }
                float[] p = toPage(e.getX(), e.getY());
                float slop = 4f * density;
                // Only moves larger than a quarter of the slop (1 dp) refresh lastMoveTime, so a
                // slight tremor while holding still does not reset the hold timer.
                if (Math.abs(p[0] - lastX) * w > slop * 0.25f || Math.abs(p[1] - lastY) * h > slop * 0.25f) {
                    lastMoveTime = e.getEventTime();
                }
                // Beyond 4 dp from the down point the gesture counts as a drag. Before that,
                // SELECT does not move the item and a shape tool's release adds nothing.
                if (Math.abs(p[0] - downX) * w > slop || Math.abs(p[1] - downY) * h > slop) gestureMoved = true;
                onMove(p[0], p[1]);
                lastX = p[0];
                lastY = p[1];
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (multiTouch) {
                    // Ending a pinch commits nothing.
                    multiTouch = false;
                    return true;
                }
                float[] p = toPage(e.getX(), e.getY());
                // The time since the last real movement, which the pen uses to decide on shape
                // recognition.
                onUp(p[0], p[1], e.getEventTime() - lastMoveTime);
                livePoints.clear();
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                livePoints.clear();
                multiTouch = false;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private void onDown(float x, float y) {
        if (tool == Tool.SELECT) {
            int hit = hitTest(x, y);
            // Records whether the finger landed on the item that was already selected; a first tap
            // only selects it.
            tappedSelected = hit >= 0 && hit == getSelectedIndex();
            if (hit != getSelectedIndex()) select(hit);
            return;
        }
        // With whole-item erasing, the down point already deletes what it hits.
        if (tool == Tool.ERASER && !partialEraser) {
            eraseWholeAt(x, y);
            return;
        }
        // Drawing tools and the partial eraser start their live path here.
        livePoints.add(x);
        livePoints.add(y);
    }

    private void onMove(float x, float y) {
        if (tool == Tool.SELECT) {
            Item it = getSelected();
            // The item starts moving only after the slop is passed, so a tap does not nudge it.
            if (it == null || it.locked || !gestureMoved) return;
            // One snapshot per drag, taken at the first real move.
            if (!gestureHistoryPushed) {
                pushHistory();
                gestureHistoryPushed = true;
            }
            // The delta from the previous point, in page fractions.
            it.offset(x - lastX, y - lastY);
            invalidate();
            // The selection rectangle has moved on screen, so the host receives its new position.
            viewportChanged();
            return;
        }
        if (tool == Tool.ERASER && !partialEraser) {
            eraseWholeAt(x, y);
            return;
        }
        if (isShapeTool(tool) && livePoints.size() >= 4) {
            // Slots 2 and 3 hold the shape's end point, replaced on each move.
            livePoints.set(2, x);
            livePoints.set(3, y);
        } else {
            livePoints.add(x);
            livePoints.add(y);
        }
        invalidate();
    }

    private void onUp(float x, float y, long stillMs) {
        if (tool == Tool.SELECT) {
            // A drag already took its snapshot; now the listener learns that the list changed.
            if (gestureHistoryPushed) mutated();
            // A second tap on a selected formula, note, tag, chart, stamp or sample opens its editor.
            else if (tappedSelected && !gestureMoved && getSelected() != null && listener != null
                    && getSelected().kind.ordinal() >= Tool.FORMULA.ordinal()) {
                listener.onEditRequested(getSelected());
            }
            return;
        }
        if (tool == Tool.ERASER) {
            // A partial erase is applied once, at release, from the whole live path. Whole-item
            // erasing has already removed items during the gesture and only needs to notify.
            if (partialEraser) erasePartial();
            else if (gestureHistoryPushed) mutated();
            return;
        }
        if (isShapeTool(tool)) {
            // When no move arrived, the release point becomes the end. A gesture that stayed
            // within the slop is then discarded either way.
            if (livePoints.size() < 4) {
                livePoints.add(x);
                livePoints.add(y);
            }
            Item shape = liveShape();
            if (shape == null || !gestureMoved) return;
            pushHistory();
            items.add(shape);
            mutated();
            // Unless the tool is kept, the view switches to SELECT with the new shape selected.
            if (!keepToolAfterDraw) {
                tool = Tool.SELECT;
                select(items.size() - 1);
                if (listener != null) listener.onToolAutoChanged(tool);
            }
            return;
        }
        // Pen and highlighter.
        Item stroke = newItem(tool);
        // Copies the live path. A tap gives a two-value stroke, which drawItem shows as a dot.
        stroke.points = new float[livePoints.size()];
        for (int i = 0; i < stroke.points.length; i++) stroke.points[i] = livePoints.get(i);
        // Recognition runs only for the pen with auto-shape on and a hold of at least 450 ms at
        // the end. A recognised shape replaces the stroke, and the host is told with a short
        // Persian message.
        Item shape = autoShape && tool == Tool.PEN && stillMs >= 450 ? recognize(stroke) : null;
        pushHistory();
        items.add(shape != null ? shape : stroke);
        mutated();
        if (shape != null && listener != null) listener.onQuickFeedback("به «" + displayLabelFor(shape) + "» تبدیل شد");
    }

    private static boolean isShapeTool(Tool t) {
        return t == Tool.LINE || t == Tool.ARROW || t == Tool.RECT || t == Tool.CIRCLE;
    }

    private Item liveShape() {
        // Null until the gesture has both a start and an end point.
        if (!isShapeTool(tool) || livePoints.size() < 4) return null;
        Item it = newItem(tool);
        setBox(it, livePoints.get(0), livePoints.get(1), livePoints.get(2), livePoints.get(3));
        // Box kinds are normalised to min/max corners; lines and arrows keep their direction.
        if (it.kind == Tool.RECT || it.kind == Tool.CIRCLE) {
            setBox(it, Math.min(it.x1, it.x2), Math.min(it.y1, it.y2), Math.max(it.x1, it.x2), Math.max(it.y1, it.y2));
        }
        return it;
    }

    /**
     * Turns a pen stroke held still at its end into a line, rectangle or circle: a stroke whose
     * length is close to the distance between its ends is a line; a closed stroke is a circle
     * when its points keep a steady distance from the centre, else a rectangle.
     */
    private Item recognize(Item stroke) {
        float[] p = stroke.points;
        // Fewer than four points are never recognised.
        if (p.length < 8) return null;
        float w = getWidth(), h = getHeight();
        double length = 0;
        // Lengths are measured in pixels, because page fractions are not square. A stroke 200 px
        // long whose ends lie 190 px apart becomes a line, since 190 > 0.9·200 = 180.
        for (int i = 2; i + 1 < p.length; i += 2) length += Math.hypot((p[i] - p[i - 2]) * w, (p[i + 1] - p[i - 1]) * h);
        double ends = Math.hypot((p[p.length - 2] - p[0]) * w, (p[p.length - 1] - p[1]) * h);
        if (length < 24 * density) return null;
        Item it = newItem(Tool.LINE);
        if (ends > length * 0.9) {
            setBox(it, p[0], p[1], p[p.length - 2], p[p.length - 1]);
            return it;
        }
        // Ends more than 20% of the length apart make the stroke neither a line nor closed, so it
        // stays freehand.
        if (ends > length * 0.2) return null;
        RectF b = stroke.bounds();
        float cx = b.centerX() * w, cy = b.centerY() * h;
        double mean = 0;
        int n = p.length / 2;
        for (int i = 0; i + 1 < p.length; i += 2) mean += Math.hypot(p[i] * w - cx, p[i + 1] * h - cy);
        mean /= n;
        double var = 0;
        for (int i = 0; i + 1 < p.length; i += 2) {
            double d = Math.hypot(p[i] * w - cx, p[i + 1] * h - cy) - mean;
            var += d * d;
        }
        // Relative spread is the standard deviation of the centre distances divided by their mean;
        // a drawn circle keeps it low, and below 0.12 gives CIRCLE.
        double spread = Math.sqrt(var / n) / Math.max(1, mean);
        it.kind = spread < 0.12 ? Tool.CIRCLE : Tool.RECT;
        // The recognised shape takes the stroke's bounding box, with the brush colour and width
        // from newItem.
        setBox(it, b.left, b.top, b.right, b.bottom);
        return it;
    }

    private void eraseWholeAt(float x, float y) {
        int hit = hitTest(x, y);
        // Locked items are skipped; only the topmost hit is removed.
        if (hit < 0 || items.get(hit).locked) return;
        // One snapshot covers the whole erase gesture; mutated runs in onUp.
        if (!gestureHistoryPushed) {
            pushHistory();
            gestureHistoryPushed = true;
        }
        Item sel = getSelected();
        items.remove(hit);
        // The selection is found again after removal, and becomes -1 when it was the removed item.
        selected = sel == null ? -1 : items.indexOf(sel);
        invalidate();
    }

    /** The erase stroke is kept on every unlocked visible item it crosses, so it can be undone per item. */
    private void erasePartial() {
        if (livePoints.size() < 2) return;
        // Layout [width dp, x0, y0, x1, y1, ...], as in Item.erases; the width is twice the brush.
        float[] stroke = new float[livePoints.size() + 1];
        stroke[0] = strokeDp * 2f;
        for (int i = 0; i < livePoints.size(); i++) stroke[i + 1] = livePoints.get(i);
        // The erase width, converted to a page fraction per axis, widens each item's bounds. For
        // example, 7.2 dp at density 3 on a 1080 px wide view gives 21.6/1080 = 0.02.
        float padX = stroke[0] * density / Math.max(1, getWidth());
        float padY = stroke[0] * density / Math.max(1, getHeight());
        List<Item> touched = new ArrayList<>();
        for (Item it : items) {
            if (it.locked || !isVisible(it, showFormulas, showShapes, showNotes)) continue;
            RectF b = it.bounds();
            b.inset(-padX, -padY);
            for (int i = 1; i + 1 < stroke.length; i += 2) {
                // Only the path's points are tested, not the segments between them.
                if (b.contains(stroke[i], stroke[i + 1])) {
                    touched.add(it);
                    break;
                }
            }
        }
        if (touched.isEmpty()) return;
        pushHistory();
        // Each item gets its own clone because Item.offset shifts erase arrays in place; a shared
        // array would move with every item that held it.
        for (Item it : touched) it.erases.add(stroke.clone());
        mutated();
    }

    /** The topmost visible item under the point, with a finger-sized margin; -1 for none. */
    private int hitTest(float x, float y) {
        // A 12 dp margin as a page fraction: at density 3 on a 1080 px wide view, 36/1080 ≈ 0.033
        // horizontally.
        float padX = 12f * density / Math.max(1, getWidth());
        float padY = 12f * density / Math.max(1, getHeight());
        // Reverse order finds the topmost item, the one drawn last.
        for (int i = items.size() - 1; i >= 0; i--) {
            Item it = items.get(i);
            if (!isVisible(it, showFormulas, showShapes, showNotes)) continue;
            RectF b = it.bounds();
            b.inset(-padX, -padY);
            if (b.contains(x, y)) return i;
        }
        return -1;
    }

    private float[] toPage(float sx, float sy) {
        Matrix inverse = new Matrix();
        // Screen to page pixels through the inverse viewport. Zoomed 2x about the origin, screen
        // (200, 100) is page (100, 50), which on a 400 by 800 view becomes (0.25, 0.0625).
        viewMatrix.invert(inverse);
        float[] p = {sx, sy};
        inverse.mapPoints(p);
        // max(1, ...) avoids dividing by zero before layout.
        p[0] /= Math.max(1, getWidth());
        p[1] /= Math.max(1, getHeight());
        return p;
    }

    private static float spacing(MotionEvent e) {
        return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }

    /** Scales about the fingers' midpoint (1x to 4x) and pans with it. */
    private void pinch(MotionEvent e) {
        float dist = spacing(e);
        float midX = (e.getX(0) + e.getX(1)) / 2f;
        float midY = (e.getY(0) + e.getY(1)) / 2f;
        if (pinchDist > 0 && dist > 0) {
            // The target zoom is clamped to 1..4 and then turned into a step relative to the
            // current zoom. At zoom 2, spreading the fingers to three times their spacing targets
            // 6, which is clamped to 4, so the step is 2.
            float factor = Math.max(1f, Math.min(4f, zoom * dist / pinchDist)) / zoom;
            viewMatrix.postScale(factor, factor, midX, midY);
            zoom *= factor;
        }
        // The midpoint's movement pans the view in the same step as the zoom.
        viewMatrix.postTranslate(midX - pinchMidX, midY - pinchMidY);
        // Back at 1x any pan is dropped, so an unzoomed page cannot be left off-screen.
        if (zoom <= 1.0001f) viewMatrix.reset();
        // This event becomes the reference for the next one, so each step is incremental.
        pinchDist = dist;
        pinchMidX = midX;
        pinchMidY = midY;
        invalidate();
        viewportChanged();
    }

    private static double round(float v) {
        // Four decimals, so 0.123456 becomes 0.1235.
        return Math.round(v * 10000d) / 10000d;
    }

    /**
     * from lets a caller skip leading values; every call here passes 0, so erase widths are stored
     * together with their points.
     */
    private static JSONArray floats(float[] values, int from) throws JSONException {
        JSONArray a = new JSONArray();
        for (int i = from; i < values.length; i++) a.put(round(values[i]));
        return a;
    }
}
