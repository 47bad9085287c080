/*
 * STAND-IN: the remote servers the app talks to (document and update server, office-document server) can't be
 * had here. This small HTTP server (JDK com.sun.net.httpserver, loopback only) serves what the runs and tests need
 * from one folder. Start it with: java -cp <classes> standin.StandInServer [port] [folder]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StandInServer {
    /** The port a run uses when none is given; the app's settings point at it. */
    public static final int DEFAULT_PORT = 18080;

    private final HttpServer server;
    private final File folder;

    public StandInServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/office/", new OfficeHandler(folder));
        server.createContext("/files/", new DocumentHandler(folder));
        server.createContext("/update/", new UpdateHandler(folder));
        server.start();
    }

    public File getFolder() {
        return folder;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The stored file, or 404 when there is none. */
    static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "standin-files");
        StandInServer server = new StandInServer(port, folder);
        System.out.println("stand-in server on " + server.url("/") + " serving " + folder.getAbsolutePath());
    }
}
