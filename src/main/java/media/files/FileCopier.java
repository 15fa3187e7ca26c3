/*
 * Copies one file's bytes into another through a fixed 64 KiB buffer, and closes both streams even
 * when a read or a write fails.
 */
package media.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopier {
    private FileCopier() {
    }

    /**
     * Copies the bytes of source over target, replacing what target held.
     */
    public static void copy(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            // Opening the target creates it or truncates it. If opening throws, the outer finally
            // still closes the input stream.
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
