// Stand-in for the PDF viewer library's PDFView: it reads the document with Apache PDFBox (page
// count, page sizes, outline) and keeps the current page and the scroll offsets of pages laid one
// below the other, each scaled to the view by the fit policy, but it draws no pages.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.shockwave.pdfium.PdfDocument;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PDFView extends View {
    private static final String TAG = PDFView.class.getSimpleName();

    private float[] pageWidths = new float[0];
    private float[] pageHeights = new float[0];
    private float maxPageWidth;
    private float maxPageHeight;
    private List<PdfDocument.Bookmark> tableOfContents = new ArrayList<>();
    private FitPolicy pageFitPolicy;
    private boolean fitEachPage;
    private OnPageChangeListener onPageChangeListener;
    private int currentPage;
    private float currentXOffset;
    private float currentYOffset;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    public void jumpTo(int page) {
        if (pageHeights.length == 0) {
            return;
        }
        currentPage = Math.max(0, Math.min(page, pageHeights.length - 1));
        currentYOffset = clampedYOffset(-pageTop(currentPage));
        onPageChangeListener.onPageChanged(currentPage, pageHeights.length);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void moveTo(float offsetX, float offsetY) {
        currentXOffset = offsetX;
        currentYOffset = clampedYOffset(offsetY);
        int page = 0;
        while (page < pageHeights.length - 1 && pageTop(page + 1) <= -currentYOffset) {
            page++;
        }
        if (page != currentPage) {
            currentPage = page;
            onPageChangeListener.onPageChanged(page, pageHeights.length);
        }
    }

    public float getCurrentXOffset() {
        return currentXOffset;
    }

    public float getCurrentYOffset() {
        return currentYOffset;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (direction < 0) {
            return currentYOffset < 0;
        }
        return currentYOffset + pageTop(pageHeights.length) > getHeight();
    }

    public List<PdfDocument.Bookmark> getTableOfContents() {
        return tableOfContents;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The pages are scaled to the new size, so the current page is placed at the top again.
        currentYOffset = clampedYOffset(-pageTop(currentPage));
    }

    // The page's height in the view: the whole page is scaled to the view's width, or with BOTH to
    // fit the view; without fitEachPage every page takes the scale of the largest one.
    private float scaledPageHeight(int page) {
        float width = fitEachPage ? pageWidths[page] : maxPageWidth;
        float height = fitEachPage ? pageHeights[page] : maxPageHeight;
        float scale = getWidth() / width;
        if (pageFitPolicy == FitPolicy.BOTH) {
            scale = Math.min(scale, getHeight() / height);
        }
        return pageHeights[page] * scale;
    }

    private float pageTop(int page) {
        float top = 0;
        for (int i = 0; i < page; i++) {
            top += scaledPageHeight(i);
        }
        return top;
    }

    private float clampedYOffset(float offsetY) {
        return Math.min(0, Math.max(offsetY, getHeight() - pageTop(pageHeights.length)));
    }

    private static List<PdfDocument.Bookmark> readOutline(PDDocument document, PDOutlineNode node) throws IOException {
        List<PdfDocument.Bookmark> bookmarks = new ArrayList<>();
        if (node != null) {
            for (PDOutlineItem item : node.children()) {
                PDPage page = item.findDestinationPage(document);
                int pageIdx = page == null ? -1 : document.getPages().indexOf(page);
                bookmarks.add(new PdfDocument.Bookmark(item.getTitle(), pageIdx, readOutline(document, item)));
            }
        }
        return bookmarks;
    }

    public class Configurator {
        private final Uri uri;
        private int defaultPage;
        private OnPageChangeListener onPageChangeListener;
        private OnLoadCompleteListener onLoadCompleteListener;
        private FitPolicy pageFitPolicy = FitPolicy.WIDTH;
        private boolean fitEachPage;

        private Configurator(Uri uri) {
            this.uri = uri;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this; // nothing is drawn, so there is nothing to swipe
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this; // the pages always lie one below the other
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this; // nothing is rendered
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            return this; // the stand-in handle draws nothing
        }

        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
            this.pageFitPolicy = pageFitPolicy;
            return this;
        }

        public Configurator fitEachPage(boolean fitEachPage) {
            this.fitEachPage = fitEachPage;
            return this;
        }

        // Reads the document, shows the default page and tells the listeners; a file that can't be
        // read is logged and tells neither.
        public void load() {
            try (InputStream in = getContext().getContentResolver().openInputStream(uri);
                 PDDocument document = Loader.loadPDF(in.readAllBytes())) {
                // The outline is read first, so a document that fails there leaves the view as it was.
                tableOfContents = readOutline(document, document.getDocumentCatalog().getDocumentOutline());
                int pageCount = document.getNumberOfPages();
                pageWidths = new float[pageCount];
                pageHeights = new float[pageCount];
                maxPageWidth = 0;
                maxPageHeight = 0;
                for (int i = 0; i < pageCount; i++) {
                    PDRectangle size = document.getPage(i).getMediaBox();
                    pageWidths[i] = size.getWidth();
                    pageHeights[i] = size.getHeight();
                    maxPageWidth = Math.max(maxPageWidth, pageWidths[i]);
                    maxPageHeight = Math.max(maxPageHeight, pageHeights[i]);
                }
            } catch (IOException e) {
                Log.e(TAG, "Could not read " + uri, e);
                return;
            }
            PDFView.this.pageFitPolicy = pageFitPolicy;
            PDFView.this.fitEachPage = fitEachPage;
            PDFView.this.onPageChangeListener = onPageChangeListener;
            jumpTo(defaultPage);
            onLoadCompleteListener.loadComplete(pageHeights.length);
        }
    }
}
