/*
 * Copies the given params so the caller's map stays unchanged; null starts from an empty map, and
 * an existing p_e_code is replaced by the code.
 */
package com.quatador.mobile.platform.phoenix.core;

import java.util.HashMap;
import java.util.Map;

/** An error event's params: the given ones with the error code (p_e_code). */
public final class ErrorParams {
    private ErrorParams() {}

    public static Map<String, Object> create(Map<String, Object> params, int errorCode) {
        Map<String, Object> result = params == null ? new HashMap<>() : new HashMap<>(params);
        result.put("p_e_code", errorCode);
        return result;
    }
}
