/*
 * Names three host states: unlocked, secure and empty.
 */
package com.pribenia.cast.explorer.smb.hostDiscovery;

public enum HostType {
    UNLOCKED,
    SECURE,
    EMPTY;
}
