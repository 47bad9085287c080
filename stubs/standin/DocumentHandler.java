/*
 * STAND-IN: the document server of the app's document screens can't be had here. This handler of
 * StandInServer keeps documents in <folder>/files/ and answers:
 *   GET  /files/NAME    the stored file NAME (404 when there is none)
 *   POST /files/upload  a multipart form (fileId, busiType, busiId, file): the file part is stored under its
 *                       file name, so a later GET gives the uploaded document
 */
package standin;

import com.almetix.iappofficeserver.MultipartKit;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DocumentHandler implements HttpHandler {
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final File folder;

    DocumentHandler(File folder) {
        this.folder = new File(folder, "files");
        this.folder.mkdirs();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = MultipartKit.toByteArray(exchange.getRequestBody());
        if ("POST".equals(exchange.getRequestMethod())) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
            Map<String, byte[]> parts = OfficeHandler.parts(body, boundary);
            Matcher name = FILE_NAME.matcher(new String(body, "UTF-8"));
            if (!parts.containsKey("file") || !name.find()) {
                StandInServer.send(exchange, 400, new byte[0]);
                return;
            }
            Files.write(new File(folder, new File(name.group(1)).getName()).toPath(), parts.get("file"));
            StandInServer.send(exchange, 200, new byte[0]);
            return;
        }
        File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        StandInServer.sendFile(exchange, file);
    }
}
