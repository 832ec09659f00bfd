/*
 * Defers a shelf-loading step: run passes an int, a boolean, a raw List, six more ints, two labels
 * and a second boolean to the activity. The primitives and strings are fixed when the runnable is
 * built, while the List is shared and may change before run.
 */
package ir.jalderex.cornellnotes;

import java.util.List;

// Runs the load shelf callback
final class LoadShelfRunnable implements Runnable {
    private final MainActivity activity;
    private final int index;
    private final boolean flag;
    private final List list;
    /**
     * index1 to index6 share the int type and reach the activity by position. Their order must
     * match the activity's parameters exactly, because a swap would compile silently.
     */
    private final int index1;
    private final int index2;
    private final int index3;
    private final int index4;
    private final int index5;
    private final int index6;
    private final String label1;
    private final String label2;
    private final boolean flag1;

    LoadShelfRunnable(MainActivity activity, int index, boolean flag, List list, int index1, int index2, int index3, int index4, int index5, int index6, String label1, String label2, boolean flag1) {
        this.activity = activity;
        this.index = index;
        this.flag = flag;
        this.list = list;
        this.index1 = index1;
        this.index2 = index2;
        this.index3 = index3;
        this.index4 = index4;
        this.index5 = index5;
        this.index6 = index6;
        this.label1 = label1;
        this.label2 = label2;
        this.flag1 = flag1;
    }

    @Override
    public final void run() {
        activity._lambda$loadShelf$198$ir_jalderex_cornellnotes_MainActivity(this.index, this.flag, this.list, this.index1, this.index2, this.index3, this.index4, this.index5, this.index6, this.label1, this.label2, this.flag1);
    }
}
