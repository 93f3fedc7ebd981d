/*
 * Gives the library's code names for the app's R.string ids. Most fields drop the phoenix_ prefix
 * of their resource, some keep it, and a few differ from the resource name altogether. The fields
 * are grouped by screen, and a field's name is not always its resource's name minus the prefix.
 */
package com.quatador.mobile.platform.phoenix.core;

import com.quatador.mobile.client.android.abu.bus.R;

/** The library's strings. */
public final class StringResources {
    private StringResources() {}

    public static final int noNetworkMessage = R.string.phoenix_no_network;
    public static final int legalLinkError = R.string.phoenix_legal_link_error;
    public static final int browserError = R.string.phoenix_browser_error;
    /**
     * These fields keep the full resource name, prefix included, so searching for either name
     * finds both.
     */
    public static final int phoenix_auth_error = R.string.phoenix_auth_error;
    public static final int phoenix_auth_general_error = R.string.phoenix_auth_general_error;
    public static final int phoenix_spec_id = R.string.phoenix_spec_id;
    public static final int phoenix_dialog_button = R.string.phoenix_dialog_button;
    /**
     * SwitcherAdapter uses this and phoenix_manage_accounts as the text of its two action rows.
     */
    public static final int phoenix_add_account = R.string.phoenix_add_account;
    public static final int phoenix_manage_accounts = R.string.phoenix_manage_accounts;
    /**
     * SwitcherAdapter.choose formats this string with the account's user name as its one argument.
     */
    public static final int phoenix_switch_error = R.string.phoenix_switch_error;
    /**
     * qr_sign_in drops the prefix; its resource is phoenix_qr_sign_in.
     */
    public static final int qr_sign_in = R.string.phoenix_qr_sign_in;
    public static final int remove_account_no_network = R.string.phoenix_remove_account_no_network;
    public static final int remove_account_title = R.string.phoenix_remove_account_title;
    public static final int remove_account_message = R.string.phoenix_remove_account_message;
    public static final int remove_account_button = R.string.phoenix_remove_account_button;
    public static final int cancel = R.string.phoenix_cancel;
    public static final int account_action_confirmation_message = R.string.phoenix_account_action_confirmation_message;
    public static final int account_error = R.string.phoenix_account_error;
    public static final int toggle_account_no_network = R.string.phoenix_toggle_account_no_network;
    public static final int toggle_off_title = R.string.phoenix_toggle_off_title;
    public static final int toggle_off_button = R.string.phoenix_toggle_off_button;
    public static final int sign_in_again_message = R.string.phoenix_sign_in_again_message;
    public static final int sign_in_again_button = R.string.phoenix_sign_in_again_button;
    public static final int edit = R.string.phoenix_edit;
    public static final int done = R.string.phoenix_done;
    public static final int edit_accounts_tooltip = R.string.phoenix_edit_accounts_tooltip;
    public static final int manage_accounts_onboarding_title = R.string.phoenix_manage_accounts_onboarding_title;
    public static final int manage_accounts_onboarding_message = R.string.phoenix_manage_accounts_onboarding_message;
    public static final int device_lock_title = R.string.phoenix_device_lock_title;
    /**
     * nameLabel, usernameLabel and avatarDescription point at phoenix_account_name_label,
     * phoenix_account_username_label and phoenix_account_avatar.
     */
    public static final int nameLabel = R.string.phoenix_account_name_label;
    public static final int usernameLabel = R.string.phoenix_account_username_label;
    public static final int avatarDescription = R.string.phoenix_account_avatar;
    public static final int unknownError = R.string.phoenix_unknown_error;
    public static final int genericError = R.string.phoenix_generic_error;
    // account key (push side)
    public static final int accountKeyChannel = R.string.phoenix_account_key_channel;
    public static final int accountKeyTitle = R.string.phoenix_account_key_title;
    public static final int supportMessage = R.string.phoenix_support_message;
    public static final int takePhoto = R.string.phoenix_take_photo;
    public static final int chooseFromGallery = R.string.phoenix_choose_from_gallery;
    /**
     * inactiveTitle and inactiveMessage point at phoenix_inactive_account_title and _message.
     */
    public static final int inactiveTitle = R.string.phoenix_inactive_account_title;
    public static final int inactiveMessage = R.string.phoenix_inactive_account_message;
    /**
     * openButton and closeButton point at phoenix_open and phoenix_close.
     */
    public static final int openButton = R.string.phoenix_open;
    public static final int closeButton = R.string.phoenix_close;
    public static final int cameraUnavailable = R.string.phoenix_camera_unavailable;
    public static final int imageReadError = R.string.phoenix_image_read_error;
    public static final int cameraPermissionDenied = R.string.phoenix_camera_permission_denied;
    public static final int domainTitle = R.string.phoenix_domain_title;
    public static final int domainFormat = R.string.phoenix_domain_format;
    /**
     * This run of fields keeps the phoenix_ prefix in the field name.
     */
    public static final int phoenix_account_picker_title = R.string.phoenix_account_picker_title;
    public static final int phoenix_account_validate_error = R.string.phoenix_account_validate_error;
    public static final int phoenix_account_validate_error_message2 = R.string.phoenix_account_validate_error_message2;
    public static final int phoenix_sign_in_reason_yes = R.string.phoenix_sign_in_reason_yes;
    public static final int phoenix_sign_in_reason_no = R.string.phoenix_sign_in_reason_no;
    public static final int phoenix_app_lock_title = R.string.phoenix_app_lock_title;
    public static final int phoenix_app_lock_message = R.string.phoenix_app_lock_message;
    public static final int phoenix_app_lock_toast = R.string.phoenix_app_lock_toast;
    public static final int lockUnsupported = R.string.phoenix_lock_unsupported;
    /**
     * NO_BARCODE is written in upper case like a constant flag, but it is a string id like the
     * rest: phoenix_no_barcode.
     */
    public static final int NO_BARCODE = R.string.phoenix_no_barcode;
    public static final int cameraErrorTitle = R.string.phoenix_camera_error_title;
    public static final int cameraErrorMessage = R.string.phoenix_camera_error_message;
    /**
     * permissionTitle and permissionMessage are the camera permission prompt, separate from
     * cameraPermissionDenied.
     */
    public static final int permissionTitle = R.string.phoenix_camera_permission_title;
    public static final int permissionMessage = R.string.phoenix_camera_permission_message;
}
