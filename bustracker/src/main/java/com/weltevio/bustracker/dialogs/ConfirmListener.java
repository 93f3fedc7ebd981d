/*
 * Callbacks an activity implements to receive ConfirmDialog's yes and no answers.
 */
package com.weltevio.bustracker.dialogs;

public interface ConfirmListener {
  void onConfirm();
  void onCancel();
}
