/*
 * Runnable that captures twenty-three values, among them an input field, several layouts, a scroll
 * view, a dialog and arrays of shelves, texts, counts, runnables and flags. On each run it passes
 * all of them in order to AcademicVaultSheet.renderResults. The arrays are held by reference, so
 * each run sees their current elements, and writes the called method makes to them reach every
 * other holder of those arrays.
 */
package ir.jalderex.cornellnotes;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.BiConsumer;

public final class VaultRenderRunnable implements Runnable {
    public final EditText searchInput;
    public final TextView clearBtn;
    public final LinearLayout chipBarWrapper;
    public final LinearLayout topStack;
    public final LinearLayout content;
    public final AcademicVault.CourseShelf[] activeShelf;
    public final Context context;
    public final JazveViews jazveViews;
    public final JazveTheme jazveTheme;
    public final int cw;
    public final Dialog dialog;
    public final boolean wide;
    public final String[] activeMajor;
    public final Runnable[] renderRef;
    public final String[] activeSubCourse;
    public final String[] activeStyle;
    public final String[] activeLang;
    public final String[] activeSort;
    public final int[] visibleLimit;
    public final ScrollView scroll;
    public final Runnable clearSearch;
    public final boolean[] listViewMode;
    public final BiConsumer onOpen;

    /**
     * Assigns the arguments in order to searchInput through onOpen; run passes them on in exactly
     * this order, so adding or reordering a captured value means changing both together.
     */
    public VaultRenderRunnable(EditText searchInput, TextView clearBtn, LinearLayout chipBarWrapper, LinearLayout topStack, LinearLayout content, AcademicVault.CourseShelf[] activeShelf, Context context, JazveViews jazveViews, JazveTheme jazveTheme, int cw, Dialog dialog, boolean wide, String[] activeMajor, Runnable[] renderRef, String[] activeSubCourse, String[] activeStyle, String[] activeLang, String[] activeSort, int[] visibleLimit, ScrollView scroll, Runnable clearSearch, boolean[] listViewMode, BiConsumer onOpen) {
        this.searchInput = searchInput;
        this.clearBtn = clearBtn;
        this.chipBarWrapper = chipBarWrapper;
        this.topStack = topStack;
        this.content = content;
        this.activeShelf = activeShelf;
        this.context = context;
        this.jazveViews = jazveViews;
        this.jazveTheme = jazveTheme;
        this.cw = cw;
        this.dialog = dialog;
        this.wide = wide;
        this.activeMajor = activeMajor;
        this.renderRef = renderRef;
        this.activeSubCourse = activeSubCourse;
        this.activeStyle = activeStyle;
        this.activeLang = activeLang;
        this.activeSort = activeSort;
        this.visibleLimit = visibleLimit;
        this.scroll = scroll;
        this.clearSearch = clearSearch;
        this.listViewMode = listViewMode;
        this.onOpen = onOpen;
    }

    @Override
    public final void run() {
        // Nothing is cached between runs; each call passes the same field references again,
        // including the one dialog and the one set of layouts.
        AcademicVaultSheet.renderResults(this.searchInput, this.clearBtn, this.chipBarWrapper, this.topStack, this.content, this.activeShelf, this.context, this.jazveViews, this.jazveTheme, this.cw, this.dialog, this.wide, this.activeMajor, this.renderRef, this.activeSubCourse, this.activeStyle, this.activeLang, this.activeSort, this.visibleLimit, this.scroll, this.clearSearch, this.listViewMode, this.onOpen);
    }
}
