/*
 * Runnable that keeps four String arrays, an int array and a Runnable array by reference and, each
 * time run is called, hands them to AcademicVaultSheet.resetVaultFilters, so that method sees
 * whatever the shared arrays hold at that moment.
 */
package ir.jalderex.cornellnotes;

public final class VaultResetFiltersRunnable implements Runnable {
    public final String[] activeSubCourse;
    public final String[] activeStyle;
    public final String[] activeLang;
    public final String[] activeSort;
    public final int[] visibleLimit;
    public final Runnable[] renderRef;

    public VaultResetFiltersRunnable(String[] activeSubCourse, String[] activeStyle, String[] activeLang, String[] activeSort, int[] visibleLimit, Runnable[] renderRef) {
        this.activeSubCourse = activeSubCourse;
        this.activeStyle = activeStyle;
        this.activeLang = activeLang;
        this.activeSort = activeSort;
        this.visibleLimit = visibleLimit;
        this.renderRef = renderRef;
    }

    @Override
    public final void run() {
        AcademicVaultSheet.resetVaultFilters(this.activeSubCourse, this.activeStyle, this.activeLang, this.activeSort, this.visibleLimit, this.renderRef);
    }
}
