/*
 * Integration tests for PdfCleaner through the Sanitizer interface. Each test builds a document in
 * memory with PDFBox, saves it to bytes and loads it into a cleaner, then checks clean's return
 * value and, where something changed, reparses the cleaned bytes. They cover what is removed
 * (scripts, URI and launch actions, embedded files, media annotations, XFA arrays, the permissions
 * entry and encryption). They also cover what is kept (navigation actions, destinations, XFA
 * streams, and signed documents on request), the memory limit that decides on scratch files, and
 * which temp files release deletes. Every cleaner passed through track and every reloaded document
 * is released after each test.
 */
package com.beltavia.io.pdfclean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.beltavia.io.sanitizer.Sanitizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDJavascriptNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionHide;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionLaunch;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionThread;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.action.PDURIDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.pdmodel.interactive.form.PDXFAResource;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Test;

public class PdfCleanerTest {
    /**
     * Cleaners registered by track; releaseAll releases each one after the test, whether it passed
     * or not.
     */
    private final List<Sanitizer> cleaners = new ArrayList<Sanitizer>();
    /**
     * Documents opened by reload, closed after the cleaners are released.
     */
    private final List<Closeable> closeables = new ArrayList<Closeable>();

    @After
    public void releaseAll() throws IOException {
        for (Sanitizer cleaner : cleaners) {
            cleaner.release();
        }
        for (Closeable closeable : closeables) {
            closeable.close();
        }
    }

    // --- load

    @Test
    public void loadKeepsTheOriginalFromStreamBytesAndFile() throws Exception {
        byte[] pdf = save(newDoc(1));
        File file = tempFile(pdf);

        // Each overload gets its own cleaner, and all three must hand back the exact input bytes
        // as the original.
        Sanitizer fromStream = track(new PdfCleaner());
        fromStream.load(new ByteArrayInputStream(pdf));
        Sanitizer fromBytes = track(new PdfCleaner());
        fromBytes.load(pdf);
        Sanitizer fromFile = track(new PdfCleaner());
        fromFile.load(file);

        for (Sanitizer cleaner : Arrays.asList(fromStream, fromBytes, fromFile)) {
            assertArrayEquals(pdf, readAndClose(cleaner.getOriginalStream()));
        }
    }

    @Test
    public void userPasswordIsRefused() throws Exception {
        // The document has a non-empty user password, so load must throw InvalidPasswordException
        // instead of opening it.
        final byte[] pdf = encrypted(newDoc(1), "user");
        final Sanitizer cleaner = track(new PdfCleaner());
        assertThrows(InvalidPasswordException.class, () -> cleaner.load(pdf));
    }

    // --- memory

    @Test
    public void memoryLimitChoosesBetweenMainMemoryAndTempFiles() throws Exception {
        PDDocument doc = newDoc(1);
        // Gives the page a content stream, so the saved file carries drawing data besides the bare
        // page tree.
        PDPageContentStream cs = new PDPageContentStream(doc, doc.getPage(0));
        cs.addRect(10, 10, 100, 100);
        cs.fill();
        cs.close();
        byte[] pdf = save(doc);
        File file = tempFile(pdf);

        // A limit of 0 must make PDFBox create at least one scratch file while loading, for stream
        // and file input alike; 10 MiB keeps the whole load in main memory, so no new PDFBox*.tmp
        // file appears.
        assertTrue(scratchFilesWhileLoaded(0, new ByteArrayInputStream(pdf)) > 0);
        assertTrue(scratchFilesWhileLoaded(0, file) > 0);
        assertEquals(0, scratchFilesWhileLoaded(10 * 1024 * 1024, new ByteArrayInputStream(pdf)));
    }

    /**
     * Counts PDFBox*.tmp files in the system temp folder before load and again while the document
     * is loaded; the difference is what this load created. The cleaner is released here before
     * returning instead of being tracked.
     */
    private int scratchFilesWhileLoaded(long memoryLimit, Object input) throws Exception {
        int before = countFiles("PDFBox", ".tmp");
        PdfCleaner cleaner = new PdfCleaner();
        cleaner.setMemoryLimit(memoryLimit);
        if (input instanceof File) {
            cleaner.load((File) input);
        } else {
            cleaner.load((InputStream) input);
        }
        int during = countFiles("PDFBox", ".tmp");
        cleaner.release();
        return during - before;
    }

