/*
 * Re-exports the R ids of the phoenix_domain_keys and phoenix_domain_names string arrays through
 * one class.
 */
package com.quatador.mobile.platform.phoenix.core;

import com.quatador.mobile.client.android.abu.bus.R;

/** The library's string arrays. */
public final class ArrayResources {
    private ArrayResources() {}

    public static final int domainKeys = R.array.phoenix_domain_keys;
    public static final int domainNames = R.array.phoenix_domain_names;
}
