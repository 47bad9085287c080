package com.almetix.iappofficeserver;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The PGF container: a document wrapped together with its page/sign information.
 * <p>
 * Bytes: the magic "PGF1", the document's type with its dot (DataOutputStream.writeUTF, e.g.
 * ".doc"), then the document and then the page information, each an int length (big-endian) and
 * its bytes. The page information is unpacked as the file "pageinfo" of the sign folder.
 */
public class FileUtil {
    private static final byte[] MAGIC = {'P', 'G', 'F', '1'};
    private static final String PAGE_INFO = "pageinfo";

    private String signDir;
    private boolean isPageInfoDecoded;
    private String fileType;
    private byte[] document;
    private byte[] pageInfo;

    public static boolean isPGFBytes(byte[] bytes) {
        if (bytes == null || bytes.length < MAGIC.length) {
            return false;
        }
        for (int i = 0; i < MAGIC.length; i++) {
            if (bytes[i] != MAGIC[i]) {
                return false;
            }
        }
        return true;
    }

    /** Writes the wrapped document as dir + name and its page information into dir + "sign/". */
    public static void loadFile(byte[] pgf, String name, String dir) throws IOException {
        FileUtil file = new FileUtil();
        file.read(pgf);
        write(dir + name, file.document);
        new File(dir + "sign/").mkdirs();
        write(dir + "sign/" + PAGE_INFO, file.pageInfo);
    }

    /** The document folder is not needed here: loadFile writes the document. */
    public void setDir(String docDir, String signDir) {
        this.signDir = signDir;
    }

    /** Deletes what an earlier decodeFile left in the sign folder. */
    public void deleteAllFiles() {
        new File(signDir + PAGE_INFO).delete();
    }

    public void setIsPageInfoDecoded(boolean isPageInfoDecoded) {
        this.isPageInfoDecoded = isPageInfoDecoded;
    }

    /** Reads the PGF file at path: its type, and its page information into the sign folder when asked to. */
    public void decodeFile(String path) throws IOException {
        read(readFile(path));
        if (isPageInfoDecoded) {
            new File(signDir).mkdirs();
            write(signDir + PAGE_INFO, pageInfo);
        }
    }

    public String getFileType() {
        return fileType;
    }

    private void read(byte[] pgf) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(pgf, MAGIC.length, pgf.length - MAGIC.length));
        fileType = in.readUTF();
        document = new byte[in.readInt()];
        in.readFully(document);
        pageInfo = new byte[in.readInt()];
        in.readFully(pageInfo);
    }

    private static void write(String path, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /** The whole file at path. */
    static byte[] readFile(String path) throws IOException {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        return bytes;
    }
}
