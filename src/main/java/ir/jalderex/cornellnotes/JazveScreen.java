/*
 * A snapshot of the window's size class, taken from the display metrics when of() is called.
 * widthDp and heightDp are the rounded dp sizes; the flags classify the window for page padding
 * and layout choices: wide from 640 dp, short landscape when landscape and under 480 dp high,
 * compact portrait when portrait and under 600 dp wide, narrow phone under 360 dp wide.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.util.DisplayMetrics;

final class JazveScreen {
    final int widthDp;
    final int heightDp;

    private JazveScreen(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    static JazveScreen of(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = Math.max(1f, metrics.density);
        return new JazveScreen(Math.round(metrics.widthPixels / density),
                Math.round(metrics.heightPixels / density));
    }

    boolean isWide() {
        return widthDp >= 640;
    }

    boolean isShortLandscape() {
        return widthDp > heightDp && heightDp < 480;
    }

    boolean isCompactPortrait() {
        return heightDp >= widthDp && widthDp < 600;
    }

    boolean isNarrowPhone() {
        return widthDp < 360;
    }

    float pagePadHDp() {
        return isWide() ? 32f : isNarrowPhone() ? 12f : 18f;
    }

    float pagePadTopDp() {
        return isShortLandscape() ? 8f : 16f;
    }

    /** The bottom pad leaves room for the floating navigation bar when it overlays the page. */
    float pagePadBottomDp(boolean aboveNavigation) {
        return aboveNavigation ? 96f - (isShortLandscape() ? 24f : 0f) : 16f;
    }
}
