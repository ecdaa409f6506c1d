package syrono.com.abframe.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetHelper {

    /**
     * Downloads url into file. An error status throws before the file is opened, so no error page
     * is written.
     */
    public static void loadAnyFile(String url, String file) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // getInputStream throws IOException on an HTTP error status, and resources open in order,
        // so the file is never created then.
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } finally {
            // Runs after both streams close, also when connecting or copying throws.
            conn.disconnect();
        }
    }
}
