/*
 * Moves one document between the device and an office server over HTTP, identified by URL, record
 * id, file name, file type and user name held per instance. The local copy always lives at
 * savePath + fileName, except PGF content, which downloadOpen writes to savePath + "sign/test.pgf"
 * and uploadPGFFile later sends back. Three wire formats are used: MultipartKit form posts
 * carrying a FormData field (the 2015 methods), iMsgServer2000 binary messages (downloadOpen,
 * upload, uploadDocFileCustom, uploadPGFFile), and raw byte bodies (doUpload, download). Every
 * transfer method locks the instance, so transfers on one object run one at a time. Outcomes come
 * back as booleans or exceptions, and some failure paths also store text in errorMessage for
 * getErrorMessage.
 */
package com.almetix.iappofficeserver;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

public class iAppOfficeServer {
    private String url;
    /**
     * Joined to fileName with plain string concatenation, so it must already end with a path
     * separator.
     */
    private String savePath;
    private String recordId;
    private String fileType;
    private String fileName;
    /**
     * The constructors always overwrite this default with the caller's value, which may be null.
     */
    private String userName = "";
    /**
     * Set by some upload failure paths and never cleared, so after a later success it still holds
     * the previous failure.
     */
    private String errorMessage = "";
    /**
     * Whether this instance's last downloadOpen received PGF content. The constructor resets it and
     * downloadOpen sets it.
     */
    private boolean isPGF = false;
    private static final String tag = "iAppOfficeServer";

    /**
     * The only constructor that takes fileName explicitly; the shorter ones chain here.
     */
    public iAppOfficeServer(String url, String recordId, String fileType, String savePath, String userName, String fileName) {
        this.url = url;
        this.recordId = recordId;
        this.savePath = savePath;
        this.fileType = fileType;
        this.fileName = fileName;
        this.userName = userName;
        isPGF = false;
        Log.v(tag, "iAppOfficeServer: recordId:" + recordId + ", fileName:" + fileName);
    }

    public iAppOfficeServer(String url, String recordId, String fileType, String savePath) {
        // An empty user name is passed on, and the next constructor derives fileName from recordId
        // and fileType.
        this(url, recordId, fileType, savePath, "");
    }

    public iAppOfficeServer(String url, String recordId, String fileType, String savePath, String userName) {
        // No separator is inserted, so record "42" with type "doc" gives "42doc", while type
        // ".doc" gives "42.doc".
        this(url, recordId, fileType, savePath, userName, recordId + fileType);
    }

    public boolean isPGFFile() {
        return isPGF;
    }

    /**
     * Asks the server for the file with a MultipartKit form post and writes the reply bytes to
     * savePath + fileName. It returns true only when msgError() is empty after finish().
     */
    public synchronized boolean downloadOpen2015(String msgOption) throws Exception {
        boolean resultFlag = false;

        MultipartKit multiPart = new MultipartKit(url, "utf-8");
        multiPart.msgTextClear();

        String msg;
        // A null or empty msgOption uses MultipartKit's own message text; otherwise msgOption must
        // be JSON object text, or JSONObject throws. Its extra keys are sent along, and any
        // OPTION, FILENAME, RECORDID or USERNAME key it holds is overwritten.
        if (TextUtils.isEmpty(msgOption)) {
            multiPart.setMsgByName("OPTION", "LOADFILE");
            multiPart.setMsgByName("FILENAME", fileName);
            multiPart.setMsgByName("RECORDID", recordId);
            multiPart.setMsgByName("USERNAME", userName);
            msg = multiPart.getMessageString();
        } else {
            JSONObject json = new JSONObject(msgOption);

            json.put("OPTION", "LOADFILE");
            json.put("FILENAME", fileName);
            json.put("RECORDID", recordId);
            json.put("USERNAME", userName);
            msg = json.toString();
        }
        Log.v(tag, "downloadOpen2015 msg = " + msg);
        multiPart.addFormField("FormData", msg);

        // finish() sends the request and yields the reply stream, so the error text is only
        // meaningful after this call.
        InputStream in = multiPart.finish();
        String msgError = multiPart.msgError();

        if (msgError.equals("")) {
            byte[] fileBytes = MultipartKit.toByteArray(in);

            File fl = new File(savePath + fileName);

            // Any existing file at that path is replaced.
            FileOutputStream fout = new FileOutputStream(fl);
            fout.write(fileBytes);
            fout.close();

            in.close();
            resultFlag = true;
        } else {
            // Download failures are only logged here; errorMessage is left as it was.
            Log.d(tag, "download file fail! error:" + msgError);
        }
        multiPart.close();

        return resultFlag;
    }

