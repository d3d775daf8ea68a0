package unnamed;

import java.io.Serializable;

/**
 * Groups app events by the access token and application id they were logged with. Either part
 * may be null. Equal keys share one entry in AppEventStore and SerializableMultimap.
 */
class MultimapKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String accessTokenString;
    private final String applicationId;

    MultimapKey(String accessTokenString, String applicationId) {
        this.accessTokenString = accessTokenString;
        this.applicationId = applicationId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MultimapKey)) {
            return false;
        }
        MultimapKey other = (MultimapKey) o;
        return equal(accessTokenString, other.accessTokenString)
                && equal(applicationId, other.applicationId);
    }

    @Override
    public int hashCode() {
        return (accessTokenString == null ? 0 : accessTokenString.hashCode())
                ^ (applicationId == null ? 0 : applicationId.hashCode());
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
