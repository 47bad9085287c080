/*
 * Gson target for the version server's answer, reached through getData. Gson fills the fields by
 * name, so they must match the JSON keys.
 */
package com.solrotra.cloud.office.busi.smartlink.http;

/**
 * The version server's answer: {"data": {"version": "1.2.3", "downloadUrl": "...", "fileSize": 1024}}.
 */
public class VersionBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String version;
        private String downloadUrl;
        /**
         * Stays 0 when the key is absent.
         */
        private long fileSize;

        public String getVersion() {
            return version;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public long getFileSize() {
            return fileSize;
        }
    }
}
