/*
 * Holds the parameters for opening an office file (web URL, file type, file id, user name,
 * read-only, trail and forbid-ink flags, file name) and publishes them as an event on the
 * greenrobot default EventBus. The static post methods build an instance and post it in one step,
 * so callers never hold or register with the bus themselves. Subscribers to OfficeEvent on the
 * default bus receive the object and read it through the getters. The fields stay mutable through
 * setters, and the same object goes to every subscriber of one post, so a subscriber that changes
 * a field changes it for the subscribers after it.
 */
package com.solrotra.cloud.office.busi.smartlink.appoffice;

import de.greenrobot.event.EventBus;

public class OfficeEvent {
    private String weburl;
    private String file_type;
    private String file_id;
    private String username;
    private Boolean onlyread;
    private Boolean istrail;
    private String file_name;
    /**
     * Stays false unless the eight-argument constructor or setForbidInk sets it.
     */
    private Boolean isForbidInk = false;

    /**
     * Leaves isForbidInk at its default of false.
     */
    public OfficeEvent(String weburl, String file_type, String file_id, String username, Boolean onlyread, Boolean istrail, String file_name) {
        this.weburl = weburl;
        this.file_type = file_type;
        this.file_id = file_id;
        this.username = username;
        this.onlyread = onlyread;
        this.istrail = istrail;
        this.file_name = file_name;
    }

    /**
     * Takes forbid-ink as a primitive boolean, so after this constructor isForbidInk is autoboxed
     * and never null.
     */
    public OfficeEvent(String weburl, String file_type, String file_id, String username, Boolean onlyread, Boolean istrail, boolean isForbidInk, String file_name) {
        this.weburl = weburl;
        this.file_type = file_type;
        this.file_id = file_id;
        this.username = username;
        this.onlyread = onlyread;
        this.istrail = istrail;
        this.file_name = file_name;
        this.isForbidInk = isForbidInk;
    }

    public String getWeburl() {
        return weburl;
    }

    public void setWeburl(String weburl) {
        this.weburl = weburl;
    }

    public String getFile_type() {
        return file_type;
    }

    public void setFile_type(String file_type) {
        this.file_type = file_type;
    }

    public String getFile_id() {
        return file_id;
    }

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Boolean getOnlyread() {
        return onlyread;
    }

    public void setOnlyread(Boolean onlyread) {
        this.onlyread = onlyread;
    }

    public Boolean getIstrail() {
        return istrail;
    }

    public void setIstrail(Boolean istrail) {
        this.istrail = istrail;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    /**
     * Returns null only after setForbidInk(null); otherwise it returns the value from the
     * constructor.
     */
    public Boolean getForbidInk() {
        return isForbidInk;
    }

    /**
     * Accepts null, after which getForbidInk returns null instead of false.
     */
    public void setForbidInk(Boolean forbidInk) {
        isForbidInk = forbidInk;
    }

    public static void post(String weburl, String file_type, String file_id, String username, Boolean onlyread, Boolean istrail, Boolean forbidInk, String file_name) {
        // forbidInk is unboxed here, so a null value throws NullPointerException before anything
        // is posted.
        OfficeEvent event = new OfficeEvent(weburl, file_type, file_id, username, onlyread, istrail, forbidInk.booleanValue(), file_name);
        // Only subscribers registered on EventBus.getDefault() receive the event; a separately
        // built EventBus instance does not see it.
        EventBus.getDefault().post(event);
    }

    /**
     * Uses the seven-argument constructor, so getForbidInk returns false for the posted event.
     */
    public static void post(String weburl, String file_type, String file_id, String username, Boolean onlyread, Boolean istrail, String file_name) {
        OfficeEvent event = new OfficeEvent(weburl, file_type, file_id, username, onlyread, istrail, file_name);
        EventBus.getDefault().post(event);
    }
}
