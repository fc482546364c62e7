/*
 * Reads PDF files with the platform PdfRenderer on a background thread and reports back through
 * DevilPdfCallback. getInfo opens the file only to count its pages. pdfToImage renders each page
 * to a bitmap, writes it into the app's files directory and collects the written paths. Both
 * deliver a JSONObject whose "r" key tells success, with "msg" holding the exception message on
 * failure, and they post results through a main-looper Handler so the callback may touch UI. Each
 * call starts its own thread, but pdfToImage reuses one output name per page index across calls.
 */
package kr.co.ralnodor.devil.core.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;

import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class DevilPdf {
    /**
     * The suffix check runs on the caller's thread, and a rejected path is answered there,
     * synchronously, before any thread starts. Any other path returns at once and is answered
     * later from the worker thread via the main looper. A null path fails the check with an
     * exception that goes to the handler, then fails again when the worker opens the file, and so
     * reaches the callback as {r:false, msg}.
     */
    public static void getInfo(String pdfPath, DevilPdfCallback callback) {
        try {
            // A plain suffix match: "a.pdf" passes, "a.PDF" does not.
            if(!pdfPath.endsWith("pdf")) {
                callback.onComplete(new JSONObject().put("r", false).put("msg", "not pdf file"));
                return;
            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        ParcelFileDescriptor descriptor = null;
                        try {
                            descriptor = ParcelFileDescriptor.open(new File(pdfPath), ParcelFileDescriptor.MODE_READ_ONLY);
                            PdfRenderer renderer = new PdfRenderer(descriptor);
                            // The count is read before the renderer closes, and it is final so the
                            // posted Runnable can capture it.
                            final int pageCount = renderer.getPageCount();
                            // Closing the renderer also closes the descriptor it was given.
                            renderer.close();
                            // A JSONException from building the result, or anything the callback
                            // throws, goes to the exception handler instead of escaping the
                            // Handler.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        callback.onComplete(new JSONObject().put("r", true).put("file", pdfPath).put("pageCount", pageCount));
                                    } catch (Exception e) {
                                        DevilExceptionHandler.handle(e);
                                    }
                                }
                            });
                        } catch (final Exception e) {
                            // A file the renderer can't read leaves its descriptor open: it is
                            // closed here.
                            try {
                                if (descriptor != null) descriptor.close();
                            } catch (Exception closing) {
                            }
                            // Open or parse failures reach the callback as {r:false, msg} and the
                            // exception handler, on the main thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    DevilExceptionHandler.handle(e);
                                    try {
                                        callback.onComplete(new JSONObject().put("r", false).put("msg", e.getMessage()));
                                    } catch (Exception e2) {
                                        DevilExceptionHandler.handle(e2);
                                    }
                                }
                            });
                        }
                    }
                }
        ).start();
    }

    /**
     * Renders every page in order to a file under context.getFilesDir() named pdftopng plus the
     * zero-based page index, so a later call overwrites the pages of an earlier one. The "width"
     * entry of param sets the output width in pixels, and 0 keeps each page's own size. Paths come
     * back in page order under "image_list". A failed write of one page sets "r" to false, still
     * lists that page's path, and goes on with the next page.
     */
    public static void pdfToImage(Context context, final String pdfPath, NativeObject param, DevilPdfCallback callback) {

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        ParcelFileDescriptor descriptor = null;
                        PdfRenderer renderer = null;
                        PdfRenderer.Page page = null;
                        try {
                            // 0 is the fallback handed to getInt, meaning no scaling.
                            int desiredWidth = JevilUtil.getInt(param, "width", 0);
                            descriptor = ParcelFileDescriptor.open(new File(pdfPath), ParcelFileDescriptor.MODE_READ_ONLY);
                            renderer = new PdfRenderer(descriptor);
                            final int pageCount = renderer.getPageCount();
                            JSONArray imageList = new JSONArray();
                            // imageList is put into the result before the loop, and JSONObject
                            // keeps that same array, so paths added below show up in the delivered
                            // result.
                            final JSONObject jsonObject = new JSONObject().put("r", true).put("file", pdfPath).put("image_list", imageList).put("pageCount", pageCount);

                            for (int i = 0; i < pageCount; i++) {
                                page = renderer.openPage(i);
                                int realWidth = page.getWidth();
                                int realHeight = page.getHeight();

                                // Height is scaled by the same factor as width to keep the aspect
                                // ratio. Example: width 600 on a 612 by 792 page gives 600/612 ≈
                                // 0.980, so height = (int)(792 × 0.980) = 776, truncated toward
                                // zero.
                                if(desiredWidth > 0) {
                                    realWidth = desiredWidth;
                                    realHeight = (int)(realHeight * ((float) desiredWidth / page.getWidth()));
                                }

                                // ARGB_8888 takes four bytes per pixel, so a 600 by 776 page holds
                                // about 1.86 MB until it is written.
                                Bitmap bitmap = Bitmap.createBitmap(realWidth, realHeight, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);
                                // render draws over the existing pixels without clearing them, so
                                // the bitmap is filled white first. Otherwise page areas left
                                // unpainted would stay transparent.
                                canvas.drawColor(Color.WHITE);
                                canvas.drawBitmap(bitmap, 0, 0, null);
                                // A null clip and a null transform map the whole page onto the
                                // whole bitmap, stretching it to the computed size.
                                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                // PdfRenderer allows one open page at a time, so each page is
                                // closed before the next openPage.
                                page.close();
                                String imgPath = context.getFilesDir() + "/pdftopng" + i + ".png";
                                File file = new File(imgPath);
                                // The path is listed before the file is written, so it appears
                                // even when the write below fails.
                                imageList.put( new JSONObject().put("image", imgPath) );
                                if(file.exists()) file.delete();
                                try {
                                    FileOutputStream out = new FileOutputStream(file);
                                    // Encoded as JPEG at quality 100, the highest setting.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    out.flush();
                                    out.close();
                                } catch (Exception e) {
                                    jsonObject.put("r", false);
                                }
                            }
                            renderer.close();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        callback.onComplete(jsonObject);
                                    } catch (Exception e) {
                                        DevilExceptionHandler.handle(e);
                                    }
                                }
                            });
                        } catch (final Exception e) {
                            // A failing call closes what it opened: a page still open, then the
                            // renderer, which closes its descriptor, or the descriptor alone when
                            // the file could not be read as a PDF.
                            try {
                                if (page != null) page.close();
                            } catch (Exception alreadyClosed) {
                            }
                            try {
                                if (renderer != null) renderer.close();
                                else if (descriptor != null) descriptor.close();
                            } catch (Exception closing) {
                            }
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    DevilExceptionHandler.handle(e);
                                    try {
                                        callback.onComplete(new JSONObject().put("r", false).put("msg", e.getMessage()));
                                    } catch (Exception e2) {
                                        DevilExceptionHandler.handle(e2);
                                    }
                                }
                            });
                        }
                    }
                }
        ).start();

    }

    /**
     * Receives every result of both methods on the main thread, except getInfo's "not pdf file"
     * reply, which arrives on the caller's thread.
     */
    public interface DevilPdfCallback {
        void onComplete(JSONObject data);
    }
}
