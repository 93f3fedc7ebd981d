/*
 * Shows one account's details screen: its name, username, avatar and a list of groups, and handles
 * taps on the groups, taps on the avatar and account errors. Each onStart looks up the account
 * again by the user name from the launching intent, then loads the groups; once groups arrive, the
 * account is verified, and success refreshes the names and may start a delight screen. Tapping a
 * group stores its path and browser flag in fields that survive recreation, and ENHANCED groups
 * first pass a device lock check. Avatar changes go through camera or gallery, an optional crop,
 * then an upload task and an avatar upload. Each activity result is routed by the fixed request
 * code that started it.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quatador.mobile.platform.phoenix.delight.DelightEvent;
import com.quatador.mobile.platform.phoenix.delight.DelightIntentBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import util.ObjectUtils;

public class AccountInfoActivity extends BaseActivity implements GroupAdapter.OnGroupClickListener {
    /**
     * Created in onCreate and cleared in onPause, so each onStart repopulates it through
     * loadAccountGroups.
     */
    GroupAdapter adapter;
    /**
     * Looked up in onCreate and again on every onStart, so an account removed while the screen was
     * stopped is noticed on return.
     */
    AccountBase account;
    @VisibleForTesting
    String userName;
    ImageView avatarView;
    PhotoHelper photoHelper;
    ImageView badgeView;
    ProgressBar progressBar;
    /**
     * Created lazily by showProgress and reused for every later load.
     */
    Dialog progressDialog;
    PhotoHelper.Callback photoCallback;
    Toolbar toolbar;
    TextView nameView;
    TextView usernameView;
    /**
     * Set in onGroupSelected and read later, when authentication finishes in the biometric
     * callback or as result code 456; onSaveInstanceState keeps it, together with openInBrowser,
     * so the pending item survives activity recreation during authentication.
     */
    String itemUri;
    boolean openInBrowser = false;
    PhotoHelper.UploadTask uploadTask;

    /**
     * JSON array of host names that isAllowedUrl accepts, each together with its subdomains.
     */
    static String allowedHostsJson = "[\"yahoo.com\",\"att.com\"]";

    /**
     * The group callbacks may arrive off the main thread, so both outcomes move to the UI thread
     * before they touch the dialog or the adapter.
     */
    private void loadAccountGroups() {
        showProgress();

        account.loadGroups(this, new GroupsCallback() {

            private void showGroupsError(int error) {
                Telemetry.getInstance().logEvent("phnx_acc_info_groups_error", null);
                dismissProgress();
                // Empties the list so groups from an earlier load are not left on screen beside
                // the error.
                adapter.clear();
                showErrorForCode(error);
            }

            private void showGroups(List<AccountGroup> groups) {
                dismissProgress();
                adapter.setGroups(groups);
                adapter.notifyDataSetChanged();

                // Verification starts only after the groups are shown, so the name refresh and any
                // delight screen follow a successful group load.
                refreshAccountAndDelight();
            }

            @Override
            public void onError(final int error) {
                runOnUiThread(() -> showGroupsError(error));
            }

            @Override
            public void onSuccess(final List<AccountGroup> groups) {
                runOnUiThread(() -> showGroups(groups));
            }
        });
    }

    private void refreshAccountAndDelight() {
        // On error nothing changes; the name views keep the values set in onStart.
        account.verify(this, new AccountCallback() {
            private void refreshViews() {
                updateNameViews();
                showDelightIfEligible();
            }

            @Override
            public void onError(int error, String message) {
                // Errors are ignored here.
            }

            @Override
            public void onSuccess() {
                runOnUiThread(() -> refreshViews());
            }
        });
    }

    private void launchBiometricAuth(final DeviceLockHelper deviceLockHelper) {
        // On Q and later a biometric callback handles the outcome; on older versions the legacy
        // flow reports back through onActivityResult with request code 456.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deviceLockHelper.authenticate(this, createBiometricCallback());
        } else {
            deviceLockHelper.startLegacyAuth(this, 456);
        }
    }

    private void onAvatarClicked(View view) {
        showPhotoSourceDialog();
    }

    private void onNavigateUp(View view) {
        finish();
    }

    private void onPhotoSourceChosen(DialogInterface dialog, int which) {
        // Index 0 is the "take photo" entry because showPhotoSourceDialog adds it first; every
        // other index opens the gallery.
        if (which == 0) {
            startCameraFlow(this);
        } else {
            openGallery();
        }
    }

    /**
     * The view argument is there only to fit the click listener lambda; both dialog buttons end
     * this screen.
     */
    private void openUrlAndFinish(Dialog dialog, String path, View view) {
        dialog.dismiss();
        openMemberCenter(path);
        finish();
    }

    private void dismissAndFinish(Dialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    @VisibleForTesting
    void openMemberCenter(String path) {
        Intent variantCenterIntent = new MemberCenterIntentBuilder().setHref(path).build(this);
        // Tells the member center which screen launched it.
        variantCenterIntent.putExtra("com.quatador.mobile.platform.phoenix.core.OriginData", "AccountInfoActivity");
        startActivity(variantCenterIntent);
    }

    void resetAvatar() {
        // avatarView stays null when onCreate returned early for a missing account, so this check
        // keeps later callbacks from touching views that were never set up.
        if (avatarView == null || isFinishing()) {
            return;
        }
        avatarView.setAlpha(1.0f);
        photoHelper.cleanup();
        progressBar.setVisibility(View.GONE);

        updateBadgeVisibility();
    }

    void showAvatar(RoundedBitmapDrawable drawable) {
        // A null drawable falls back to resetAvatar, which restores opacity and hides the spinner
        // but keeps the previous image.
        if (avatarView == null || drawable == null || isFinishing()) {
            resetAvatar();
            return;
        }
        avatarView.setImageDrawable(drawable);
        avatarView.setAlpha(1.0f);
        updateBadgeVisibility();
        photoHelper.cleanup();
        progressBar.setVisibility(View.GONE);
    }

    void showUploadingState() {
        // Dims the avatar to 30% while work is in progress; resetAvatar and showAvatar put it back
        // to full opacity.
        avatarView.setAlpha(0.3f);
        badgeView.setVisibility(View.INVISIBLE);
    }

    void onUploadSuccess(String url, Bitmap bitmap) {
        // The URL is stored on the account before the finishing check, so the new avatar is kept
        // even if the screen is already closing.
        account.setAvatarUrl(url);
        Telemetry.getInstance().logEvent("phnx_acc_img_upload_success", null);
        if (avatarView == null || isFinishing()) {
            resetAvatar();
            return;
        }

        showAvatar(AvatarRenderer.getInstance().toRoundedDrawable(this, bitmap));
    }

    void requestCameraPermission() {
        ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.CAMERA}, 234);
    }

    @Override
    public void onGroupSelected(String type, String path, boolean openInBrowser) {
        itemUri = path;
        this.openInBrowser = openInBrowser;
        Map<String, Object> eventParams = new HashMap<>();
        eventParams.put("p_path", itemUri);
        Telemetry.getInstance().logEvent("phnx_acc_section_launched", eventParams);
        DeviceLockHelper deviceLockHelper = DeviceLockHelper.getInstance();
        if ("ENHANCED".equals(type)) {
            if (deviceLockHelper.isDeviceLockAvailable(this)) {
                launchBiometricAuth(deviceLockHelper);
            } else {
                openUrl(itemUri, "0");
            }
        } else {
            openUrl(itemUri, null);
        }
    }

    protected void dismissProgress() {
        // Checking isShowing avoids dismissing twice, and the finishing check skips dialog work
        // while the window is being torn down.
        if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    void updateNameViews() {
        String displayName = AccountUtils.getDisplayName(account);
        nameView.setText(displayName);
        // Prefixes each value with its label so screen readers announce what the text is.
        nameView.setContentDescription(getString(StringResources.nameLabel) + " " + displayName);
        usernameView.setText(account.getUserName());
        usernameView.setContentDescription(getString(StringResources.usernameLabel) + " " + account.getUserName());
    }

    @VisibleForTesting
    void setupToolbar() {
        setSupportActionBar(toolbar);

        // Safe to call here only because setSupportActionBar was given the toolbar just before.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationOnClickListener(this::onNavigateUp);
    }

    @VisibleForTesting
    void launchSupport() {
        DialogUtils.showSupport(this);
    }

    @VisibleForTesting
    void showError(String message) {
        DialogUtils.showMessage(this, message, true);
    }

    @VisibleForTesting
    void showErrorForCode(int code) {
        // Maps error codes to responses: -24 and 2300 show the unknown-error text, -21 opens the
        // inactive dialog, 1 and 403 show a message naming the account's domain, 2303 opens
        // support, and anything else shows the generic error.
        switch (code) {
            case -24:
            case 2300:
                showError(getString(StringResources.unknownError));
                break;
            case -21:
                showInactiveDialog(account.getUserName());
                break;
            case 1:
            case 403:
                showError(buildPermissionMessage(account.getDomain()));
                break;
            case 2303:
                launchSupport();
                break;
            default:
                showError(getString(StringResources.genericError));
        }
    }

    void showPhotoSourceDialog() {
        List<String> items = new ArrayList<>();
        items.add(getString(StringResources.takePhoto));
        items.add(getString(StringResources.chooseFromGallery));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, LayoutIds.dialogListItem, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog has no title; choosing an entry passes its list index to onPhotoSourceChosen.
        builder.setTitle(null)
                .setOnCancelListener(DialogInterface::cancel)
                .setAdapter(adapter, this::onPhotoSourceChosen);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @VisibleForTesting
    void showInactiveDialog(String path) {
        final Dialog inactiveDialog = new Dialog(this);
        DialogUtils.setupTwoButtonDialog(inactiveDialog,
                getString(StringResources.inactiveTitle),
                getString(StringResources.inactiveMessage),
                getString(StringResources.openButton), view -> openUrlAndFinish(inactiveDialog, path, view),
                getString(StringResources.closeButton), view -> dismissAndFinish(inactiveDialog, view));
        inactiveDialog.setCancelable(false);
        inactiveDialog.setCanceledOnTouchOutside(false);
        inactiveDialog.show();
    }

    void showDelightIfEligible() {
        // The class check at run time lets builds that lack the delight module skip this step
        // instead of failing when the class is loaded.
        if (Util.ClassPresenceCheck.isClassAvailable("com.quatador.mobile.platform.phoenix.delight.DelightIntentBuilder")) {
            Intent delightIntent = buildDelightIntent();
            if (delightIntent != null && account.shouldShowDelight(DelightEvent.MEMBER_CENTER_TENURE.toString())) {
                Map<String, Object> eventParams = new HashMap<>();
                eventParams.put("p_delight_type", DelightEvent.MEMBER_CENTER_TENURE.toString());
                Telemetry.getInstance().logEvent("phnx_delight_present", eventParams);
                // The flag is cleared before launch, so the next successful verification does not
                // show the same delight again.
                account.setShouldShowDelight(DelightEvent.MEMBER_CENTER_TENURE.toString(), false);
                startActivity(delightIntent);
            }
        }
    }

    @VisibleForTesting
    void openCameraIntent(Context context) {
        Intent intent = photoHelper.buildCameraIntent(context);

        // If no app can handle the camera intent, or the screen is closing, a toast is shown
        // instead of starting the camera.
        if (intent.resolveActivity(context.getPackageManager()) == null || isFinishing()) {
            Toast.makeText(this,
                    getString(StringResources.cameraUnavailable),
                    Toast.LENGTH_LONG).show();
            return;
        }

        startActivityForResult(intent, 123);
    }

    @VisibleForTesting
    void handleImageResult(Context context, Intent data) {
        if (photoCallback != null) {
            // onStarted dims the avatar and hides the badge while the image is processed.
            photoCallback.onStarted();
        }

        Uri uri = photoHelper.getUri(data);

        if (ObjectUtils.isNull(uri)) {
            Toast.makeText(this, getString(StringResources.imageReadError), Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = photoHelper.buildCropIntent(context, uri);

        // If no crop activity exists, the uncropped image is uploaded, and its source is kept
        // because shouldDeleteSource is false.
        if (intent.resolveActivity(context.getPackageManager()) == null || isFinishing()) {
            startImageUpload(data, false);
            return;
        }

        startActivityForResult(intent, 567);
    }

    @VisibleForTesting
    void openGallery() {
        startActivityForResult(photoHelper.buildGalleryIntent(), 345);
    }

    public void updateBadgeVisibility() {
        // The badge shows only when the account is both logged in and active; INVISIBLE keeps its
        // space in the layout.
        if (account.isLoggedIn() && account.isActive()) {
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.INVISIBLE);
        }
    }

    void uploadAvatar(Bitmap bitmap) {
        AvatarUploadTask task = new AvatarUploadTask(bitmap);

        // On success the URL is stored and the bitmap is shown rounded; on error a failure event
        // is logged and, unless the screen is finishing, the avatar is reset and the error text is
        // shown.
        task.execute(getApplicationContext(), account.getUserName(), new AvatarUploadTask.UploadListener() {
            @Override
            public void onSuccess(String url) {
                onUploadSuccess(url, bitmap);
            }

            @Override
            public void onError(int code, String error) {
                Telemetry.getInstance().logEvent("phnx_acc_img_upload_failure", null);
                if (isFinishing()) {
                    return;
                }

                resetAvatar();
                DialogUtils.showMessage(AccountInfoActivity.this, error, false);
            }
        }, account.getAccessToken(this));
    }

    @VisibleForTesting
    void showProgress() {
        if (isFinishing()) {
            return;
        }

        if (progressDialog == null) {
            // Touching outside does not dismiss it, so it stays until dismissProgress runs.
            progressDialog = DialogUtils.createProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @VisibleForTesting
    void hideUploadProgress() {
        progressBar.setVisibility(View.GONE);
        // Through the callback this also logs an event and resets the avatar.
        if (photoCallback != null) {
            photoCallback.onFinished();
        }
    }

    void startCameraFlow(Context context) {
        // When AccountUtils.hasPermission is false for CAMERA, the camera intent opens straight
        // away; otherwise the runtime grant is checked, and a missing grant leads to a request
        // with code 234.
        if (!AccountUtils.hasPermission(context, Manifest.permission.CAMERA)) {
            openCameraIntent(context);
            return;
        }

        if (!hasCameraPermission()) {
            requestCameraPermission();
        } else {
            openCameraIntent(context);
        }
    }

    @Deprecated
    Intent buildDelightIntent() {
        return new DelightIntentBuilder().build(this, DelightEvent.MEMBER_CENTER_TENURE);
    }

    @RequiresApi(Build.VERSION_CODES.P)
    BiometricPrompt.AuthenticationCallback createBiometricCallback() {
        // Both error and failure only hide progress and end the upload state; only success opens
        // the stored itemUri with clientAuth "1".
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                hideUploadProgress();
            }

            @Override
            public void onAuthenticationFailed() {
                hideUploadProgress();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult
                                                          result) {
                openUrl(itemUri, "1");
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A failed crop (567) that still returns data uploads the image without deleting its
        // source; other non-OK results hide progress. OK results go to image handling (camera 123,
        // gallery 345), to upload after crop with source deletion (567), or to opening the item
        // after legacy authentication (456).
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == 567 && data != null) {
                startImageUpload(data, false);
            } else {
                hideUploadProgress();
            }
        } else {
            switch (requestCode) {
                case 123:
                case 345:
                    handleImageResult(this, data);
                    // The spinner is shown after the crop or upload has been started and stays
                    // until the image is shown or reset.
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case 567:
                    startImageUpload(data, true);
                    break;
                case 456:
                    openUrl(itemUri, "1");
                    break;
                default:
                    progressBar.setVisibility(View.GONE);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.accountInfoActivity);

        userName = getIntent().getStringExtra("com.quatador.mobile.platform.phoenix.core_account_user_name");
        // An unknown user name yields null; in that case only the two name views are bound before
        // the early return, so later code must allow for the other views being null.
        account = (AccountBase) AccountManager.getInstance(this).getAccount(userName);
        nameView = findViewById(IdResources.accountDisplayName);
        usernameView = findViewById(IdResources.accountUsername);

        if (account == null) {
            showError("Invalid Account. Cannot populate the account info");
            return;
        }

        toolbar = findViewById(IdResources.toolbar);
        setupToolbar();
        photoHelper = new PhotoHelper(this);

        avatarView = findViewById(IdResources.accountImage);
        avatarView.setContentDescription(getString(StringResources.avatarDescription));
        String imageUrl = account.getImageUrl();

        // The image loads only for a non-empty URL; otherwise the layout's default image stays.
        if (!ObjectUtils.isEmpty(imageUrl)) {
            ImageLoader.load(
                    AccountNetworkApi.getInstance(this).getHttpClient(),
                    this,
                    imageUrl,
                    avatarView);
        }

        badgeView = findViewById(IdResources.avatarBadge);
        avatarView.setOnClickListener(this::onAvatarClicked);

        RecyclerView groupsView = findViewById(IdResources.accountGroups);
        groupsView.setLayoutManager(new LinearLayoutManager(groupsView.getContext()));
        adapter = new GroupAdapter(this);
        groupsView.setAdapter(adapter);

        progressBar = findViewById(IdResources.avatarProgress);

        updateBadgeVisibility();

        // Shared by handleImageResult and every upload task: onStarted dims the avatar,
        // onImageReady uploads the bitmap, and both onCancelled and onFinished log an event and
        // reset the avatar.
        photoCallback = new PhotoHelper.Callback() {
            @Override
            public void onCancelled() {
                Telemetry.getInstance().logEvent("phnx_acc_img_upload_cancelled", null);
                resetAvatar();
            }

            @Override
            public void onImageReady(Bitmap bitmap) {
                uploadAvatar(bitmap);
            }

            @Override
            public void onFinished() {
                Telemetry.getInstance().logEvent("phnx_acc_img_upload_cancelled", null);
                resetAvatar();
            }

            @Override
            public void onStarted() {
                showUploadingState();
            }
        };
        Telemetry.getInstance().logEvent("phnx_acc_info_shown", null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The adapter is null if onCreate stopped early for a missing account.
        if (adapter != null) {
            adapter.clear();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 234: {
                // An empty grantResults, as when the request is interrupted, counts as denied and
                // shows the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCameraIntent(this);
                } else {
                    Toast.makeText(this,
                            getString(StringResources.cameraPermissionDenied),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Restores the values written in onSaveInstanceState, so an authentication result arriving
        // after recreation still opens the right item.
        itemUri = state.getString("accountInfoItemUri");
        openInBrowser = state.getBoolean("accountInfoItemOpenInBrowser", false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("accountInfoItemUri", itemUri);
        outState.putBoolean("accountInfoItemOpenInBrowser", openInBrowser);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Looked up again on each start: a removed account closes the screen, and an inactive one
        // gets the dialog instead of a group load.
        account = (AccountBase) AccountManager.getInstance(this).getAccount(userName);

        if (account == null) {
            finish();
            return;
        }

        if (!account.isActive()) {
            showInactiveDialog(account.getUserName());
            return;
        }

        updateNameViews();
        loadAccountGroups();
    }

    @Override
    protected void onStop() {
        super.onStop();
        dismissProgress();
    }

    @VisibleForTesting
    String buildPermissionMessage(String domain) {
        // The two arrays are parallel, keys[i] paired with names[i]. A domain found among the keys
        // gives the title, a space, then the format filled with that name and the current account;
        // an unknown or null domain gives the title alone.
        String[] keys = getResources().getStringArray(ArrayResources.domainKeys);
        String[] names = getResources().getStringArray(ArrayResources.domainNames);
        HashMap<String, String> domainMap = new HashMap<>();

        for (int i = 0; i < keys.length; i++) {
            domainMap.put(keys[i], names[i]);
        }

        if (!domainMap.containsKey(domain)) {
            return getString(StringResources.domainTitle);
        }

        return getString(StringResources.domainTitle) + " " +
                getString(StringResources.domainFormat, domainMap.get(domain),
                        CurrentAccount.get(this));
    }

    boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    boolean isAllowedUrl(String urlString) {
        try {
            Uri uri = Uri.parse(urlString);
            // Relative or host-less strings have a null host and are rejected.
            String host = uri.getHost();
            if (host == null) {
                return false;
            }
            // A parse failure of the host list makes every URL count as not allowed.
            JSONArray allowedHosts = new JSONArray(allowedHostsJson);
            for (int i = 0; i < allowedHosts.length(); i++) {
                String allowedHost = allowedHosts.optString(i);
                // Match the host itself or one of its subdomains only
                if (host.equals(allowedHost) || host.endsWith("." + allowedHost)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            return false;
        }

        return false;
    }

    @VisibleForTesting
    void openUrl(String itemUri, String clientAuth) {
        // When not opening in a browser, the member center activity receives the path, the auth
        // level and the user name; in browser mode only allowed hosts are opened, and any other
        // URL shows the generic error.
        if (!openInBrowser) {
            Intent launchIntent = new Intent(this, MemberCenterActivity.class);
            launchIntent.putExtra("href", itemUri);               /* member center path */
            launchIntent.putExtra("clientAuth", clientAuth);    /* client auth level */
            launchIntent.putExtra("userName", account.getUserName());
            startActivity(launchIntent);
        } else {
            if (isAllowedUrl(itemUri)) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(itemUri));
                startActivity(browserIntent);
            } else {
                showError(getString(StringResources.genericError));
            }
        }
    }

    void startImageUpload(Intent data, boolean shouldDeleteSource) {
        Uri uri = photoHelper.getUri(data);
        // shouldDeleteSource is true only for an image that has been cropped; the task reports
        // progress through photoCallback.
        uploadTask = new PhotoHelper.UploadTask(photoCallback, shouldDeleteSource, uri, photoHelper.storageDir);
        uploadTask.execute(this);
    }
}
