package com.almetix.iappofficeserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The message envelope of the office-document server, the body of both the request and the reply:
 * named text values, an error text ("" when all went well) and a file body.
 * <p>
 * Bytes (MsgVariant): int count of values, then per value its name and its text, then the error
 * text, then the file body; each text is an int length and its UTF-8 bytes, the file body an int
 * length and its bytes. Big-endian ints (DataOutputStream).
 */
public class iMsgServer2000 {
    private final Map<String, String> text = new LinkedHashMap<>();
    private String error = "";
    private byte[] fileBody = new byte[0];

    /** A later value of the same name replaces the earlier one. */
    public void SetMsgByName(String name, String value) {
        text.put(name, value);
    }

    /** The value of the name, or null when the message has none. */
    public String GetMsgByName(String name) {
        return text.get(name);
    }

    /** The text values as NAME=VALUE lines. */
    public String MsgTextBody() {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : text.entrySet()) {
            body.append(entry.getKey()).append('=').append(entry.getValue()).append("\r\n");
        }
        return body.toString();
    }

    public String MsgError() {
        return error;
    }

    public void MsgError(String error) {
        this.error = error;
    }

    public byte[] MsgFileBody() {
        return fileBody;
    }

    public void MsgFileLoad(String path) throws IOException {
        fileBody = FileUtil.readFile(path);
    }

    public void MsgTextClear() {
        text.clear();
    }

    public void MsgErrorClear() {
        error = "";
    }

    public void MsgFileClear() {
        fileBody = new byte[0];
    }

    /** The whole message as bytes. */
    public byte[] MsgVariant() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(text.size());
        for (Map.Entry<String, String> entry : text.entrySet()) {
            writeBytes(out, entry.getKey().getBytes(StandardCharsets.UTF_8));
            writeBytes(out, entry.getValue().getBytes(StandardCharsets.UTF_8));
        }
        writeBytes(out, error.getBytes(StandardCharsets.UTF_8));
        writeBytes(out, fileBody);
        return bytes.toByteArray();
    }

    /** Reads a message written by MsgVariant(): its values, error text and file body replace these. */
    public void MsgVariant(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        text.clear();
        for (int count = in.readInt(); count > 0; count--) {
            text.put(new String(readBytes(in), StandardCharsets.UTF_8), new String(readBytes(in), StandardCharsets.UTF_8));
        }
        error = new String(readBytes(in), StandardCharsets.UTF_8);
        fileBody = readBytes(in);
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }
}
