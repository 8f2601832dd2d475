// Stand-in for the PDF viewer library's OnLoadCompleteListener: told once a document is read.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