    /**
     * Same request shape as downloadOpen2015, with OPTION SAVEFILE and a FILETYPE field. The local
     * file is attached as the FileData part.
     */
    public synchronized boolean upload2015(String msgOption) throws Exception {
        boolean resultFlag = false;

        MultipartKit multiPart = new MultipartKit(url, "utf-8");
        multiPart.msgTextClear();

        String msg;
        if (TextUtils.isEmpty(msgOption)) {
            multiPart.setMsgByName("OPTION", "SAVEFILE");
            multiPart.setMsgByName("FILENAME", fileName);
            multiPart.setMsgByName("RECORDID", recordId);
            multiPart.setMsgByName("FILETYPE", fileType);
            multiPart.setMsgByName("USERNAME", userName);
            msg = multiPart.getMessageString();
        } else {
            JSONObject json = new JSONObject(msgOption);

            json.put("OPTION", "SAVEFILE");
            json.put("FILENAME", fileName);
            json.put("RECORDID", recordId);
            json.put("FILETYPE", fileType);
            json.put("USERNAME", userName);
            msg = json.toString();
        }

        Log.v(tag, "upload2015 msg = " + msg);
        multiPart.addFormField("FormData", msg);

        File temp = new File(savePath + fileName);

        // When the local file is missing, finish() is never called, so no request is sent, and the
        // method returns false with the file-missing text in errorMessage.
        if (temp.exists()) {
            multiPart.addFilePart("FileData", temp);

            // The reply stream is not read; only msgError() decides success.
            multiPart.finish();

            String msgError = multiPart.msgError();
            Log.d(tag, "error:" + multiPart.msgError());
            if (msgError.equals("")) {
                Log.d(tag, "upload file success!");
                resultFlag = true;
            } else {
                Log.d(tag, "upload file fail1!error:" + msgError);
                errorMessage = msgError;
            }
        } else {
            Log.v(tag, "upload2015 errorMessage:文件不存在！");
            errorMessage = "文件不存在！";
        }

        multiPart.close();

        return resultFlag;
    }


    /**
     * Posts an iMsgServer2000 LOADFILE message and saves the returned file body. keys and values
     * are paired by index, so values needs at least as many entries as keys, and neither list may
     * be null.
     */
    public boolean downloadOpen(List<String> keys, List<String> values) throws Exception {
        synchronized (this) {
            iMsgServer2000 msg = new iMsgServer2000();
            boolean st = true;
            URL getUrl = new URL(url);
            Log.d(tag, "download file begin");
            HttpURLConnection conn = (HttpURLConnection) getUrl.openConnection();
            Log.d(tag, "download file ......1");
            conn.setRequestMethod("POST");

            if (!keys.isEmpty()) {
                for (int i = 0; i < keys.size(); i++) {
                    // addRequestProperty adds to any existing header of the same name instead of
                    // replacing it.
                    conn.addRequestProperty(keys.get(i), values.get(i));
                }
            }

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.connect();
            Log.d(tag, "download file......2");
            OutputStream out = conn.getOutputStream();
            msg.SetMsgByName("DBSTEP", "DBSTEP");
            msg.SetMsgByName("OPTION", "LOADFILE");
            msg.SetMsgByName("FILENAME", fileName);
            msg.SetMsgByName("RECORDID", recordId);
            msg.SetMsgByName("USERNAME", userName);
            Log.d("aaaa", msg.MsgTextBody() + "");
            // The message built so far is turned into bytes and sent as the whole request body.
            byte[] msgbyte = msg.MsgVariant();
            out.write(msgbyte, 0, msgbyte.length);
            out.flush();
            InputStream input = conn.getInputStream();
            Log.d(tag, "download file......3");

            byte[] output = readStream(input);
            // The same message object is reused to parse the reply, so the text, error and file
            // parts are cleared first to keep request fields from mixing with the server's answer.
            msg.MsgTextClear();
            msg.MsgErrorClear();
            msg.MsgFileClear();
            msg.MsgVariant(output);
            String msg1 = msg.MsgError();
            if (msg.MsgError().equals("")) {

                byte[] fileBytes = msg.MsgFileBody();
                File fl;
                // PGF is detected from the bytes, not the name. PGF content goes to the fixed
                // sign/test.pgf path, which uploadPGFFile later reads, and isPGF records the
                // outcome for isPGFFile.
                if (FileUtil.isPGFBytes(fileBytes)) {
                    Log.v(tag, "This is PGF file!");
                    isPGF = true;
                    FileUtil.loadFile(fileBytes, fileName, savePath);
                    fl = new File(savePath + "sign/" + "test.pgf");
                } else {
                    Log.v(tag, "This is not PGF file!");
                    isPGF = false;
                    fl = new File(savePath + fileName);
                }
                FileOutputStream fout = new FileOutputStream(fl);
                fout.write(fileBytes);
                fout.close();

                Log.d(tag, "download file success!");
                st = true;
            } else {
                Log.d(tag, "download file fail1!" + msg1);
                // On a server error, isPGF keeps its previous value and errorMessage is not
                // touched.
                st = false;
            }
            conn.disconnect();
            return st;
        }
    }

