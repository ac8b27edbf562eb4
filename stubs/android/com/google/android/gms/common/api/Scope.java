/*
 * Stand-in for Google Play services (sign-in): an OAuth scope the app asks for. Sign-in services
 * are not rebuilt here; see README.
 */
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
