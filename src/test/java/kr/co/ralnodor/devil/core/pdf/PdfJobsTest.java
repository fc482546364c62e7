/*
 * Checks the screen script's pdfInfo and pdfToImage calls against small PDF files written into the
 * app's cache, under Robolectric with a shadowed PdfRenderer. Each test builds a project whose one
 * splash screen runs the script on create and starts it with Phone.startProject. It then polls the
 * activity's data object with waitFor until the callbacks have stored their results. The first
 * test reads a two-page file. The second tries a .txt path, missing files, a text file named .pdf
 * and a page too wide to scale, then checks that the shadow's open count is back where it started
 * and that no descriptor still points at the text file.
 */
package kr.co.ralnodor.devil.core.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import host.Phone;
import host.ShadowPdfRenderer;
import kr.co.ralnodor.devil.core.DevilActivity;

/** The PDF functions pdfInfo and pdfToImage from a screen script, on a PDF made with PdfDocument. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class PdfJobsTest {

    // The script goes through JSONObject.quote, so quotes and newlines in it stay valid inside the
    // JSON string of javascript_on_create.
    static String project(String script) {
        return "{\"project\":{\"name\":\"Pdf\",\"host\":\"https://pdf.example\",\"web_host\":\"https://pdf.example\",\"declared\":{}},"
                + "\"block\":{\"1\":{\"name\":\"b\",\"fit_to_screen\":true}},"
                + "\"cloudJsonMap\":{\"1\":{\"name\":\"b\",\"_class\":\"group\",\"frame\":{\"x\":0,\"y\":0,\"w\":360,\"h\":640},\"layers\":[]}},"
                + "\"tabletCloudJsonMap\":{},\"landscapeCloudJsonMap\":{},\"tabletLandscapeCloudJsonMap\":{},"
                + "\"screenMap\":{\"2\":{\"name\":\"s\",\"splash\":true,\"list\":[{\"block_id\":\"1\"}],\"javascript_on_create\":" + org.json.JSONObject.quote(script) + "}}}";
    }

    // Polls at most 100 times, sleeping 20 ms and running the main looper's queued work each
    // round, so about two seconds in all; if the key never appears it returns null, and the
    // caller's first get then throws.
    static NativeObject waitFor(Activity a, String key) throws Exception {
        NativeObject data = ((DevilActivity) a).data;
        for (int i = 0; i < 100 && data.get(key) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (NativeObject) data.get(key);
    }

    // For pages = 2 this writes catalog object 1, pages object 2 with Count 2, and page objects 3
    // and 4, each with a 200 x 300 MediaBox.
    static File pdf(String name, int pages) throws Exception {
        StringBuilder text = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Count " + pages + " >> endobj\n");
        for (int i = 0; i < pages; i++) {
            text.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] >> endobj\n");
        }
        File file = new File(Phone.app().getCacheDir(), name);
        // ISO-8859-1 writes each char as one byte, so the text reaches the file unchanged.
        Files.write(file.toPath(), text.append("trailer << /Root 1 0 R >>\n%%EOF\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    @Test
    public void pdfInfoAndPdfToImageReadTheMadePdf() throws Exception {
        File pdf = pdf("two.pdf", 2);
        // The path is spliced into single-quoted JavaScript strings, so it must not contain a
        // quote.
        Activity a = Phone.startProject("1700000000701", project(
                "Jevil.pdfInfo('" + pdf + "', function(r) { data.info = r; });"
                + "Jevil.pdfToImage('" + pdf + "', {width: 100}, function(r) { data.img = r; });"));
        NativeObject info = waitFor(a, "info");
        assertEquals(true, info.get("r"));
        // pageCount comes back as a JavaScript number, so it is read through Number, not as an
        // Integer.
        assertEquals(2, ((Number) info.get("pageCount")).intValue());
        NativeObject img = waitFor(a, "img");
        assertEquals(true, img.get("r"));
        NativeArray list = (NativeArray) img.get("image_list");
        assertEquals(2, list.size());
        Bitmap page = BitmapFactory.decodeFile((String) ((NativeObject) list.get(1)).get("image"));
        // Width 100 scales the 200 x 300 page by 0.5, giving 100 x 150.
        assertEquals(100, page.getWidth());
        assertEquals(150, page.getHeight());
        // Every renderer the two jobs opened has been closed again.
        assertEquals(0, ShadowPdfRenderer.open);
    }

    @Test
    public void notPdfIsRefusedAndAMissingFileAnswersFalse() throws Exception {
        // a text file named .pdf, and a page too wide for a 100 px image (its height rounds to 0)
        File notes = new File(Phone.app().getCacheDir(), "notes.pdf");
        Files.write(notes.toPath(), "notes".getBytes(StandardCharsets.ISO_8859_1));
        File wide = pdf("wide.pdf", 1);
        // A 4000 x 10 MediaBox scaled to 100 px wide gives 10 * 100 / 4000 = 0.25 px of height.
        Files.write(wide.toPath(), Files.readString(wide.toPath(), StandardCharsets.ISO_8859_1).replace("200 300", "4000 10").getBytes(StandardCharsets.ISO_8859_1));
        // The count is taken before the project starts, so the check at the end covers only this
        // test's calls.
        int open = ShadowPdfRenderer.open;
        Activity a = Phone.startProject("1700000000702", project(
                "Jevil.pdfInfo('/sdcard/notes.txt', function(r) { data.txt = r; });"
                + "Jevil.pdfInfo('/sdcard/missing.pdf', function(r) { data.missing = r; });"
                + "Jevil.pdfToImage('/sdcard/missing.pdf', {}, function(r) { data.missingImage = r; });"
                + "Jevil.pdfInfo('" + notes + "', function(r) { data.notes = r; });"
                + "Jevil.pdfToImage('" + notes + "', {}, function(r) { data.notesImage = r; });"
                + "Jevil.pdfToImage('" + wide + "', {width: 100}, function(r) { data.wide = r; });"));
        NativeObject txt = waitFor(a, "txt");
        assertEquals(false, txt.get("r"));
        // Only this case checks the message; the other failures are checked for r being false.
        assertEquals("not pdf file", txt.get("msg"));
        assertEquals(false, waitFor(a, "missing").get("r"));
        assertEquals(false, waitFor(a, "missingImage").get("r"));
        assertEquals(false, waitFor(a, "notes").get("r"));
        assertEquals(false, waitFor(a, "notesImage").get("r"));
        assertEquals(false, waitFor(a, "wide").get("r"));
        // what the failing calls opened is closed again
        assertEquals(open, ShadowPdfRenderer.open);
        // /proc/self/fd holds one symbolic link per open descriptor of this process; none may lead
        // to the text file, so nothing opened on it is left open.
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            // toRealPath resolves the cache path the same way the descriptor links are resolved,
            // so the same file compares equal.
            assertFalse(descriptors.map(PdfJobsTest::link).anyMatch(notes.toPath().toRealPath()::equals));
        }
    }

    // A descriptor can close between listing and reading, so an unreadable link becomes null,
    // which equals no path.
    static Path link(Path fd) {
        try {
            return Files.readSymbolicLink(fd);
        } catch (IOException e) {
            return null;
        }
    }
}
