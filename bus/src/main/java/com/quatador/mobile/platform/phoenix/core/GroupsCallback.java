/*
 * Either onSuccess gets the groups or onError gets an integer error code.
 */
package com.quatador.mobile.platform.phoenix.core;

import java.util.List;

/** The end of loading an account's groups of pages (may be called off the main thread). */
public interface GroupsCallback {
    void onSuccess(List<AccountGroup> groups);

    void onError(int error);
}
