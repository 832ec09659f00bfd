/*
 * The launcher's Robolectric-hosted run: it starts the real MainActivity, prints the texts on
 * screen, follows the taps given in -Dtaps="label1;label2" (printing the texts after each), and
 * saves a screenshot of the last screen (-Dscreenshot, default target/screenshot.png).
 */
package ir.jalderex.cornellnotes.launcher;

import ir.jalderex.cornellnotes.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppWindow {
    @Test
    public void show() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("jozvesho-cloud-api", 0).edit()
                .putString("api_base_url", System.getProperty("jozvesho.gateway.url", ""))
                .putString("api_keys", Launcher.GATEWAY_KEY).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("jazve-social", 0).edit()
                .putString("endpoint", System.getProperty("jazve.social.url", "")).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        print("start");
        String taps = System.getProperty("taps", "");
        for (String label : taps.split(";")) {
            if (label.trim().isEmpty()) continue;
            Screen.tap(label.trim());
            print("after tapping " + label.trim());
        }
        String path = System.getProperty("screenshot", "target/screenshot.png");
        Screen.screenshot(path);
        System.out.println("screenshot: " + path);
    }

    private static void print(String heading) {
        System.out.println("== " + heading);
        for (String text : Screen.texts()) System.out.println(text);
    }
}
