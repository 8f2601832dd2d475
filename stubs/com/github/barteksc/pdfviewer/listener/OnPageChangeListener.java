// Stand-in for the PDF viewer library's OnPageChangeListener: told the zero-based page shown.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
