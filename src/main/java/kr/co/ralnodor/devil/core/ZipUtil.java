/*
 * Gzip-compresses a byte array in memory and returns the full compressed bytes, or null if
 * compression throws.
 */
package kr.co.ralnodor.devil.core;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

public class ZipUtil {
    public static byte[] compress(byte[] src){

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(new BufferedOutputStream(os));

            gos.write(src);
            gos.finish();
            // close flushes the buffered stream into os, so toByteArray must run after it.
            gos.close();

            return os.toByteArray();

        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