    // --- actions

    @Test
    public void cleanRemovesActionsFromCatalogPagesAnnotationsAndFields() throws Exception {
        PDDocument doc = newDoc(1);
        PDPage page = doc.getPage(0);
        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        catalog.setOpenAction(js());
        // Each additional-actions dictionary holds a script under every trigger key; the catalog,
        // page, widget, screen annotation and field each get one.
        catalog.getCOSObject().setItem(COSName.AA, actions("WC", "WS", "DS", "WP", "DP"));
        page.getCOSObject().setItem(COSName.AA, actions("O", "C"));

        PDAnnotationLink link = new PDAnnotationLink();
        link.setAction(new PDActionURI());
        PDAnnotationWidget widget = new PDAnnotationWidget();
        widget.setAction(launch());
        widget.getCOSObject().setItem(COSName.AA, actions("Bl", "D", "E", "Fo", "PC", "PI", "PO", "PV", "U", "X"));
        // A Screen annotation built as a raw dictionary with its own action and additional
        // actions.
        COSDictionary screen = new COSDictionary();
        screen.setName(COSName.SUBTYPE, "Screen");
        screen.setItem(COSName.A, launch());
        screen.setItem(COSName.AA, actions("PO", "PC", "PV", "PI"));
        page.getAnnotations().add(link);
        page.getAnnotations().add(widget);
        page.getCOSObject().getCOSArray(COSName.ANNOTS).add(screen);

        PDTextField field = textField(doc, "text");
        field.getCOSObject().setItem(COSName.AA, actions("K", "F", "V", "C"));

        Sanitizer cleaner = track(new PdfCleaner());
        cleaner.load(save(doc));
        assertTrue(cleaner.clean());

        // ISO-8859-1 maps each byte to one char, so the action type names can be searched for in
        // the raw saved file.
        String saved = new String(cleaner.getCleanedBytes(), StandardCharsets.ISO_8859_1);
        for (String type : Arrays.asList("/JavaScript", "/URI", "/Launch")) {
            assertFalse(type + " is left", saved.contains(type));
        }
        PDDocument cleaned = reload(cleaner);
        assertNull(cleaned.getDocumentCatalog().getOpenAction());
        // The link, widget and screen annotations all survive; only their actions are stripped.
        assertEquals(3, cleaned.getPage(0).getAnnotations().size());
    }

    @Test
    public void navigationActionsChainsAndDestinationsAreKept() throws Exception {
        PDActionGoTo first = new PDActionGoTo();
        PDActionGoTo second = new PDActionGoTo();
        // first and second name each other as next, forming a cycle; clean must still finish and,
        // since the chain holds only GoTo actions, report no change.
        first.setNext(Collections.<PDAction>singletonList(second));
        second.setNext(Collections.<PDAction>singletonList(first));

        // GoTo, Named, Hide and Thread actions are kept, so clean must return false for each as
        // the open action.
        for (PDAction action : Arrays.asList(new PDActionGoTo(), new PDActionNamed(), new PDActionHide(),
                new PDActionThread(), first)) {
            assertFalse(action.getSubType(), cleanOpenAction(action));
        }

        PDDocument doc = newDoc(1);
        PDPageFitDestination destination = new PDPageFitDestination();
        destination.setPage(doc.getPage(0));
        // An open action that is a destination rather than an action dictionary is kept too.
        doc.getDocumentCatalog().setOpenAction(destination);
        Sanitizer cleaner = track(new PdfCleaner());
        cleaner.load(save(doc));
        assertFalse(cleaner.clean());
    }

    @Test
    public void otherActionsAndChainsHoldingThemAreRemoved() throws Exception {
        PDActionGoTo goTo = new PDActionGoTo();
        // A kept GoTo whose next chain reaches a script still counts as a removal.
        goTo.setNext(Collections.<PDAction>singletonList(js()));

        for (PDAction action : Arrays.asList(js(), new PDActionURI(), launch(), goTo)) {
            assertTrue(action.getSubType(), cleanOpenAction(action));
        }
    }