    /**
     * Posts an iMsgServer2000 SAVEFILE message carrying the local file at savePath + fileName;
     * success means the parsed reply has no error text.
     */
    public boolean upload(List<String> keys, List<String> values) throws Exception {
        boolean st = true;
        synchronized (this) {
            iMsgServer2000 msg = new iMsgServer2000();
            URL postUrl = new URL(url);
            Log.d(tag, "upload file ready!");
            HttpURLConnection conn = (HttpURLConnection) postUrl.openConnection();
            conn.setRequestMethod("POST");
            conn.addRequestProperty("Content-Type", "appliction/octet-stream");
            if (!keys.isEmpty()) {
                for (int i = 0; i < keys.size(); i++) {
                    conn.addRequestProperty(keys.get(i), values.get(i));
                }
            }
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.connect();

            OutputStream out = conn.getOutputStream();
            msg.SetMsgByName("DBSTEP", "DBSTEP");
            msg.SetMsgByName("OPTION", "SAVEFILE");
            msg.SetMsgByName("FILENAME", fileName);
            msg.SetMsgByName("RECORDID", recordId);
            msg.SetMsgByName("FILETYPE", fileType);
            msg.SetMsgByName("USERNAME", userName);
            File temp = new File(savePath + fileName);
            // A missing file ends the call before anything is written to the connection.
            if (temp.exists()) {
                msg.MsgFileLoad(savePath + fileName);
                byte[] msgbyte = msg.MsgVariant();
                Log.d(tag, "uoload filename: " + fileName);
                out.write(msgbyte);
                // The body must be fully written and closed before getInputStream, which waits for
                // the server's reply.
                out.close();

                msg.MsgTextClear();
                msg.MsgErrorClear();
                msg.MsgFileClear();
                InputStream input = conn.getInputStream();
                byte[] output = readStream(input);
                msg.MsgVariant(output);
                Log.d(tag, "msg1" + msg.MsgError() + ".");
                if (msg.MsgError().equals("")) {
                    Log.d(tag, "upload file success!");
                    st = true;
                } else {
                    Log.d(tag, "upload file fail1!");
                    // Unlike uploadDocFileCustom and uploadPGFFile, a server error here leaves
                    // errorMessage unchanged.
                    st = false;
                }
            } else {
                Log.d(tag, "file not exit!");
                errorMessage = "文件不存在！";
                conn.disconnect();
                return false;
            }

            conn.disconnect();
        }
        return st;
    }

    /**
     * Sends the raw file bytes as the request body, with no message fields. A missing file or a
     * network error is printed, the file closed, and the exception passed on to the caller.
     */
    public void doUpload() throws Exception {
        synchronized (this) {
            URL postUrl = new URL(url);
            InputStream is = null;
            try {
                // 打开连接，构造请求，提交
                HttpURLConnection conn = (HttpURLConnection) postUrl
                        .openConnection();
                // The Cookie header is sent with an empty value.
                conn.setRequestProperty("Cookie", "");

                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();
                // A missing file makes the FileInputStream constructor throw, which the catch
                // below prints and rethrows.
                File f = new File(savePath + fileName);
                OutputStream os = conn.getOutputStream();
                is = new FileInputStream(f);
                byte[] buf = new byte[1024];

                int len;
                // Copies the file in 1024-byte chunks, so files of any size stream without being
                // held in memory.
                while ((len = is.read(buf)) != -1)
                    os.write(buf, 0, len);
                os.close();
                is.close();
                // The buffered request only goes out when the reply is asked for.
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception e) {
                // Only the input file is closed here; the exception then reaches the caller
                // unchanged.
                System.out.println(e.toString());
                if (is != null)
                    is.close();
                throw e;
            }
        }
    }

