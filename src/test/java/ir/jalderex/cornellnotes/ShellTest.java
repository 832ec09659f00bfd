/*
 * Robolectric tests of the app shell: the first-run onboarding with its consent step, the
 * release-build flags, and switching between tabs in MainActivity. The onboarding test works on a
 * fresh install, while the other tests use onboarded() to mark onboarding done before the activity
 * is built, so the tab navigation is visible from the start.
 */
package ir.jalderex.cornellnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.view.View;

import ir.jalderex.cornellnotes.launcher.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private MainActivity onboarded() {
        // Onboarding is completed in the application's storage before setup, so the new activity
        // opens straight on the tabs.
        StudentProfile.completeOnboarding(RuntimeEnvironment.getApplication(), "ریاضی", null);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void firstRunOnboardsOnceBehindConsent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before onboarding, the bottom navigation is hidden.
        assertEquals(View.GONE, activity.navigation.getVisibility());
        Screen.tap("شروع");
        // The consent dialog refuses to continue until its box is ticked.
        Screen.tap("ادامه");
        assertFalse(StudentProfile.isOnboarded(activity));
        Screen.tap("سیاست حفظ حریم خصوصی را خواندم و می پذیرم");
        Screen.tap("ادامه");
        assertTrue(StudentProfile.isOnboarded(activity));
        assertEquals(View.VISIBLE, activity.navigation.getVisibility());
        // A second start goes straight to the tabs.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.navigation.getVisibility());
        assertTrue(Screen.texts().contains(JazveNavigation.LABELS[0]));
    }

    @Test
    public void startShowsTheShellAsAReleaseBuild() {
        MainActivity activity = onboarded();
        // The test runs as a non-debuggable build, and LifetimeAccess must agree that this is not
        // a test build.
        assertEquals(0, activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
        assertFalse(LifetimeAccess.isTestBuild(activity));
        for (String label : JazveNavigation.LABELS) assertNotNull(label, Screen.find(label));
    }

    @Test
    public void tappingATabSwitchesTheContent() {
        MainActivity activity = onboarded();
        Screen.tap(JazveNavigation.LABELS[2]);
        // currentTab follows the index of the tapped label, and the previous tab's content must be
        // gone.
        assertEquals(2, activity.currentTab);
        assertNotNull(Screen.find("برنامه هفتگی و امتحان های ترم"));
        Screen.tap(JazveNavigation.LABELS[1]);
        assertEquals(1, activity.currentTab);
        assertNotNull(Screen.find("دفتر و جزوه های من"));
        assertNull(Screen.find("برنامه هفتگی و امتحان های ترم"));
    }
}
