/* Stand-in for Google Play services' common API (GoogleApiClient): the app only keeps a reference to it. */
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
