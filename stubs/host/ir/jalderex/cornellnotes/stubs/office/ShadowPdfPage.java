/*
 * Stand-in for one page of the platform PDF renderer (android.graphics.pdf.PdfRenderer.Page): a
 * Robolectric shadow, the partner of ShadowPdfRenderer, that reports the page size in points,
 * draws the page with Apache PDFBox, scaled to the width of the caller's Bitmap, and gives the
 * page's text (PDFBox's text stripper over that page alone) as one text content, as the platform
 * does.
 */
package ir.jalderex.cornellnotes.stubs.office;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.content.PdfPageTextContent;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfPage {
    private ShadowPdfRenderer owner;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.owner = Shadow.extract(renderer);
        this.index = index;
    }

    private PDRectangle box() {
        return owner.document.getPage(index).getMediaBox();
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return Math.round(box().getWidth());
    }

    @Implementation
    protected int getHeight() {
        return Math.round(box().getHeight());
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
        float scale = destination.getWidth() / Math.max(1f, box().getWidth());
        BufferedImage image = owner.renderer.renderImage(index, scale);
        int w = Math.min(destination.getWidth(), image.getWidth());
        int h = Math.min(destination.getHeight(), image.getHeight());
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        destination.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    @Implementation
    protected List<PdfPageTextContent> getTextContents() {
        try {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(index + 1);
            stripper.setEndPage(index + 1);
            return List.of(new PdfPageTextContent(stripper.getText(owner.document)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void close() {
    }
}
