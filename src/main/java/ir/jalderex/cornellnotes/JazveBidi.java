/*
 * Static helpers that set layout and text direction on views built in code. dialogTree walks a
 * view tree recursively, sending each EditText to input and each other TextView to text. input
 * forces left-to-right for number, phone, email and URI fields and then falls through to text,
 * which picks a direction from the content and maps gravity to a text alignment through align. The
 * nested Input and Text classes call align again from setGravity, so alignment follows any gravity
 * set after construction.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/** Applies right-to-left layout and content-based text direction to dynamically created views. */
final class JazveBidi {
    private JazveBidi() {}

    static <T extends View> T rtl(T view) {
        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return view;
    }

    static void applyDirectionForText(TextView view, CharSequence text) {
        if (view == null) return;
        String value = text == null ? "" : text.toString();
        // Persian text takes priority over Latin letters. Text with Latin letters but no Persian
        // is LTR, e.g. "abc 12"; empty, digit-only or symbol-only text falls back to first-strong
        // RTL. The direction is set only when it differs from the current one.
        if (LessonText.hasPersian(value)) {
            if (view.getTextDirection() != View.TEXT_DIRECTION_RTL) view.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else if (!value.isEmpty() && value.matches("(?s).*[A-Za-z].*")) {
            if (view.getTextDirection() != View.TEXT_DIRECTION_LTR) view.setTextDirection(View.TEXT_DIRECTION_LTR);
        } else if (view.getTextDirection() != View.TEXT_DIRECTION_FIRST_STRONG_RTL) {
            view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
        }
    }

    static void text(TextView view) {
        if (view.getText() != null && view.getText().length() > 0) {
            applyDirectionForText(view, view.getText());
        } else {
            // With no text, an explicit LTR or RTL is kept, such as the one input sets on email
            // fields; once there is text, the content decides and can replace it.
            int currentDirection = view.getTextDirection();
            if (currentDirection != View.TEXT_DIRECTION_LTR && currentDirection != View.TEXT_DIRECTION_RTL)
                view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
        }
        align(view, view.getGravity());
    }

    static void align(TextView view, int gravity) {
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        // Absolute LEFT or RIGHT without the relative flag leaves gravity in charge. Gravity.END
        // carries the relative flag and masks to RIGHT, so it maps to TEXT_END; no horizontal
        // gravity maps to TEXT_START.
        if ((gravity & Gravity.RELATIVE_LAYOUT_DIRECTION) == 0
                && (horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT)) {
            view.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            return;
        }
        int alignment = horizontal == Gravity.CENTER_HORIZONTAL ? View.TEXT_ALIGNMENT_CENTER
                : horizontal == Gravity.RIGHT ? View.TEXT_ALIGNMENT_TEXT_END : View.TEXT_ALIGNMENT_TEXT_START;
        view.setTextAlignment(alignment);
    }

    static void input(EditText edit) {
        int type = edit.getInputType() & InputType.TYPE_MASK_CLASS;
        int variation = edit.getInputType() & InputType.TYPE_MASK_VARIATION;
        if (type == InputType.TYPE_CLASS_NUMBER || type == InputType.TYPE_CLASS_PHONE
                || (type == InputType.TYPE_CLASS_TEXT && (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                || variation == InputType.TYPE_TEXT_VARIATION_URI
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS))) {
            edit.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        text(edit);
    }

    static void dialogTree(View root) {
        if (root instanceof EditText) input((EditText) root);
        else if (root instanceof TextView) text((TextView) root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) dialogTree(group.getChildAt(i));
        }
    }

    /** EditText that re-applies its text alignment whenever its gravity changes. */
    static final class Input extends EditText {
        Input(Context context) {
            super(context);
            setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
            JazveBidi.align(this, getGravity());
        }
        @Override public void setGravity(int gravity) {
            super.setGravity(gravity);
            JazveBidi.align(this, gravity);
        }
        @Override protected void onAttachedToWindow() {
            // Reruns input on attach, so an input type set after construction still gets its
            // direction.
            super.onAttachedToWindow();
            JazveBidi.input(this);
        }
    }

    /** TextView counterpart that also picks its text direction from the text it shows. */
    static final class Text extends TextView {
        Text(Context context) {
            super(context);
            setTextDirection(View.TEXT_DIRECTION_RTL);
            JazveBidi.align(this, getGravity());
        }
        @Override public void setGravity(int gravity) {
            super.setGravity(gravity);
            JazveBidi.align(this, gravity);
        }
        @Override public void setText(CharSequence text, BufferType type) {
            // Plain strings go through LessonText.display and bidiSafe before the direction is
            // picked, so direction follows the transformed text; Spanned text is left unchanged so
            // its spans survive.
            if (text != null && !(text instanceof Spanned)) text = LessonText.bidiSafe(LessonText.display(text.toString()));
            JazveBidi.applyDirectionForText(this, text);
            super.setText(text, type);
        }
    }
}