    /**
     * Fetches the URL with a plain GET and streams the body into savePath + fileName; no message
     * format is involved.
     */
    public void download() throws Exception {
        synchronized (this) {
            HttpURLConnection conn1;
            conn1 = (HttpURLConnection) new URL(url).openConnection();
            // Five seconds (5 × 1000 ms) for the connection to be established.
            conn1.setConnectTimeout(5 * 1000);
            conn1.setRequestMethod("GET");
            conn1.setRequestProperty("Cookie", "");
            conn1.connect();
            // The status code is printed but not checked; for error codes, HttpURLConnection's
            // getInputStream throws an IOException, which ends the method.
            System.out.println("connection.getResponseCode()="
                    + conn1.getResponseCode());
            InputStream inputStream = conn1.getInputStream();

            // The target file is created, or emptied, before any body bytes arrive.
            FileOutputStream fout = new FileOutputStream(savePath + fileName);

            // 把数据存入路径+文件名
            byte buffer[] = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                fout.write(buffer, 0, len);
            }
            fout.close();
            inputStream.close();
            conn1.disconnect();
        }
    }

    /**
     * Like upload, but sends no caller headers and adds isDoc "true" and the given moduleType as
     * message fields. A server error is copied into errorMessage.
     */
    public synchronized boolean uploadDocFileCustom(String moduleType) throws Exception {
        boolean st = true;
        iMsgServer2000 msg = new iMsgServer2000();
        URL postUrl = new URL(url);
        Log.d(tag, "upload file ready!  isDoc is true , moduleType is " + moduleType);
        HttpURLConnection conn = (HttpURLConnection) postUrl.openConnection();
        conn.setRequestMethod("POST");
        conn.addRequestProperty("Content-Type", "appliction/octet-stream");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        // Disables HTTP caching for this request.
        conn.setUseCaches(false);
        conn.connect();

        OutputStream out;
        out = conn.getOutputStream();
        msg.SetMsgByName("DBSTEP", "DBSTEP");
        msg.SetMsgByName("OPTION", "SAVEFILE");
        msg.SetMsgByName("FILENAME", fileName);
        msg.SetMsgByName("RECORDID", recordId);
        msg.SetMsgByName("FILETYPE", fileType);
        msg.SetMsgByName("isDoc", "true");
        msg.SetMsgByName("moduleType", moduleType);
        msg.SetMsgByName("USERNAME", userName);
        File temp = new File(savePath + fileName);
        if (temp.exists()) {
            msg.MsgFileLoad(savePath + fileName);
            byte[] msgbyte = msg.MsgVariant();
            Log.d(tag, "databytes =  " + msgbyte.length);
            out.write(msgbyte);
            out.close();

            // Only the text part is cleared before the reply is parsed into the same message
            // object.
            msg.MsgTextClear();

            InputStream input = conn.getInputStream();
            byte[] output = readStream(input);
            msg.MsgVariant(output);
            Log.d(tag, "upload doc result" + msg.MsgError() + "=");
            if (msg.MsgError().equals("")) {
                st = true;
                Log.d(tag, "upload doc file success!");
            } else {
                Log.d(tag, "upload doc file fail1!");
                // The server's own error text becomes the message returned by getErrorMessage.
                errorMessage = msg.MsgError();
                st = false;
            }

            input.close();
        } else {
            Log.d(tag, "upload doc file fail1, 文件不存在！");
            errorMessage = "文件不存在！";
            conn.disconnect();
            return false;
        }

        conn.disconnect();
        return st;
    }

    /**
     * Sends sign/test.pgf, the file downloadOpen writes for PGF content, under the document's own
     * FILENAME and FILETYPE fields. Caller headers are paired by index as in downloadOpen.
     */
    public synchronized boolean uploadPGFFile(List<String> keys, List<String> values) throws Exception {
        boolean st = true;
        iMsgServer2000 msg = new iMsgServer2000();
        URL postUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) postUrl.openConnection();
        conn.setRequestMethod("POST");
        conn.addRequestProperty("Content-Type", "appliction/octet-stream");
        if (!keys.isEmpty()) {
            for (int i = 0; i < keys.size(); i++) {
                conn.addRequestProperty(keys.get(i), values.get(i));
            }
        }
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.connect();

        OutputStream out;
        out = conn.getOutputStream();
        msg.SetMsgByName("DBSTEP", "DBSTEP");
        msg.SetMsgByName("OPTION", "SAVEFILE");
        msg.SetMsgByName("FILENAME", fileName);
        msg.SetMsgByName("RECORDID", recordId);
        msg.SetMsgByName("FILETYPE", fileType);
        msg.SetMsgByName("USERNAME", userName);

        // Missing PGF output ends the call with false and the file-missing text, before anything
        // is sent.
        File temp = new File(savePath + "sign/" + "test.pgf");
        if (temp.exists()) {
            msg.MsgFileLoad(savePath + "sign/" + "test.pgf");
            byte[] msgbyte = msg.MsgVariant();
            out.write(msgbyte, 0, msgbyte.length);
            out.close();

            msg.MsgTextClear();
            msg.MsgErrorClear();
            msg.MsgFileClear();

            InputStream input = conn.getInputStream();
            byte[] output = readStream(input);
            msg.MsgVariant(output);
            Log.d(tag, "upload pgf result" + msg.MsgError() + "=");
            if (msg.MsgError().equals("")) {
                st = true;
                Log.d(tag, "upload pgf file success!");
            } else {
                Log.d(tag, "upload pgf file fail1!");
                errorMessage = msg.MsgError();
                st = false;
            }

            input.close();
        } else {
            Log.d(tag, "upload doc file fail1, 文件不存在！");
            errorMessage = "文件不存在！";
            conn.disconnect();
            return false;
        }
        conn.disconnect();
        // The message is cleared after the exchange, even though the object is discarded when the
        // method returns.
        msg.MsgTextClear();
        msg.MsgErrorClear();
        msg.MsgFileClear();
        return st;
    }


    /**
     * Empty until some failure path sets it, and not reset by later successes.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Every file is deleted before decoding, so earlier decoded output does not survive. IO
     * failures are printed and answer false.
     */
    public boolean decodePGFFile() {

        // FileUtil is given savePath and its sign/ subfolder, and everything there is deleted
        // before decoding starts.
        FileUtil pgfFile = new FileUtil();
        pgfFile.setDir(savePath, savePath + "sign/");
        pgfFile.deleteAllFiles();
        try {
            pgfFile.setIsPageInfoDecoded(true);
            // Page info is requested before decodeFile, so the flag set on the line above takes
            // effect for this decode.
            pgfFile.decodeFile(fileName);

            // This local shadows the fileType field, which stays unchanged.
            String fileType = pgfFile.getFileType();
            byte[] inByte = readStream(new FileInputStream(fileName));

            String name = "";

            // The output name is the part between the last separator and the last dot, plus the
            // decoded type. If getFileType returned ".doc", "a/report.pgf" would give
            // "report.doc". Without a dot, or without a slash or backslash, name stays empty.
            if (fileName.indexOf(".") != -1) {
                if (fileName.indexOf("/") != -1) {
                    name = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.lastIndexOf(".")) + fileType;
                } else if (fileName.indexOf("\\") != -1) {
                    name = fileName.substring(fileName.lastIndexOf("\\") + 1, fileName.lastIndexOf(".")) + fileType;
                }
            }

            // The bytes read from fileName are handed to FileUtil.loadFile under the derived name
            // in savePath.
            FileUtil.loadFile(inByte, name, savePath);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the whole stream into memory in 1024-byte steps, closes it, and returns the collected
     * bytes; an empty stream gives an empty array. Replies are not size-limited, so a large reply
     * is held entirely in memory.
     */
    private byte[] readStream(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int len = -1;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        while ((len = inputStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        len = inputStream.read(buffer);
        inputStream.close();
        return outStream.toByteArray();
    }
}
