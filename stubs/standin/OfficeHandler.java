/*
 * STAND-IN: the office-document server that iAppOfficeServer talks to can't be had here. This handler of
 * StandInServer keeps one file per record in <folder>/office/ and answers:
 *   /office/msg        the iMsgServer2000 envelope: OPTION LOADFILE gives the record's file, SAVEFILE stores it;
 *                      errors (no such record, no RECORDID) go in the error text
 *   /office/form       the 2015 multipart form (FormData JSON, FileData file): LOADFILE answers 200 with the file,
 *                      SAVEFILE stores it; errors answer 404/400 with the error text as the body
 *   /office/file/NAME  plain GET (the stored file NAME) and POST (the body stored as NAME)
 */
package standin;

import com.almetix.iappofficeserver.MultipartKit;
import com.almetix.iappofficeserver.iMsgServer2000;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class OfficeHandler implements HttpHandler {
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final File folder;

    OfficeHandler(File folder) {
        this.folder = new File(folder, "office");
        this.folder.mkdirs();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = MultipartKit.toByteArray(exchange.getRequestBody());
        if (path.startsWith("/office/file/")) {
            File file = new File(folder, path.substring("/office/file/".length()));
            if ("POST".equals(exchange.getRequestMethod())) {
                Files.write(file.toPath(), body);
                StandInServer.send(exchange, 200, new byte[0]);
            } else {
                StandInServer.sendFile(exchange, file);
            }
        } else if (path.equals("/office/form")) {
            form(exchange, body);
        } else {
            envelope(exchange, body);
        }
    }

    private void envelope(HttpExchange exchange, byte[] body) throws IOException {
        iMsgServer2000 msg = new iMsgServer2000();
        msg.MsgVariant(body);
        iMsgServer2000 reply = new iMsgServer2000();
        File record = record(msg.GetMsgByName("RECORDID"));
        if (record == null) {
            reply.MsgError("no RECORDID");
        } else if ("SAVEFILE".equals(msg.GetMsgByName("OPTION"))) {
            Files.write(record.toPath(), msg.MsgFileBody());
        } else if (record.isFile()) {
            reply.MsgFileLoad(record.getPath());
        } else {
            reply.MsgError("no file for record " + record.getName());
        }
        StandInServer.send(exchange, 200, reply.MsgVariant());
    }

    private void form(HttpExchange exchange, byte[] body) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = parts(body, contentType.substring(contentType.indexOf("boundary=") + 9));
        Map<?, ?> msg = new Gson().fromJson(new String(parts.get("FormData"), StandardCharsets.UTF_8), Map.class);
        File record = record((String) msg.get("RECORDID"));
        if (record == null) {
            StandInServer.send(exchange, 400, "no RECORDID".getBytes(StandardCharsets.UTF_8));
        } else if ("SAVEFILE".equals(msg.get("OPTION"))) {
            Files.write(record.toPath(), parts.get("FileData"));
            StandInServer.send(exchange, 200, new byte[0]);
        } else if (record.isFile()) {
            StandInServer.send(exchange, 200, Files.readAllBytes(record.toPath()));
        } else {
            StandInServer.send(exchange, 404, ("no file for record " + record.getName()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private File record(String recordId) {
        return recordId == null || recordId.isEmpty() ? null : new File(folder, recordId);
    }

    /** The parts of a multipart/form-data body by their names. */
    static Map<String, byte[]> parts(byte[] body, String boundary) {
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int at = indexOf(data, delimiter, 0);
        while (at >= 0 && data[at + delimiter.length] != '-') {
            int headers = at + delimiter.length;
            int content = indexOf(data, headerEnd, headers) + headerEnd.length;
            int next = indexOf(data, delimiter, content);
            Matcher name = PART_NAME.matcher(new String(data, headers, content - headers, StandardCharsets.UTF_8));
            name.find();
            parts.put(name.group(1), Arrays.copyOfRange(data, content, next));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
