// Stand-in for Play Services' GooglePlayServicesNotAvailableException (com.google.android.gms.common).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
