/*
 * Loads a PDF, strips active content and, if anything was removed, stamps every page with a
 * translucent diagonal mark and saves the result to a temporary file. load keeps a copy of the
 * input in tempFile and opens the document. clean then walks the catalog, its additional actions,
 * name trees, URI dictionary, AcroForm fields and each page's annotations and actions, and each
 * step reports whether it changed something. All action checks end in isSafeAction, which keeps
 * only GoTo, Named, Hide and Thread actions and follows their Next chains. load must come before
 * clean, the getters read the files that load and clean wrote, and release closes the document and
 * deletes both files.
 */
package com.beltavia.io.pdfclean;

import com.beltavia.io.sanitizer.Sanitizer;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDDestinationOrAction;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionFactory;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionHide;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionThread;
import org.apache.pdfbox.pdmodel.interactive.action.PDAnnotationAdditionalActions;
import org.apache.pdfbox.pdmodel.interactive.action.PDDocumentCatalogAdditionalActions;
import org.apache.pdfbox.pdmodel.interactive.action.PDFormFieldAdditionalActions;
import org.apache.pdfbox.pdmodel.interactive.action.PDPageAdditionalActions;
import org.apache.pdfbox.pdmodel.interactive.action.PDURIDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.util.Matrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfCleaner implements Sanitizer {
    private static final Logger LOG = LoggerFactory.getLogger(PdfCleaner.class);

    private static final String MARK_TEXT = "BEREINIGT DURCH PDF-CLEANER\u2122";
    /**
     * Font size in points; stampPage also uses it to scale Helvetica's 1000-unit glyph widths.
     */
    private static final int MARK_FONT_SIZE = 53;

    /**
     * Created by the first clean that changes something, and holds the saved result; stays null
     * otherwise.
     */
    private File cleanedFile = null;

    /**
     * Holds a copy of the loaded input, so getOriginalStream can return the unmodified bytes after
     * cleaning.
     */
    private File tempFile = null;

    // The PDF document to be sanitized.
    private PDDocument document;

    // Set to true if the document is not to be closed after operations. Caller has to close it later.
    private boolean keepDocumentOpen;

    // Set to true if signed documents are to be retained as is. False to sanitize.
    // Default value is false.
    private boolean keepSigned;

    // Main memory limit used when loading documents. Temp files only are used
    // if memoryLimit is not positive.
    private long memoryLimit;

    /**
     * Initializes a new instance of the PDF sanitizer.
     */
    public PdfCleaner() {
    }

    /**
     * With keepDocumentOpen true, clean leaves document open so getDocument can still be used;
     * release then closes it.
     */
    public PdfCleaner(boolean keepDocumentOpen) {
        this();
        this.keepDocumentOpen = keepDocumentOpen;
    }

    /**
     * Zero or negative selects temp-file-only buffering in createMemorySettings; a positive value
     * is a main-memory byte limit. It takes effect on the next load.
     */
    public void setMemoryLimit(long memoryLimit) {
        this.memoryLimit = memoryLimit;
    }

    /**
     * Read only in clean, and only after something was found to clean.
     */
    public void setKeepSigned(boolean keepSigned) {
        this.keepSigned = keepSigned;
    }

    /**
     * Call this method when done with cleaning. Releases all resources.
     */
    public void release() {
        // Each resource is set to null after release, so a repeated call does nothing; the files
        // are deleted even if closing the document only logged an error.
        if (document != null) {
            try {
                document.close();
            } catch (IOException e) {
                LOG.warn("unexpected", e);
            }
            document = null;
        }

        if (cleanedFile != null) {
            cleanedFile.delete();
            cleanedFile = null;
        }

        if (tempFile != null) {
            tempFile.delete();
            tempFile = null;
        }
    }

    private void ensureCleanedFile() throws IOException {
        // Created once and reused by later clean calls; deleteOnExit removes it at JVM exit if
        // release is never called.
        if (cleanedFile == null) {
            cleanedFile = File.createTempFile("clean-", ".pdf");
            cleanedFile.deleteOnExit();
        }
    }

    private void ensureTempFile() throws IOException {
        // Shared by all three load overloads, so loading again overwrites the stored original.
        if (tempFile == null) {
            tempFile = File.createTempFile("temp-", ".pdf");
            tempFile.deleteOnExit();
        }
    }

    /**
     * The stream is copied to tempFile and the document is parsed from that copy; copyToFile
     * closes only the file stream, so the caller still closes its input stream.
     */
    public void load(final InputStream stream) throws InvalidPasswordException, Exception {
        ensureTempFile();
        FileUtils.copyToFile(stream, tempFile);
        document = PDDocument.load(tempFile, createMemorySettings());
    }

    /**
     * The bytes are stored in tempFile for getOriginalStream, while the document is parsed
     * directly from the array.
     */
    public void load(final byte[] bytes) throws InvalidPasswordException, Exception {
        ensureTempFile();
        FileUtils.writeBytesToFile(bytes, tempFile);
        document = PDDocument.load(bytes);
    }

    /**
     * The file is copied to tempFile for getOriginalStream, while the document itself is parsed
     * from the given file.
     */
    public void load(final File file) throws InvalidPasswordException, Exception {
        ensureTempFile();
        FileUtils.copyFile(file, tempFile);
        document = PDDocument.load(file, createMemorySettings());
    }

    // Tries to remove all disallowed structures from the document. Returns true if something was cleaned.
    public boolean clean() throws Exception {
        // Each cleaner below runs in its own if rather than in a chain of ||, so every part is
        // cleaned even after an earlier step reported a change; each cleaner also returns false
        // for a null argument.
        boolean wasCleaned = false;
        PDDocumentCatalog catalog = document.getDocumentCatalog();
        // Asked before cleaning, since flattening the form removes the signature fields.
        boolean signed = hasSignature();

        // Check if document contains any disallowed actions...
        if (cleanCatalog(catalog)) {
            wasCleaned = true;
        }

        if (cleanCatalogActions(catalog.getActions())) {
            wasCleaned = true;
        }

        if (cleanNames(catalog.getNames())) {
            wasCleaned = true;
        }

        if (cleanUri(catalog.getURI())) {
            wasCleaned = true;
        }

        if (cleanAcroForm(catalog.getAcroForm())) {
            wasCleaned = true;
        }

        // Check page contents for forbidden actiones (Js, URI, File access).
        for (PDPage page : document.getPages()) {
            if (cleanAnnotations(page.getAnnotations())) {
                wasCleaned = true;
            }

            // Page open and close actions sit in the page's additional-actions dictionary,
            // separate from its annotations.
            if (cleanPageActions(page.getActions())) {
                wasCleaned = true;
            }
        }

        if (wasCleaned) {
            // Check signatures
            if (signed && keepSigned) {
                // Document is signed, keep it unmodified and just close it
                if (!keepDocumentOpen) {
                    document.close();
                }

                // No cleaned file is written on this path, and false is returned so the caller
                // treats the document as unchanged.
                return false;
            }

            // Pages are stamped before saving so the mark is part of the saved file.
            markPages(MARK_TEXT);

            // Save the document for later retrieval and close it if not required otherwise
            ensureCleanedFile();
            // Removing the Perms entry and all encryption means the saved copy carries neither the
            // catalog's permissions dictionary nor the original security settings.
            catalog.getCOSObject().removeItem(COSName.PERMS);
            document.setAllSecurityToBeRemoved(true);
            document.save(cleanedFile);

            if (!keepDocumentOpen) {
                document.close();
            }
        }

        // False means nothing disallowed was found; then no mark is drawn and no cleaned file is
        // created, so getCleanedFile returns null unless an earlier clean made one.
        return wasCleaned;
    }

    // Returns true if the document carries a signature with a byte range.
    private boolean hasSignature() {
        try {
            List<PDSignature> sigs = document.getSignatureDictionaries();
            if (sigs != null) {
                for (PDSignature sig : sigs) {
                    // Dictionaries without a ByteRange do not count as signed; an IOException
                    // while reading them is logged and treated as unsigned.
                    if (sig.getByteRange() != null) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            LOG.warn("unexpected", e);
        }

        return false;
    }

    /**
     * Drops the whole JavaScript and EmbeddedFiles name trees rather than filtering individual
     * entries.
     */
    private boolean cleanNames(final PDDocumentNameDictionary names) {
        boolean wasCleaned = false;

        if (names != null) {
            if (names.getJavaScript() != null) {
                names.getCOSObject().removeItem(COSName.JAVA_SCRIPT);
                wasCleaned = true;
            }

            if (names.getEmbeddedFiles() != null) {
                names.getCOSObject().removeItem(COSName.EMBEDDED_FILES);
                wasCleaned = true;
            }
        }

        return wasCleaned;
    }

    /**
     * Only the Base entry is cleared; the URI dictionary itself stays in the catalog.
     */
    private boolean cleanUri(final PDURIDictionary uri) {
        boolean wasCleaned = false;

        if (uri != null && uri.getBase() != null) {
            uri.setBase(null);
            wasCleaned = true;
        }

        return wasCleaned;
    }

    private boolean cleanAnnotations(final List<PDAnnotation> annotations) {
        boolean wasCleaned = false;

        if (annotations != null) {
            List<PDAnnotation> annotationsToRemove = new ArrayList<PDAnnotation>();
            for (PDAnnotation annotation : annotations) {
                if (annotation instanceof PDAnnotationLink) {
                    if (cleanLink((PDAnnotationLink) annotation)) {
                        wasCleaned = true;
                    }
                } else if (annotation instanceof PDAnnotationWidget) {
                    // Includes form fields as well as signatures
                    if (cleanWidget((PDAnnotationWidget) annotation)) {
                        wasCleaned = true;
                    }
                } else if (annotation instanceof PDAnnotationFileAttachment) {
                    // Items cannot be removed while iterating the list
                    annotationsToRemove.add(annotation);
                } else {
                    // PDFBox has no dedicated class for RichMedia, so it is matched by subtype
                    // name and removed like a file attachment; all other remaining types go to
                    // cleanOtherAnnotation.
                    String subtype = annotation.getSubtype();
                    if ("RichMedia".equals(subtype)) {
                        annotationsToRemove.add(annotation);
                    } else if (cleanOtherAnnotation(annotation)) {
                        wasCleaned = true;
                    }
                }
            }

            // Removing all collected file attachment and rich media annotations.
            if (annotationsToRemove.size() > 0) {
                // Removal goes through the list obtained from the page; wasCleaned is set once for
                // the whole batch.
                for (PDAnnotation annot : annotationsToRemove) {
                    annotations.remove(annot);
                }

                wasCleaned = true;
            }
        }

        return wasCleaned;
    }

    private boolean cleanAcroForm(final PDAcroForm acroForm) {
        boolean wasCleaned = false;

        if (acroForm != null) {
            // Fields are not removed from the document, but all possibly stored
            // JS execution code is.
            List<PDField> fields = acroForm.getFields();

            // getFields returns only top-level fields; cleanField descends into the children
            // itself.
            for (PDField field : fields) {
                if (cleanField(field)) {
                    wasCleaned = true;
                }
            }

            if (acroForm.hasXFA()) {
                // XFA may contain JS code that cannot be sanitized, so an XFA array is removed
                // entirely. This may make the resulting document invalid.
                boolean xfaContainsArray = false;

                // An XFA packet stored as a single stream rather than an array is kept; only the
                // array form is cleared.
                if (acroForm.getXFA().getCOSObject() instanceof COSArray) {
                    xfaContainsArray = true;
                }

                if (xfaContainsArray) {
                    acroForm.setXFA(null);
                    wasCleaned = true;
                }
            }

            // To prevent loss of data we flatten the AcroForm.
            // This will keep the field text but destroy all input controls and JS.
            try {
                // Flattening runs only after a change, and it takes every field of the tree, so the
                // widgets of child fields are flattened too; true refreshes appearances first so
                // field values stay visible.
                if (wasCleaned) {
                    List<PDField> allFields = new ArrayList<PDField>();
                    for (PDField field : acroForm.getFieldTree()) {
                        allFields.add(field);
                    }
                    acroForm.flatten(allFields, true);
                }
            } catch (IOException e) {
                // A flattening failure is only logged; the action removals above are already
                // applied and wasCleaned stays true.
                LOG.warn("Failed to flatten PDAcroForm", e);
            }
        }

        return wasCleaned;
    }

    private boolean cleanField(final PDField field) {
        boolean wasCleaned = false;

        // PDTerminalField and PDNonTerminalField are separate subclasses, so at most one of the
        // two blocks below runs, and the recursion ends at terminal fields.
        if (field instanceof PDTerminalField) {
            PDTerminalField terminalField = (PDTerminalField) field;

            // K, C, F and V are the keystroke, calculate, format and validate triggers of the
            // field's additional actions.
            PDFormFieldAdditionalActions actions = field.getActions();
            if (actions != null) {
                // Clean all possible actions inside the additional actions list
                if (!isSafeAction(actions.getK())) {
                    actions.setK(null);
                    wasCleaned = true;
                }

                if (!isSafeAction(actions.getC())) {
                    actions.setC(null);
                    wasCleaned = true;
                }

                if (!isSafeAction(actions.getF())) {
                    actions.setF(null);
                    wasCleaned = true;
                }

                if (!isSafeAction(actions.getV())) {
                    actions.setV(null);
                    wasCleaned = true;
                }
            }

            // Process the widgets of this field
            for (PDAnnotationWidget widget : terminalField.getWidgets()) {
                // Widgets are cleaned here as well as through the page annotations, so a widget
                // reached by either path loses its unsafe actions.
                if (cleanWidget(widget)) {
                    wasCleaned = true;
                }
            }
        }

        // Non-terminal fields are checked through their child fields
        if (field instanceof PDNonTerminalField) {
            PDNonTerminalField nonTerminalField = (PDNonTerminalField) field;

            for (PDField child : nonTerminalField.getChildren()) {
                if (cleanField(child)) {
                    wasCleaned = true;
                }
            }
        }

        return wasCleaned;
    }

    // Other annotations, such as screen annotations, may carry an action and additional actions
    // too; PDFBox 2.0 has no accessors for them, so the entries are read from the dictionary.
    private boolean cleanOtherAnnotation(final PDAnnotation annotation) {
        boolean wasCleaned = removeUnsafeAction(annotation.getCOSObject(), COSName.A);

        COSBase actions = annotation.getCOSObject().getDictionaryObject(COSName.AA);
        if (actions instanceof COSDictionary) {
            COSDictionary triggers = (COSDictionary) actions;
            // Iterates over a copy of the keys because removeUnsafeAction may remove entries from
            // the same dictionary.
            for (COSName trigger : new ArrayList<COSName>(triggers.keySet())) {
                if (removeUnsafeAction(triggers, trigger)) {
                    wasCleaned = true;
                }
            }
        }

        return wasCleaned;
    }

    /**
     * Builds a typed action through PDActionFactory and removes the key when isSafeAction rejects
     * it; missing or non-dictionary values are left in place and yield false.
     */
    private boolean removeUnsafeAction(final COSDictionary dict, final COSName key) {
        COSBase action = dict.getDictionaryObject(key);
        if (action instanceof COSDictionary
                && !isSafeAction(PDActionFactory.createAction((COSDictionary) action))) {
            dict.removeItem(key);
            return true;
        }

        return false;
    }

    private boolean cleanLink(final PDAnnotationLink link) {
        boolean wasCleaned = false;

        // Only the link's A entry is checked; a link that carries a destination instead of an
        // action has a null action and is kept.
        if (!isSafeAction(link.getAction())) {
            link.setAction(null);
            wasCleaned = true;
        }

        return wasCleaned;
    }

    private boolean cleanPageActions(final PDPageAdditionalActions actions) {
        boolean wasCleaned = false;

        if (actions != null) {
            // C and O are the page-close and page-open triggers.
            if (!isSafeAction(actions.getC())) {
                actions.setC(null);
                wasCleaned = true;
            }

            if (!isSafeAction(actions.getO())) {
                actions.setO(null);
                wasCleaned = true;
            }
        }

        return wasCleaned;
    }

    private boolean cleanCatalog(final PDDocumentCatalog catalog) {
        boolean wasCleaned = false;

        // A failure to read OpenAction is logged and treated as no action.
        PDDestinationOrAction openAction = null;
        try {
            openAction = catalog.getOpenAction();
        } catch (IOException e) {
            LOG.warn("Unable to obtain 'OpenAction'.", e);
        }
        // OpenAction may also be a plain destination, which is not a PDAction and is kept
        // unchanged.
        if (openAction instanceof PDAction) {
            PDAction action = (PDAction) openAction;

            if (!isSafeAction(action)) {
                catalog.setOpenAction(null);
                wasCleaned = true;
            }
        }

        return wasCleaned;
    }

    private boolean cleanCatalogActions(final PDDocumentCatalogAdditionalActions actions) {
        boolean wasCleaned = false;

        if (actions != null) {
            // DP, DS, WC, WP and WS are the document-level did-print, did-save, will-close,
            // will-print and will-save triggers.
            if (!isSafeAction(actions.getDP())) {
                actions.setDP(null);
                wasCleaned = true;
            }

            if (!isSafeAction(actions.getDS())) {
                actions.setDS(null);
                wasCleaned = true;
            }

            if (!isSafeAction(actions.getWC())) {
                actions.setWC(null);
                wasCleaned = true;
            }

            if (!isSafeAction(actions.getWP())) {
                actions.setWP(null);
                wasCleaned = true;
            }

            if (!isSafeAction(actions.getWS())) {
                actions.setWS(null);
                wasCleaned = true;
            }
        }

        return wasCleaned;
    }

    private boolean cleanWidget(final PDAnnotationWidget widget) {
        boolean wasCleaned = false;

        // The widget's own A action and each of its ten additional-action triggers are checked,
        // and each rejected entry is cleared on its own.
        if (!isSafeAction(widget.getAction())) {
            widget.setAction(null);
            wasCleaned = true;
        }

        PDAnnotationAdditionalActions actions = widget.getActions();
        if (actions != null) {
            if (!isSafeAction(actions.getBl())) {
                actions.setBl(null);
                wasCleaned = true;
            }

            if (!isSafeAction(actions.getD())) {
                actions.setD(null);
                wasCleaned = true;
            }

            if (!isSafeAction(actions.getE())) {
                actions.setE(null);
                wasCleaned = true;
            }

            if (!isSafeAction(actions.getFo())) {
                actions.setFo(null);
                wasCleaned = true;
            }

            if (!isSafeAction(actions.getPC())) {
                actions.setPC(null);
                wasCleaned = true;
            }

            if (!isSafeAction(actions.getPI())) {
                actions.setPI(null);
                wasCleaned = true;
            }

            if (!isSafeAction(actions.getPO())) {
                actions.setPO(null);
                wasCleaned = true;
            }

            if (!isSafeAction(actions.getPV())) {
                actions.setPV(null);
                wasCleaned = true;
            }

            if (!isSafeAction(actions.getU())) {
                actions.setU(null);
                wasCleaned = true;
            }

            if (!isSafeAction(actions.getX())) {
                actions.setX(null);
                wasCleaned = true;
            }
        }

        return wasCleaned;
    }

    private boolean isSafeAction(final PDAction action) {
        // Each top-level check starts with a fresh identity set, so visited state never carries
        // over between checks.
        return isSafeAction(action, Collections.newSetFromMap(new IdentityHashMap<COSDictionary, Boolean>()));
    }

    private boolean isSafeAction(final PDAction action, final Set<COSDictionary> visited) {
        if (action == null) {
            // A null action passes, so callers can hand absent triggers straight in.
            return true;
        }
        // The set compares dictionaries by identity; an action already seen is not checked again,
        // which stops cycles in Next. Example: for A followed by B followed by A, A and B are each
        // checked once, and the result depends only on their types.
        if (!visited.add(action.getCOSObject())) {
            return true;
        }
        // Only document-internal navigation and display actions are kept; all other
        // action types (URI, JavaScript, Launch, SubmitForm, ImportData, GoToR, ...) are removed.
        if (!(action instanceof PDActionGoTo
                || action instanceof PDActionNamed
                || action instanceof PDActionHide
                || action instanceof PDActionThread)) {
            return false;
        }
        // Every follow-up action in Next must also pass, so a JavaScript action at the end of a
        // GoTo chain rejects the root action too.
        List<PDAction> next = action.getNext();
        if (next != null) {
            for (PDAction n : next) {
                if (!isSafeAction(n, visited)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads the saved file fully into memory; returns null, after logging, if reading fails.
     */
    public byte[] getCleanedBytes() {
        try {
            return FileUtils.readFile(cleanedFile);
        } catch (IOException e) {
            LOG.warn("unexpected", e);
        }

        return null;
    }

    public File getCleanedFile() {
        return cleanedFile;
    }

    /**
     * The caller must close the returned stream; returns null after logging if the cleaned file
     * cannot be opened.
     */
    public InputStream getCleanedStream() {
        try {
            return new FileInputStream(cleanedFile);
        } catch (FileNotFoundException e) {
            LOG.warn("unexpected", e);
        }

        return null;
    }

    /**
     * Returns the copy made by load, untouched by cleaning; returns null after logging if it
     * cannot be opened.
     */
    public InputStream getOriginalStream() {
        try {
            return new FileInputStream(tempFile);
        } catch (FileNotFoundException e) {
            LOG.warn("Original stream was not stored.", e);
        }

        return null;
    }

    /**
     * Returns the live PDDocument; after clean without keepDocumentOpen it is closed, and after
     * release it is null.
     */
    public Object getDocument() {
        return document;
    }

    private void markPages(String message) {
        // An IOException on one page is logged and the remaining pages are still stamped.
        for (PDPage page : document.getPages()) {
            try {
                stampPage(message, page);
            } catch (IOException e) {
                LOG.warn("Unable to mark infected PDF file.", e);
            }
        }
    }

    private MemoryUsageSetting createMemorySettings() {
        // Example: 0 or -1 keeps the parsed document in temp files only; 50,000,000 keeps up to
        // that many bytes in memory before spilling to temp files.
        if (memoryLimit <= 0) {
            return MemoryUsageSetting.setupTempFileOnly();
        } else {
            return MemoryUsageSetting.setupMixed(memoryLimit);
        }
    }

    private void stampPage(String message, PDPage page) throws IOException {
        // Appends a compressed content stream after the existing page content, so the mark is
        // drawn over it.
        PDPageContentStream cs = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true);

        PDRectangle mediaBox = page.getMediaBox();

        // The message is drawn diagonally across the media box and scaled down horizontally
        // if it is wider than 80% of the diagonal.
        PDFont font = PDType1Font.HELVETICA_BOLD;
        // Example for A4 (595 by 842 pt): the diagonal is about 1031 pt, so maxWidth is about 825
        // pt, and a text 1000 pt wide would get scale 0.825.
        double diagonal = Math.hypot(mediaBox.getWidth(), mediaBox.getHeight());
        double maxWidth = diagonal * 0.8;

        // Glyph widths come in units of 1/1000 of the font size, hence the division by 1000 before
        // multiplying by 53.
        float textWidth = font.getStringWidth(message) / 1000.0f * MARK_FONT_SIZE;
        float textHeight = font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * MARK_FONT_SIZE;
        // For A4 the angle is atan(842/595), about 0.956 rad or 54.8 degrees, the slope of the
        // diagonal from lower left to upper right.
        double angle = Math.atan(mediaBox.getHeight() / mediaBox.getWidth());

        float scale = 1f;
        if (textWidth > maxWidth) {
            scale = (float) maxWidth / textWidth;
        }

        // PDFBox composes these so that glyph coordinates are first scaled horizontally, then
        // shifted left by half the scaled width and down by a third of the text height, then
        // rotated, and finally moved to the media-box centre, so the text is centred on the page
        // along the diagonal.
        Matrix matrix = Matrix.getTranslateInstance(mediaBox.getLowerLeftX(), mediaBox.getLowerLeftY());
        matrix.translate(mediaBox.getWidth() / 2f, mediaBox.getHeight() / 2f);
        matrix.rotate(angle); // radians, counter-clockwise
        matrix.translate(-(textWidth / 2f) * scale, -(textHeight / 3f));
        matrix.scale(scale, 1);
        cs.transform(matrix);

        cs.beginText();
        cs.setFont(font, MARK_FONT_SIZE);
        cs.setRenderingMode(RenderingMode.FILL_STROKE);
        cs.setStrokingColor(Color.BLACK);
        cs.setNonStrokingColor(Color.BLACK);
        // for transparency
        PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
        // With FILL_STROKE, these alpha values give a faint fill (0.03) and a more visible outline
        // (0.25).
        gs.setStrokingAlphaConstant(0.25f);
        gs.setNonStrokingAlphaConstant(0.03f);
        cs.setGraphicsStateParameters(gs);
        cs.showText(message);
        cs.endText();

        // Closing writes the appended content stream to the page; without it the mark would not
        // reach the saved file.
        cs.close();
    }
}
