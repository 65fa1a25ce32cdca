/* Stand-in for the Cast Companion Library (cast.exceptions.CastException): a Cast command failed. */
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class CastException extends Exception {
    public CastException(String message) {
        super(message);
    }
}
