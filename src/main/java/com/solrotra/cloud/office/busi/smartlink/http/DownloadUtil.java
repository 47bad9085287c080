/*
 * Streams a file from a URL to a local path with OkHttp's asynchronous call, telling a listener
 * about progress, success or failure. All downloads share one client through the lazily built
 * singleton. Every listener call comes from OkHttp's worker thread, so a listener that updates
 * views must switch to the main thread itself.
 */
package com.solrotra.cloud.office.busi.smartlink.http;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads a file on OkHttp's thread; the listener is called on that thread.
 */
public class DownloadUtil {
    private static DownloadUtil downloadUtil;
    private final OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * synchronized, so two threads calling at once still get one instance.
     */
    public static synchronized DownloadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    /**
     * Writes url's body to destPath, reporting each new whole percent of fileSize (of the answer's length when
     * fileSize is not above 0).
     */
    public void download(String url, final String destPath, final long fileSize, final OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A non-2xx answer closes the body to free the connection and reports failure
                // without creating the file.
                if (!response.isSuccessful()) {
                    response.body().close();
                    listener.onDownloadFailed();
                    return;
                }
                // contentLength is -1 when the server sends no length; total is then not above 0,
                // and every progress value is 0.
                long total = fileSize > 0 ? fileSize : response.body().contentLength();
                File file = new File(destPath);
                byte[] buf = new byte[8192];
                try (InputStream is = response.body().byteStream(); FileOutputStream fos = new FileOutputStream(file)) {
                    long sum = 0;
                    int reported = -1;
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // For example, total 2000 and sum 1000 gives 50. Reporting only when the
                        // percent changes keeps a known-size download to about 101 calls. With an
                        // unknown size, the only call made is a single 0.
                        int progress = total > 0 ? (int) (sum * 100 / total) : 0;
                        if (progress != reported) {
                            reported = progress;
                            listener.onDownloading(progress);
                        }
                    }
                } catch (IOException e) {
                    // A read or write error reports failure, and the partly written file stays at
                    // destPath.
                    listener.onDownloadFailed();
                    return;
                }
                // Success is reported only after the try block has closed both streams.
                listener.onDownloadSuccess(file);
            }
        });
    }

    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed();
    }
}
