/* Stand-in for Google Play services' Cast framework (SessionProvider): the type of extra session providers (none are used). */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
