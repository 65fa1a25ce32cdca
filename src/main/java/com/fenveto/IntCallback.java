/*
 * Callback that receives a single int value.
 */
package com.fenveto;

public interface IntCallback {
    void onValue(int value);
}
