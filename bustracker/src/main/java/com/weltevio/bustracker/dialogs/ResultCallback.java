/*
 * Single callback that receives one result of any type through onResult.
 */
package com.weltevio.bustracker.dialogs;

public interface ResultCallback {
  void onResult(Object result);
}