    /**
     * Saves a one-page document with the given open action and returns what clean reports for it.
     */
    private boolean cleanOpenAction(PDAction action) throws Exception {
        PDDocument doc = newDoc(1);
        doc.getDocumentCatalog().setOpenAction(action);
        Sanitizer cleaner = track(new PdfCleaner());
        cleaner.load(save(doc));
        return cleaner.clean();
    }

    // --- content

    @Test
    public void cleanRemovesScriptsEmbeddedFilesUriBaseAndMediaAnnotations() throws Exception {
        PDDocument doc = newDoc(1);
        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        // Name trees for document scripts and embedded files, plus a URI base in the catalog, all
        // expected gone after clean.
        PDDocumentNameDictionary names = new PDDocumentNameDictionary(catalog);
        PDJavascriptNameTreeNode scripts = new PDJavascriptNameTreeNode();
        scripts.setNames(Collections.singletonMap("init", js()));
        names.setJavascript(scripts);
        PDEmbeddedFilesNameTreeNode files = new PDEmbeddedFilesNameTreeNode();
        files.setNames(Collections.singletonMap("a.txt", new PDComplexFileSpecification()));
        names.setEmbeddedFiles(files);
        catalog.setNames(names);
        PDURIDictionary uri = new PDURIDictionary();
        uri.setBase("https://example.invalid/");
        catalog.setURI(uri);

        PDPage page = doc.getPage(0);
        // A file attachment and a RichMedia annotation; unlike links and widgets, these are
        // removed from the page entirely.
        page.getAnnotations().add(new PDAnnotationFileAttachment());
        COSDictionary richMedia = new COSDictionary();
        richMedia.setItem(COSName.TYPE, COSName.ANNOT);
        richMedia.setName(COSName.SUBTYPE, "RichMedia");
        page.getCOSObject().getCOSArray(COSName.ANNOTS).add(richMedia);

        Sanitizer cleaner = track(new PdfCleaner());
        cleaner.load(save(doc));
        assertTrue(cleaner.clean());

        PDDocument cleaned = reload(cleaner);
        assertNull(cleaned.getDocumentCatalog().getNames().getJavaScript());
        assertNull(cleaned.getDocumentCatalog().getNames().getEmbeddedFiles());
        assertNull(cleaned.getDocumentCatalog().getURI().getBase());
        assertTrue(cleaned.getPage(0).getAnnotations().isEmpty());
    }

    // --- forms

    @Test
    public void xfaArrayIsRemovedAndTheFormFlattened() throws Exception {
        PDDocument doc = newDoc(1);
        PDTextField root = textField(doc, "text");
        root.setValue("Hello field");
        PDTextField child = textField(doc, "child");
        // Moved below the root field's rectangle at y 700, so the two values render in different
        // places on the page.
        child.getWidgets().get(0).setRectangle(new PDRectangle(50, 600, 200, 20));
        child.setValue("Hello child");
        PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
        PDNonTerminalField group = new PDNonTerminalField(form);
        group.setChildren(Collections.<PDField>singletonList(child));
        // The child must point to its group as parent, since the group lists it as a kid.
        child.getCOSObject().setItem(COSName.PARENT, group);
        // textField replaces the field list with only its new field on each call, so both
        // top-level entries are set here.
        form.setFields(Arrays.<PDField>asList(root, group));
        // The XFA entry is an array here; in xfaStreamIsKeptAndIsNoChange it is a stream, which
        // stays.
        form.setXFA(new PDXFAResource(new COSArray()));

        Sanitizer cleaner = track(new PdfCleaner());
        cleaner.load(save(doc));
        assertTrue(cleaner.clean());

        PDDocument cleaned = reload(cleaner);
        PDAcroForm cleanedForm = cleaned.getDocumentCatalog().getAcroForm();
        assertFalse(cleanedForm.hasXFA());
        // After flattening, fields and their widgets are gone, yet both values, including the
        // nested child's, remain as page text.
        assertTrue(cleanedForm.getFields().isEmpty());
        assertTrue(cleaned.getPage(0).getAnnotations().isEmpty());
        String text = new PDFTextStripper().getText(cleaned);
        assertTrue(text.contains("Hello field"));
        assertTrue(text.contains("Hello child"));
    }

