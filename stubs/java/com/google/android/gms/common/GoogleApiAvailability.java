/* Stand-in for Google Play services' common API (GoogleApiAvailability): Play services count as present. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** The stand-in is part of the app, so it is always available. */
    public int isGooglePlayServicesAvailable(Context context) {
        return context != null ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        if (!isUserResolvableError(errorCode)) return false;
        new AlertDialog.Builder(activity).setMessage("Google Play services are missing (" + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null).show();
        return true;
    }
}
