// Stand-in for Play services' ConnectionResult (Play services cannot run here).
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
