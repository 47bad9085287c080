/*
 * Publishes a VPN request on the default EventBus, carrying a callback id and an API address. The
 * address field is static, so each constructor or setter call replaces the single value that every
 * instance returns.
 */
package com.solrotra.cloud.office.busi.smartlink.vpn;

import de.greenrobot.event.EventBus;

public class VpnEvent {
    private String callback_id;
    public static String apiIp;

    public String getCallback_id() {
        return callback_id;
    }

    public void setCallback_id(String callback_id) {
        this.callback_id = callback_id;
    }

    public String getApiIp() {
        return apiIp;
    }

    public void setApiIp(String apiIp) {
        VpnEvent.apiIp = apiIp;
    }

    public VpnEvent(String callback_id, String apiIp) {
        this.callback_id = callback_id;
        VpnEvent.apiIp = apiIp;
    }

    /**
     * Builds the event and posts it to the default EventBus for whatever subscribers are
     * registered.
     */
    public static void post(String callback_id, String apiIp) {
        VpnEvent event = new VpnEvent(callback_id, apiIp);
        EventBus.getDefault().post(event);
    }

}
