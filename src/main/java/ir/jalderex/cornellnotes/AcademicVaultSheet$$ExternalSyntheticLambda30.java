/*
 * Runnable that keeps four String arrays, an int array and a Runnable array by reference and, each
 * time run is called, hands them to AcademicVaultSheet._lambda$show$12, so that method sees
 * whatever the shared arrays hold at that moment.
 */
package ir.jalderex.cornellnotes;

public final class AcademicVaultSheet$$ExternalSyntheticLambda30 implements Runnable {
    public final String[] f$0;
    public final String[] f$1;
    public final String[] f$2;
    public final String[] f$3;
    public final int[] f$4;
    public final Runnable[] f$5;

    public AcademicVaultSheet$$ExternalSyntheticLambda30(String[] firstTexts, String[] secondTexts, String[] thirdTexts, String[] fourthTexts, int[] counts, Runnable[] runnables) {
        this.f$0 = firstTexts;
        this.f$1 = secondTexts;
        this.f$2 = thirdTexts;
        this.f$3 = fourthTexts;
        this.f$4 = counts;
        this.f$5 = runnables;
    }

    @Override
    public final void run() {
        AcademicVaultSheet._lambda$show$12(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
