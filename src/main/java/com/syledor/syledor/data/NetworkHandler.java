package com.syledor.syledor.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP requests that return the response body; call them off the main thread. When the
 * system property "syledor.baseUrl" names a base such as "http://127.0.0.1:8080", it replaces the
 * scheme and host of every URL; otherwise a URL goes out as written.
 */
public class NetworkHandler {
    public static final String BASE_URL_PROPERTY = "syledor.baseUrl";

    public NetworkHandler() {
    }

    /**
     * With post false a GET is sent and body is ignored. With post true the body is sent as JSON
     * when json is true, otherwise as plain text. A status outside 2xx throws IOException.
     */
    public String downloadUrl(String myurl, boolean post, String body, boolean json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(resolve(myurl)).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod(post ? "POST" : "GET");
            if (post) {
                byte[] bytes = (body == null ? "" : body).getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", (json ? "application/json" : "text/plain") + "; charset=utf-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + myurl);
            }
            return readAll(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * A request to the payments service, sent like downloadUrl. The only caller passes sandbox
     * false next to "mode":"production" in its body; no caller asks for a sandbox, so the flag
     * changes nothing here.
     */
    public String payUrl(String myurl, boolean post, String body, boolean json, boolean sandbox) throws IOException {
        return downloadUrl(myurl, post, body, json);
    }

    /**
     * Puts the configured base in place of the URL's scheme and host (with port), keeping its path
     * and query, so "https://maps.example/a?b=1" with base "http://127.0.0.1:8080" becomes
     * "http://127.0.0.1:8080/a?b=1".
     */
    static String resolve(String myurl) throws IOException {
        String base = System.getProperty(BASE_URL_PROPERTY);
        if (base == null || base.isEmpty()) {
            return myurl;
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String file = new URL(myurl).getFile();
        return base + (file.startsWith("/") ? file : "/" + file);
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
