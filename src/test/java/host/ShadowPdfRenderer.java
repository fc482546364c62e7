/*
 * Replaces PdfRenderer under Robolectric with a text scan of the file. The constructor reads the
 * whole descriptor and rejects the file unless it starts with %PDF- and has at least one page
 * object with a MediaBox; it records each page's width and height. openPage builds a real Page
 * whose ShadowPage gets that size, and render draws only a one-pixel black outline on the target
 * bitmap. The static open count rises on each accepted file and falls on each close.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform PDF engine (pdfium has no host build under Robolectric): reads the
 * file's page objects ("/Type /Page" with its "/MediaBox") to give the page count and page sizes,
 * and renders a page as its border on white. A file without pages fails to open, as the engine's does.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /** Renderers opened and not yet closed. */
    public static int open;
    final List<int[]> pages = new ArrayList<>();
    ParcelFileDescriptor input;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // read without closing: the descriptor stays its caller's, and is the renderer's once made
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        // ISO-8859-1 maps each byte to exactly one char, so binary streams in the file cannot
        // break the decoding.
        String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("file not in PDF format or corrupted");
        }
        // (?!s) skips the /Type /Pages tree node, and [^>]*? keeps the search from passing the
        // first > after the type. For /MediaBox [0 0 612 792] the groups give a width of 612-0 =
        // 612 and a height of 792-0 = 792. Boxes with negative or decimal numbers do not match.
        Matcher page = Pattern.compile("/Type\\s*/Page(?!s)[^>]*?/MediaBox\\s*\\[\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s*\\]").matcher(text);
        while (page.find()) {
            pages.add(new int[]{Integer.parseInt(page.group(3)) - Integer.parseInt(page.group(1)), Integer.parseInt(page.group(4)) - Integer.parseInt(page.group(2))});
        }
        if (pages.isEmpty()) {
            throw new IOException("file not in PDF format or corrupted");
        }
        // The descriptor is kept only once the file is accepted, so close can close it. A throw
        // above leaves both the descriptor and the open count as they were.
        this.input = input;
        open++;
    }

    @Implementation
    protected int getPageCount() {
        return pages.size();
    }

    @RealObject
    PdfRenderer real;

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Page's constructor is shadowed to do nothing, so this builds a page without the native
        // engine. An index out of range throws from pages.get below.
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        ShadowPage shadow = Shadow.extract(page);
        shadow.size = pages.get(index);
        return page;
    }

    @Implementation
    protected void close() throws IOException {
        open--;
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            Canvas canvas = new Canvas(destination);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            canvas.drawRect(0, 0, destination.getWidth() - 1, destination.getHeight() - 1, paint);
        }

        @Implementation
        protected void close() {
        }
    }
}
