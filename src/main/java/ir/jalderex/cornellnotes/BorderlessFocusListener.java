/*
 * Focus listener that holds an edit field, three strings and three integers fixed at construction.
 * On every focus change it hands them, together with the view and its new focus state, to
 * UnifiedHandoutStudio.handleBorderlessFocus.
 */
package ir.jalderex.cornellnotes;

import android.view.View;
import android.widget.EditText;

public final class BorderlessFocusListener implements View.OnFocusChangeListener {

    /**
     * Every field is final, so a listener always reports the same field and values; a different
     * set needs a new listener.
     */
    private final UnifiedHandoutStudio studio;
    private final EditText editText;
    private final String firstText;
    private final String secondText;
    private final String thirdText;
    private final int firstNumber;
    private final int secondNumber;
    private final int thirdNumber;

    public BorderlessFocusListener(
        UnifiedHandoutStudio studio,
        EditText editText,
        String firstText,
        String secondText,
        String thirdText,
        int firstNumber,
        int secondNumber,
        int thirdNumber
    ) {
        this.studio = studio;
        this.editText = editText;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.firstNumber = firstNumber;
        this.secondNumber = secondNumber;
        this.thirdNumber = thirdNumber;
    }

    /**
     * Adds no logic of its own; the studio decides what gaining or losing focus does.
     */
    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        studio.handleBorderlessFocus(
            editText,
            firstText,
            secondText,
            thirdText,
            firstNumber,
            secondNumber,
            thirdNumber,
            view,
            hasFocus
        );
    }
}
