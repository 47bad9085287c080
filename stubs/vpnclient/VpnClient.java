/*
 * STAND-IN: the device's VPN client, a host service outside this app that logs in to a VPN gateway. This one
 * reaches no network: it keeps the address and user it was given and answers success for a non-empty address.
 */
package vpnclient;

public class VpnClient {
    private static String address;
    private static String user;

    public static boolean login(String address, String user, String password) {
        VpnClient.address = address;
        VpnClient.user = user;
        return address != null && !address.isEmpty();
    }

    public static String getAddress() {
        return address;
    }

    public static String getUser() {
        return user;
    }
}
