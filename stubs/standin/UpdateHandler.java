/*
 * STAND-IN: the app's version server (DownloadManager's update check) can't be had here. This handler of
 * StandInServer offers the APK in <folder>/update/ named after its version (e.g. 1.2.0.apk):
 *   /update/version   {"data": {"version", "downloadUrl", "fileSize"}} of that file ({} when there is none)
 *   /update/NAME      the file NAME
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

class UpdateHandler implements HttpHandler {
    private final File folder;

    UpdateHandler(File folder) {
        this.folder = new File(folder, "update");
        this.folder.mkdirs();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/update/version")) {
            String json = "{}";
            File[] apks = folder.listFiles((dir, name) -> name.endsWith(".apk"));
            if (apks != null && apks.length > 0) {
                String name = apks[0].getName();
                json = "{\"data\": {\"version\": \"" + name.substring(0, name.length() - 4) + "\", \"downloadUrl\": \""
                        + "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/update/" + name
                        + "\", \"fileSize\": " + apks[0].length() + "}}";
            }
            StandInServer.send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(folder, path.substring("/update/".length()));
        StandInServer.sendFile(exchange, file);
    }
}
