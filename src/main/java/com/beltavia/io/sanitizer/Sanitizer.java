/*
 * Defines the lifecycle a document cleaner follows: one of the three load overloads first, then
 * clean, then the cleaned or original result, and release last.
 */
package com.beltavia.io.sanitizer;

import java.io.File;
import java.io.InputStream;

/**
 * Lifecycle of a document sanitizer: load a document, clean it, read the result, release.
 */
public interface Sanitizer {

    void load(InputStream stream) throws Exception;

    void load(byte[] bytes) throws Exception;

    void load(File file) throws Exception;

    // Returns true if something was removed.
    boolean clean() throws Exception;

    byte[] getCleanedBytes();

    /**
     * The PdfCleaner tests expect null here after a clean that removed nothing.
     */
    File getCleanedFile();

    InputStream getCleanedStream();

    InputStream getOriginalStream();

    Object getDocument();

    // Releases the document and all temp files.
    void release();
}