    @Test
    public void xfaStreamIsKeptAndIsNoChange() throws Exception {
        PDDocument doc = newDoc(1);
        textField(doc, "text");
        // An XFA stream alone is not removed, so clean reports no change and the loaded document
        // still has it.
        doc.getDocumentCatalog().getAcroForm().setXFA(new PDXFAResource(doc.getDocument().createCOSStream()));

        Sanitizer cleaner = track(new PdfCleaner());
        cleaner.load(save(doc));
        assertFalse(cleaner.clean());
        assertTrue(((PDDocument) cleaner.getDocument()).getDocumentCatalog().getAcroForm().hasXFA());
    }

    // --- result

    @Test
    public void cleanedDocumentIsStampedUnencryptedAndServed() throws Exception {
        PDDocument doc = newDoc(2);
        doc.getDocumentCatalog().setOpenAction(js());
        // An empty permissions dictionary in the catalog, expected to be dropped from the cleaned
        // output.
        doc.getDocumentCatalog().getCOSObject().setItem(COSName.PERMS, new COSDictionary());
        // Encrypted, yet load must succeed without a password, unlike in userPasswordIsRefused;
        // the cleaned output must come out unencrypted.
        byte[] pdf = encrypted(doc, "");

        Sanitizer cleaner = track(new PdfCleaner());
        cleaner.load(pdf);
        assertTrue(cleaner.clean());

        // The file, byte and stream getters must all serve the same saved content.
        byte[] saved = FileUtils.readFile(cleaner.getCleanedFile());
        assertArrayEquals(saved, cleaner.getCleanedBytes());
        assertArrayEquals(saved, readAndClose(cleaner.getCleanedStream()));

        PDDocument cleaned = reload(cleaner);
        assertFalse(cleaned.isEncrypted());
        assertNull(cleaned.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.PERMS));
        PDFTextStripper stripper = new PDFTextStripper();
        for (int page = 1; page <= 2; page++) {
            stripper.setStartPage(page);
            stripper.setEndPage(page);
            // Whitespace is stripped before matching because text extraction may split the stamp
            // across words or lines; each of the two pages must carry it.
            assertTrue(stripper.getText(cleaned).replaceAll("\\s", "").contains("BEREINIGTDURCHPDF-CLEANER"));
        }
    }

    @Test
    public void nothingToRemoveSavesNothing() throws Exception {
        Sanitizer cleaner = track(new PdfCleaner());
        cleaner.load(save(newDoc(1)));
        assertFalse(cleaner.clean());
        // When nothing is removed, no cleaned file is written and the getter returns null.
        assertNull(cleaner.getCleanedFile());
    }

    // --- signed documents

    @Test
    public void keepSignedLeavesASignedDocumentUnsaved() throws Exception {
        PDDocument doc = newDoc(1);
        textField(doc, "text").getCOSObject().setItem(COSName.AA, actions("K"));
        PDDocument loaded = PDDocument.load(save(doc));
        PDSignature signature = new PDSignature();
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
        // The signer returns three fixed bytes in place of a real signature; the incremental save
        // keeps the field's script in the signed file.
        loaded.addSignature(signature, content -> new byte[] {1, 2, 3});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        loaded.saveIncremental(out);
        loaded.close();
        byte[] signed = out.toByteArray();

        PdfCleaner keeping = new PdfCleaner();
        track(keeping).load(signed);
        // Set after load and before clean; with it, the signed document is left unsaved despite
        // the script, while a default cleaner removes the script.
        keeping.setKeepSigned(true);
        assertFalse(keeping.clean());
        assertNull(keeping.getCleanedFile());

        Sanitizer cleaning = track(new PdfCleaner());
        cleaning.load(signed);
        assertTrue(cleaning.clean());
    }

    // --- keep open and release

    @Test
    public void documentStaysOpenOnlyWhenAskedAndReleaseDeletesTheTempFiles() throws Exception {
        PDDocument doc = newDoc(1);
        doc.getDocumentCatalog().setOpenAction(js());
        byte[] pdf = save(doc);
        Sanitizer closing = track(new PdfCleaner());
        closing.load(pdf);
        closing.clean();
        // Without the keep-open flag, the document is closed once clean has finished.
        assertTrue(((PDDocument) closing.getDocument()).getDocument().isClosed());

        int tempFiles = countFiles("temp-", ".pdf");
        // Constructed with true so the document stays open after clean; it is released explicitly
        // below instead of through track.
        Sanitizer keeping = new PdfCleaner(true);
        keeping.load(pdf);
        // load must create exactly one temp-*.pdf file in the system temp folder.
        assertEquals(tempFiles + 1, countFiles("temp-", ".pdf"));
        keeping.clean();
        PDDocument document = (PDDocument) keeping.getDocument();
        assertEquals(1, document.getNumberOfPages());
        File cleanedFile = keeping.getCleanedFile();

        // release must close the kept document, delete the cleaned file and remove the temp file
        // that load created.
        keeping.release();
        assertTrue(document.getDocument().isClosed());
        assertFalse(cleanedFile.exists());
        assertEquals(tempFiles, countFiles("temp-", ".pdf"));
    }

    // --- helpers

    private Sanitizer track(Sanitizer cleaner) {
        cleaners.add(cleaner);
        return cleaner;
    }

    /**
     * Parses the cleaned bytes into a new document that releaseAll closes.
     */
    private PDDocument reload(Sanitizer cleaner) throws IOException {
        PDDocument doc = PDDocument.load(cleaner.getCleanedBytes());
        closeables.add(doc);
        return doc;
    }

    private static PDDocument newDoc(int pages) {
        PDDocument doc = new PDDocument();
        for (int i = 0; i < pages; i++) {
            doc.addPage(new PDPage(PDRectangle.A4));
        }
        return doc;
    }

    /**
     * Closes the document after saving, so callers work only with the returned bytes.
     */
    private static byte[] save(PDDocument doc) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);
        doc.close();
        return out.toByteArray();
    }

    private static File tempFile(byte[] pdf) throws IOException {
        File file = File.createTempFile("in-", ".pdf");
        file.deleteOnExit();
        FileUtils.writeBytesToFile(pdf, file);
        return file;
    }

    /**
     * The owner password is fixed; only the user password varies between callers.
     */
    private static byte[] encrypted(PDDocument doc, String userPassword) throws IOException {
        doc.protect(new StandardProtectionPolicy("owner", userPassword, new AccessPermission()));
        return save(doc);
    }

    private static PDActionJavaScript js() {
        return new PDActionJavaScript("app.alert(1)");
    }

    private static PDActionLaunch launch() {
        PDActionLaunch launch = new PDActionLaunch();
        launch.setFile(new PDComplexFileSpecification());
        return launch;
    }

    // An additional-actions dictionary with a JavaScript action under each key.
    private static COSDictionary actions(String... keys) {
        COSDictionary dict = new COSDictionary();
        for (String key : keys) {
            dict.setItem(key, js());
        }
        return dict;
    }

    // A text field with its widget on the first page, in the document's form.
    private static PDTextField textField(PDDocument doc, String name) throws IOException {
        // The first call creates the form with a Helvetica default font, which the appearance
        // string refers to as Helv. Every call then replaces the form's field list with only the
        // new field.
        PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
        if (form == null) {
            form = new PDAcroForm(doc);
            PDResources resources = new PDResources();
            resources.put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
            form.setDefaultResources(resources);
            form.setDefaultAppearance("/Helv 12 Tf 0 g");
            doc.getDocumentCatalog().setAcroForm(form);
        }
        PDTextField field = new PDTextField(form);
        field.setPartialName(name);
        PDAnnotationWidget widget = field.getWidgets().get(0);
        widget.setRectangle(new PDRectangle(50, 700, 200, 20));
        widget.setPage(doc.getPage(0));
        doc.getPage(0).getAnnotations().add(widget);
        form.setFields(Collections.<PDField>singletonList(field));
        return field;
    }

    private static byte[] readAndClose(InputStream in) throws IOException {
        try {
            return FileUtils.readBytes(in);
        } finally {
            in.close();
        }
    }

    /**
     * Counts files in the system temp folder whose names have the given prefix and suffix; tests
     * compare counts taken before and after a step.
     */
    private static int countFiles(String prefix, String suffix) {
        int count = 0;
        for (File f : new File(System.getProperty("java.io.tmpdir")).listFiles()) {
            if (f.getName().startsWith(prefix) && f.getName().endsWith(suffix)) {
                count++;
            }
        }
        return count;
    }
}
