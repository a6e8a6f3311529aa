package jp.co.telvezo.graphics.pdf;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

/**
 * A PDF file opened for rendering page by page, in the manner of android.graphics.pdf.PdfRenderer.
 * Pages are drawn by Apache PDFBox through Java2D, so the class works only where java.awt is
 * present (see {@link #isAvailable()}).
 */
public class PdfDocument {

    private static Boolean sAvailable = null;

    private final PDDocument mDocument;
    private final PDFRenderer mRenderer;

    /**
     * @return true if pages can be rendered here (Java2D is present)
     */
    public static synchronized boolean isAvailable() {
        if (sAvailable == null) {
            boolean available;
            try {
                Class.forName("java.awt.image.BufferedImage");
                available = true;
            } catch (ClassNotFoundException | LinkageError e) {
                available = false;
            }
            sAvailable = available;
        }
        return sAvailable;
    }

    /**
     * Reads the whole document from the descriptor, which is closed afterwards.
     *
     * @param fd a PDF file opened for reading
     * @throws IOException if it cannot be read or is not a PDF
     */
    public PdfDocument(ParcelFileDescriptor fd) throws IOException {
        final InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd);
        try {
            mDocument = PDDocument.load(in);
        } finally {
            in.close();
        }
        mRenderer = new PDFRenderer(mDocument);
    }

    public int getPageCount() {
        return mDocument.getNumberOfPages();
    }

    public Page openPage(int index) {
        if (index < 0 || index >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page index: " + index);
        }
        return new Page(index);
    }

    /**
     * One page. Its size is in points (1/72 inch) as it is shown, after the page's rotation.
     */
    public class Page {

        private final int mIndex;
        private final int mWidth;
        private final int mHeight;
        private boolean mClosed = false;

        private Page(int index) {
            mIndex = index;
            final PDPage page = mDocument.getPage(index);
            final PDRectangle box = page.getCropBox();
            final boolean turned = (page.getRotation() % 180) != 0;
            mWidth = Math.round(turned ? box.getHeight() : box.getWidth());
            mHeight = Math.round(turned ? box.getWidth() : box.getHeight());
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        /**
         * Draws the page on white, stretched to the whole bitmap.
         *
         * @param destination an ARGB_8888 bitmap
         */
        public void render(Bitmap destination) {
            if (mClosed) {
                throw new IllegalStateException("Already closed");
            }
            final int width = destination.getWidth();
            final int height = destination.getHeight();
            final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            final Graphics2D graphics = image.createGraphics();
            try {
                graphics.setBackground(Color.WHITE);
                graphics.clearRect(0, 0, width, height);
                graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // PDFBox documents are not thread-safe.
                synchronized (mDocument) {
                    mRenderer.renderPageToGraphics(mIndex, graphics,
                            (float) width / mWidth, (float) height / mHeight);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot render page " + mIndex, e);
            } finally {
                graphics.dispose();
            }
            final int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        public void close() {
            mClosed = true;
        }
    }
}
