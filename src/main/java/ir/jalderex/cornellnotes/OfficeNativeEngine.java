/*
 * Binds Java to the native jozve_office library, which parses and saves DOCX, spreadsheet and PPTX
 * files and reads media out of DOCX archives. Results come back as strings or bytes. The library
 * is loaded once, when the class initialises. Callers should check isAvailable first, because
 * calling a native method whose library never loaded throws UnsatisfiedLinkError.
 */
package ir.jalderex.cornellnotes;

final class OfficeNativeEngine {
    private static final boolean LOADED;

    static {
        boolean loaded = false;
        try {
            // Any Throwable, including UnsatisfiedLinkError, leaves LOADED false instead of
            // failing class initialisation.
            System.loadLibrary("jozve_office");
            loaded = true;
        } catch (Throwable ignored) {
            // Library missing: native office features stay unavailable.
        }
        LOADED = loaded;
    }

    private OfficeNativeEngine() {}

    static boolean isAvailable() {
        return LOADED;
    }

    static native String parseDocxDocument(String path);

    static native String saveDocxDocument(String document, String path, String exportFormat);

    static native String parseSpreadsheet(String path, int maxRowsPerSheet);

    static native String saveSpreadsheet(String workbook, String path);

    static native byte[] readZipMedia(String docxPath, String mediaPath);

    // --- Presentation Engine ---
    static native String parsePptxDeck(String path);
    /**
     * Each PPTX edit takes a source path and a separate outputPath, and most also take a slide
     * index.
     */
    static native String updatePptxShapeText(String path, String outputPath, int slideIndex, String shapeId, String text, String style, int fontSize, int color);
    static native String addPptxTextBox(String path, String outputPath, int slideIndex, String text, String style, int fontSize);
    static native String addPptxSlide(String path, String outputPath, String title, String body);
    static native String deletePptxSlide(String path, String outputPath, int slideIndex);
    static native String deletePptxElement(String path, String outputPath, int slideIndex, String elementId);
    static native String addPptxImage(String path, String outputPath, int slideIndex, String imagePath);
}
