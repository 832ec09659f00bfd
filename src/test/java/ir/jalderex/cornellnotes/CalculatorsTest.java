package ir.jalderex.cornellnotes;

import static ir.jalderex.cornellnotes.Harness.dialog;
import static ir.jalderex.cornellnotes.Harness.field;
import static ir.jalderex.cornellnotes.Harness.find;
import static ir.jalderex.cornellnotes.Harness.showing;
import static ir.jalderex.cornellnotes.Harness.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;

import ir.jalderex.cornellnotes.launcher.Screen;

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
    /** Starts the app on the tools tab and opens the formula and calculation sheet. */
    @Before
    public void formulaSheet() {
        StudentProfile.completeOnboarding(RuntimeEnvironment.getApplication(), "شیمی", null);
        Robolectric.buildActivity(MainActivity.class).setup();
        Screen.tap(JazveNavigation.LABELS[2]);
        Screen.tap("فرمول و محاسبه");
    }

    private View chemistry() {
        Screen.tap("شیمی و آزمایشگاه");
        return dialog();
    }

    /** The calculate button of the open tool form (the quick solver's comes first). */
    private static void calculate(View sheet, String label) {
        List<View> buttons = showing(sheet, label);
        Screen.tap(buttons.get(buttons.size() - 1));
    }

    @Test
    public void balancesAnEquationAndRejectsAnUnbalanceableOne() {
        View sheet = chemistry();
        Screen.tap("موازنه واکنش");
        field(sheet, "Cr2O72-").setText("Fe + O2 -> Fe2O3");
        calculate(sheet, "موازنه واکنش");
        assertNotNull(find(sheet, "4 Fe + 3 O₂ → 2 Fe₂O₃"));
        field(sheet, "Cr2O72-").setText("H2O -> CO2");
        calculate(sheet, "موازنه واکنش");
        assertNotNull(find(sheet, "بررسی ورودی"));
        assertNotNull(find(sheet, "واکنش قابل موازنه نیست"));
    }

    @Test
    public void titrationAtHalfEquivalenceGivesThePkaAndAnEmptyFieldIsReported() {
        View sheet = chemistry();
        Screen.tap("اسید و باز");
        Screen.tap("تیتراسیون");
        List<View> fields = views(sheet, v -> v instanceof EditText);
        String[] typed = {"0.1", "25", "4.76", "0.1", "12.5"};
        for (int i = 0; i < typed.length; i++) ((EditText) fields.get(i + 1)).setText(typed[i]);
        calculate(sheet, "محاسبه");
        assertNotNull(find(sheet, "12.50 mL برابر 4.760"));
        ((EditText) fields.get(1)).setText("");
        calculate(sheet, "محاسبه");
        assertNotNull(find(sheet, "بررسی ورودی"));
    }

    @Test
    public void quickSolverGivesThePhOfANamedAcidAndLanthanumHasItsOwnConfiguration() {
        ChemistryCalculatorEngine.CalcResult ph = ChemistryCalculatorEngine.omniSolve("ph CH3COOH 0.1M pka=4.76");
        assertEquals("pH = 2.883  |  pOH = 11.117", ph.headline);
        assertEquals("[Xe] 5d¹ 6s²", ChemistryCalculatorEngine.electronConfiguration(57));
    }

    @Test
    public void convertsAPressure() {
        Screen.tap("تبدیل واحدها");
        View sheet = dialog();
        field(sheet, "1").setText("2");
        Screen.tap("تبدیل");
        assertNotNull(find(sheet, "202.65 kPa"));
        assertNotNull(find(sheet, "1520.00 mmHg"));
    }
}
