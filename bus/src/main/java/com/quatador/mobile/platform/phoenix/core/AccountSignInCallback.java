package com.quatador.mobile.platform.phoenix.core;

/** The end of checking an account with the server. */
public interface AccountSignInCallback extends AccountCallback {
}
