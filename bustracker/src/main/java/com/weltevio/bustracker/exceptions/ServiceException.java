/*
 * An IOException subtype, so IOException handlers also catch service failures.
 */
package com.weltevio.bustracker.exceptions;

import java.io.IOException;

public class ServiceException extends IOException {
    public ServiceException() {
        super();
    }
}
