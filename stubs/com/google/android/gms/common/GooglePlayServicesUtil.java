// Stand-in for Play services' GooglePlayServicesUtil (Play services cannot run here): the
// stand-ins are always available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }
}
