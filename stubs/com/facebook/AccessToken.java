// Stand-in for the Facebook SDK's com.facebook.AccessToken (facebook-core 5.x), which cannot be used here:
// only the token string that app events are grouped by.
package com.facebook;

/**
 * A Facebook access token; app events logged with a token are kept apart from events logged
 * without one.
 */
public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
