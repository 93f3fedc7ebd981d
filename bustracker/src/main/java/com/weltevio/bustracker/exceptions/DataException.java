/*
 * An IOException subtype, so IOException handlers also catch data failures.
 */
package com.weltevio.bustracker.exceptions;

import java.io.IOException;

public class DataException extends IOException {
  public DataException() {
    super();
  }
}
