package unnamed;

/**
 * The kind of client that sends a log request and, for Android, its device details.
 */
final class ClientInfo {
    enum ClientType {
        UNKNOWN,
        ANDROID
    }

    private final ClientType clientType;
    private final AndroidClientInfo androidClientInfo;

    ClientInfo(ClientType clientType, AndroidClientInfo androidClientInfo) {
        this.clientType = clientType;
        this.androidClientInfo = androidClientInfo;
    }

    ClientType getClientType() {
        return clientType;
    }

    AndroidClientInfo getAndroidClientInfo() {
        return androidClientInfo;
    }
}
