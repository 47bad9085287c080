/*
 * Runs iAppOfficeServer against StandInServer, a local HTTP server on a free port whose folder
 * holds uploaded records as office/<recordId> files. Each test writes a document under savePath,
 * calls one upload or download method, then compares the bytes on both sides. The tests use
 * "/office/msg" for the envelope calls, "/office/form" for the 2015 form calls and
 * "/office/file/..." for plain transfers. setUp builds a fresh server and folders for every test,
 * and tearDown stops the server.
 */
package com.almetix.iappofficeserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class iAppOfficeServerTest {
    /**
     * The exact message that iAppOfficeServer reports when the local file to upload is missing.
     */
    private static final String NOT_FOUND = "文件不存在！";
    private static final List<String> NONE = Collections.emptyList();

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private StandInServer server;
    private String savePath;
    /**
     * Filled by setUp so that byte i holds i mod 256 (256 wraps to 0). The content is therefore
     * not uniform, and any truncation or reordering fails assertArrayEquals.
     */
    private final byte[] doc = new byte[600];

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; the folder is the server's storage.
        server = new StandInServer(0, temp.newFolder("server"));
        // The trailing slash matters because the tests build paths by appending names directly to
        // savePath.
        savePath = temp.newFolder("docs").getPath() + "/";
        for (int i = 0; i < doc.length; i++) {
            doc[i] = (byte) i;
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void envelopeCallsMoveTheRecordsFile() throws Exception {
        Files.write(new File(savePath + "a.doc").toPath(), doc);
        assertTrue(office("/office/msg", "7", "a.doc").upload(NONE, NONE));
        assertArrayEquals(doc, stored("7"));
        assertTrue(office("/office/msg", "8", "a.doc").uploadDocFileCustom("doc"));
        assertArrayEquals(doc, stored("8"));

        // Deleting the local copy proves that downloadOpen rewrites it from stored record 7.
        new File(savePath + "a.doc").delete();
        iAppOfficeServer office = office("/office/msg", "7", "a.doc");
        assertTrue(office.downloadOpen(Collections.singletonList("X-Token"), Collections.singletonList("t")));
        assertFalse(office.isPGFFile());
        assertArrayEquals(doc, read(savePath + "a.doc"));

        new File(savePath + "sign").mkdirs();
        // uploadPGFFile sends sign/test.pgf under savePath, not fileName, which is why record 9
        // receives these two bytes.
        Files.write(new File(savePath + "sign/test.pgf").toPath(), new byte[]{1, 2});
        assertTrue(office("/office/msg", "9", "a.doc").uploadPGFFile(NONE, NONE));
        assertArrayEquals(new byte[]{1, 2}, stored("9"));

        // the caller's headers go with the PGF upload as with the other envelope calls
        List<String> tokens = new ArrayList<>();
        // A loopback server on a free port that records each request's X-Token header and answers
        // with a fresh iMsgServer2000's MsgVariant bytes.
        HttpServer recorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        recorder.createContext("/", exchange -> {
            tokens.add(exchange.getRequestHeaders().getFirst("X-Token"));
            // Consumes the whole request body before the reply is sent.
            MultipartKit.toByteArray(exchange.getRequestBody());
            byte[] reply = new iMsgServer2000().MsgVariant();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        recorder.start();
        String url = "http://127.0.0.1:" + recorder.getAddress().getPort() + "/";
        // The four-argument constructor passes no user name and no file name.
        assertTrue(new iAppOfficeServer(url, "9", ".doc", savePath).uploadPGFFile(
                Collections.singletonList("X-Token"), Collections.singletonList("t")));
        recorder.stop(0);
        // Exactly one request arrived, and it carried the token "t".
        assertEquals(Collections.singletonList("t"), tokens);
    }

    @Test
    public void multipartAndPlainCallsMoveTheFile() throws Exception {
        // The non-ASCII name checks that file names survive the form calls and local paths.
        Files.write(new File(savePath + "文档.doc").toPath(), doc);
        assertTrue(office("/office/form", "5", "文档.doc").upload2015(""));
        assertArrayEquals(doc, stored("5"));
        new File(savePath + "文档.doc").delete();
        assertTrue(office("/office/form", "5", "文档.doc").downloadOpen2015(""));
        assertArrayEquals(doc, read(savePath + "文档.doc"));
        // the call's own keys win over the same keys of msgOption
        new File(savePath + "文档.doc").delete();
        // Only record 5 has been stored in this test, so getting the document back shows that
        // RECORDID 5 was sent.
        assertTrue(office("/office/form", "5", "文档.doc").downloadOpen2015("{\"RECORDID\":\"6\",\"EXTRA\":\"x\"}"));
        assertArrayEquals(doc, read(savePath + "文档.doc"));

        office("/office/file/plain.doc", "1", "文档.doc").doUpload();
        // The plain upload is stored under the URL's last path segment in office/, not under the
        // record id.
        assertArrayEquals(doc, read(server.getFolder() + "/office/plain.doc"));
        new File(savePath + "文档.doc").delete();
        office("/office/file/plain.doc", "1", "文档.doc").download();
        assertArrayEquals(doc, read(savePath + "文档.doc"));
    }

    @Test
    public void missingFilesAndServerErrorsGiveFalse() throws Exception {
        iAppOfficeServer office = office("/office/msg", "7", "none.doc");
        assertFalse(office.upload(NONE, NONE));
        assertEquals(NOT_FOUND, office.getErrorMessage());
        office = office("/office/msg", "7", "none.doc");
        assertFalse(office.uploadDocFileCustom("doc"));
        assertEquals(NOT_FOUND, office.getErrorMessage());
        office = office("/office/msg", "7", "none.doc");
        assertFalse(office.uploadPGFFile(NONE, NONE));
        assertEquals(NOT_FOUND, office.getErrorMessage());
        office = office("/office/form", "7", "none.doc");
        assertFalse(office.upload2015(""));
        assertEquals(NOT_FOUND, office.getErrorMessage());
        // The plain upload throws for a missing file instead of returning false with a message.
        assertThrows(FileNotFoundException.class, office("/office/file/plain.doc", "7", "none.doc")::doUpload);

        // Record "404" is never stored, so both downloads fail.
        assertFalse(office("/office/msg", "404", "a.doc").downloadOpen(NONE, NONE));
        assertFalse(office("/office/form", "404", "a.doc").downloadOpen2015(""));
        // A failed download leaves no file behind.
        assertFalse(new File(savePath + "a.doc").exists());
        Files.write(new File(savePath + "a.doc").toPath(), doc);
        // An empty record id is refused with "no RECORDID" even though the local file exists.
        office = office("/office/msg", "", "a.doc");
        assertFalse(office.uploadDocFileCustom("doc"));
        assertEquals("no RECORDID", office.getErrorMessage());
        office = office("/office/form", "", "a.doc");
        assertFalse(office.upload2015(""));
        assertEquals("no RECORDID", office.getErrorMessage());
    }

    @Test
    public void pgfDownloadKeepsTheContainerAndDecodesTheDocument() throws Exception {
        // Builds a container by hand: the "PGF1" marker, the extension as modified UTF-8, the
        // length-prefixed document, then length-prefixed page info. The assertions expect the
        // whole container in sign/test.pgf, the document in a.doc and the page info in
        // sign/pageinfo.
        ByteArrayOutputStream pgf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pgf);
        out.writeBytes("PGF1");
        out.writeUTF(".doc");
        out.writeInt(doc.length);
        out.write(doc);
        out.writeInt(3);
        out.write(new byte[]{7, 8, 9});
        Files.write(new File(server.getFolder(), "office/3").toPath(), pgf.toByteArray());

        iAppOfficeServer office = office("/office/msg", "3", "a.doc");
        assertTrue(office.downloadOpen(NONE, NONE));
        assertTrue(office.isPGFFile());
        assertArrayEquals(doc, read(savePath + "a.doc"));
        assertArrayEquals(pgf.toByteArray(), read(savePath + "sign/test.pgf"));
        assertArrayEquals(new byte[]{7, 8, 9}, read(savePath + "sign/pageinfo"));

        new File(savePath + "a.doc").delete();
        // Given the container path, the document is written to savePath under the container's base
        // name plus the extension, here test.doc.
        office("", "3", savePath + "sign/test.pgf").decodePGFFile();
        assertArrayEquals(doc, read(savePath + "test.doc"));
    }

    /**
     * Every call made through this helper uses the ".doc" extension and the user "alice".
     */
    private iAppOfficeServer office(String path, String recordId, String fileName) {
        return new iAppOfficeServer(server.url(path), recordId, ".doc", savePath, "alice", fileName);
    }

    private byte[] stored(String recordId) throws IOException {
        return read(server.getFolder() + "/office/" + recordId);
    }

    private static byte[] read(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }
}
