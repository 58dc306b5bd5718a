/*
 * Stream helper that collects every byte of an input stream before decoding it as text.
 */
package com.TalraDor.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Utils {

    /** Reads the whole stream as UTF-8 text. */
    public static String convertStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // The stream is read to its end but not closed, so closing stays with the caller. An empty
        // stream gives "".
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Decoding once at the end keeps a multi-byte UTF-8 character from being split across two
        // 4096-byte reads.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
