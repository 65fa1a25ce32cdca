package com.pribenia.cast;

/** Build settings. The flavors are pro, free, bitxpro and bitxfree; this build is the free one. */
public final class BuildConfig {
    public static final String FLAVOR = "free";
}
