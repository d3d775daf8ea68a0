package unnamed;

/**
 * The network an event was logged on: the connection type (a ConnectivityManager TYPE_ value) and,
 * for mobile networks, the subtype (a TelephonyManager NETWORK_TYPE_ value).
 */
final class NetworkConnectionInfo {
    private final int networkType;
    private final int mobileSubtype;

    NetworkConnectionInfo(int networkType, int mobileSubtype) {
        this.networkType = networkType;
        this.mobileSubtype = mobileSubtype;
    }

    int getNetworkType() {
        return networkType;
    }

    int getMobileSubtype() {
        return mobileSubtype;
    }
}
