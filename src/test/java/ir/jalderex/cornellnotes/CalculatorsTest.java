package ir.jalderex.cornellnotes;

import static ir.jalderex.cornellnotes.StudyToolsTest.click;
import static ir.jalderex.cornellnotes.StudyToolsTest.dialog;
import static ir.jalderex.cornellnotes.StudyToolsTest.field;
import static ir.jalderex.cornellnotes.StudyToolsTest.has;
import static ir.jalderex.cornellnotes.StudyToolsTest.idle;
import static ir.jalderex.cornellnotes.StudyToolsTest.shows;
import static ir.jalderex.cornellnotes.StudyToolsTest.views;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The discipline calculators, opened from the tools tab's formula tile, computing typed input. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorsTest {
    private View screen;

    /** Starts the app on the tools tab and opens the formula and calculation sheet. */
    @Before
    public void formulaSheet() {
        StudentProfile.completeOnboarding(RuntimeEnvironment.getApplication(), "شیمی", null);
        screen = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        click(screen, JazveNavigation.LABELS[2]);
        click(screen, "فرمول و محاسبه");
    }

    private View chemistry() {
        click(dialog(), "شیمی و آزمایشگاه");
        return dialog();
    }

    /** The calculate button of the open tool form (the quick solver's comes first). */
    private static void calculate(View sheet, String label) {
        List<View> buttons = views(sheet, v -> shows(v, label));
        View button = buttons.get(buttons.size() - 1);
        while (!button.hasOnClickListeners()) button = (View) button.getParent();
        button.performClick();
        idle();
    }

    @Test
    public void balancesAnEquationAndRejectsAnUnbalanceableOne() {
        View sheet = chemistry();
        click(sheet, "موازنه واکنش");
        field(sheet, "Cr2O72-").setText("Fe + O2 -> Fe2O3");
        calculate(sheet, "موازنه واکنش");
        assertTrue(has(sheet, "4 Fe + 3 O₂ → 2 Fe₂O₃"));
        field(sheet, "Cr2O72-").setText("H2O -> CO2");
        calculate(sheet, "موازنه واکنش");
        assertTrue(has(sheet, "بررسی ورودی"));
        assertTrue(has(sheet, "واکنش قابل موازنه نیست"));
    }

    @Test
    public void titrationAtHalfEquivalenceGivesThePkaAndAnEmptyFieldIsReported() {
        View sheet = chemistry();
        click(sheet, "اسید و باز");
        click(sheet, "تیتراسیون");
        List<View> fields = views(sheet, v -> v instanceof EditText);
        String[] typed = {"0.1", "25", "4.76", "0.1", "12.5"};
        for (int i = 0; i < typed.length; i++) ((EditText) fields.get(i + 1)).setText(typed[i]);
        calculate(sheet, "محاسبه");
        assertTrue(has(sheet, "12.50 mL برابر 4.760"));
        ((EditText) fields.get(1)).setText("");
        calculate(sheet, "محاسبه");
        assertTrue(has(sheet, "بررسی ورودی"));
    }

    @Test
    public void convertsAPressure() {
        click(dialog(), "تبدیل واحدها");
        View sheet = dialog();
        field(sheet, "1").setText("2");
        click(sheet, "تبدیل");
        assertTrue(has(sheet, "202.65 kPa"));
        assertTrue(has(sheet, "1520.00 mmHg"));
    }
}
