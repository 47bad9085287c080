/*
 * Collects the parts of one multipart/form-data POST in a memory buffer and sends them in a single
 * write. The constructor opens the connection and sets the boundary header. addFormField and
 * addFilePart append parts in call order, and all of them must come before finish. finish adds the
 * closing delimiter, sends the buffer and returns the reply stream, keeping the error text that
 * msgError returns. The named values in message are separate from the body: getMessageString turns
 * them into JSON, and they are sent only if a caller passes that text to addFormField.
 */
package com.almetix.iappofficeserver;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One multipart/form-data POST of the office-document server's 2015 calls. The parts are
 * gathered in memory and sent by finish(). The server answers 200 with the reply body, or another
 * status with the error text as the body.
 */
public class MultipartKit {
    private static final String CRLF = "\r\n";

    /**
     * The same boundary goes into the Content-Type header and into every delimiter, so it must
     * stay fixed for the life of the instance.
     */
    private final String boundary = "----MultipartKit" + System.nanoTime();
    private final String charset;
    private final HttpURLConnection conn;
    /**
     * Nothing reaches the connection until finish, so every part, file contents included, is held
     * in memory at once.
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final Map<String, String> message = new LinkedHashMap<>();
    /**
     * Stays "" after a 200 reply and is set only on the non-200 path of finish.
     */
    private String error = "";

    /**
     * Only configures the connection; the headers must be set here because finish opens the output
     * stream, and after that they can no longer change.
     */
    public MultipartKit(String url, String charset) throws IOException {
        this.charset = charset;
        conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    public void msgTextClear() {
        message.clear();
    }

    public void setMsgByName(String name, String value) {
        // A second value under the same name replaces the first.
        message.put(name, value);
    }

    /** The named values as one JSON object. */
    public String getMessageString() {
        return new JSONObject(message).toString();
    }

    public void addFormField(String name, String value) throws IOException {
        // For example, name "a" with value "1" adds a delimiter line, the two header lines, a
        // blank line, then "1" and CRLF, all encoded in charset.
        writeText("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF
                + "Content-Type: text/plain; charset=" + charset + CRLF + CRLF + value + CRLF);
    }

    public void addFilePart(String fieldName, File file) throws IOException {
        // Only the last path segment of the file goes into filename.
        writeText("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
                + file.getName() + "\"" + CRLF + "Content-Type: application/octet-stream" + CRLF + CRLF);
        InputStream in = new FileInputStream(file);
        try {
            body.write(toByteArray(in));
        } finally {
            in.close();
        }
        // This CRLF ends the file data so the next delimiter starts on its own line.
        writeText(CRLF);
    }

    /** Sends the request; gives the reply body, or the error body when msgError() is not "". */
    public InputStream finish() throws IOException {
        // The closing delimiter ends with "--"; without it the server cannot tell where the last
        // part stops.
        writeText("--" + boundary + "--" + CRLF);
        OutputStream out = conn.getOutputStream();
        body.writeTo(out);
        out.close();
        // Only exactly 200 counts as success; any other status, 2xx included, goes down the error
        // path.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return conn.getInputStream();
        }
        InputStream in = conn.getErrorStream();
        // getErrorStream can be null when there is no body; then, as with an empty body, error
        // falls back to the status, for example "HTTP 500".
        error = in == null ? "" : new String(toByteArray(in), charset);
        if (error.isEmpty()) {
            error = "HTTP " + conn.getResponseCode();
        }
        return in;
    }

    public String msgError() {
        return error;
    }

    /**
     * Copies in 8192-byte chunks until read returns -1 and leaves the stream open for the caller
     * to close.
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, len);
        }
        return bytes.toByteArray();
    }

    public void close() {
        conn.disconnect();
    }

    private void writeText(String text) throws IOException {
        // An unknown charset name throws UnsupportedEncodingException, which is an IOException.
        body.write(text.getBytes(charset));
    }
}
