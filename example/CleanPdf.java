/*
 * Command-line tool that loads the first argument's PDF into a PdfCleaner and copies the cleaned
 * file to the second path only when clean reports a removal, releasing the cleaner in every case.
 */
import java.io.File;

import com.beltavia.io.pdfclean.FileUtils;
import com.beltavia.io.pdfclean.PdfCleaner;
import com.beltavia.io.sanitizer.Sanitizer;

/**
 * Cleans the PDF named by the first argument into the file named by the second.
 */
public class CleanPdf {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: CleanPdf <input.pdf> <output.pdf>");
            // Exit status 2 marks a usage error, and no cleaner is created.
            System.exit(2);
        }
        Sanitizer sanitizer = new PdfCleaner();
        try {
            sanitizer.load(new File(args[0]));
            if (sanitizer.clean()) {
                FileUtils.copyFile(sanitizer.getCleanedFile(), new File(args[1]));
                System.out.println("Removed active content; cleaned PDF written to " + args[1]);
            } else {
                System.out.println("Nothing was removed; " + args[1] + " was not written");
            }
        } finally {
            sanitizer.release();
        }
    }
}
