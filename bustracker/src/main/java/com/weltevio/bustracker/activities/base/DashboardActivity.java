/*
 * Builds the home dashboard: four main buttons and a toolbar of tool buttons each open another
 * screen. In simple mode the toolbar is hidden and the options menu offers the tools instead. A
 * bottom text line shows the app version and data version, and update broadcasts rewrite it with
 * link phrases that start a data download. The backup tool opens a dialog whose adapter, an inner
 * class of the activity, runs four actions: the backup and restore dialogs, sharing a freshly
 * written backup file, and picking a file that onActivityResult copies to the backup location and
 * restores. onCreate also syncs push topics with settings and turns a pushed-message launch into a
 * notification.
 */
package com.weltevio.bustracker.activities.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.IoniconsIcons;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.BikeActivity;
import com.weltevio.bustracker.activities.DirectionsActivity;
import com.weltevio.bustracker.activities.FavoritesActivity;
import com.weltevio.bustracker.activities.MetroActivity;
import com.weltevio.bustracker.activities.NearbyActivity;
import com.weltevio.bustracker.activities.NotificationActivity;
import com.weltevio.bustracker.activities.PriceActivity;
import com.weltevio.bustracker.activities.SearchActivity;
import com.weltevio.bustracker.activities.SettingsActivity;
import com.weltevio.bustracker.activities.TrackerActivity;
import com.weltevio.bustracker.activities.TrainActivity;
import com.weltevio.bustracker.activities.TripActivity;
import com.weltevio.bustracker.dialogs.BackupDialog;
import com.weltevio.bustracker.dialogs.MessageDialog;
import com.weltevio.bustracker.dialogs.RestoreDialog;
import com.weltevio.bustracker.data.AppConfig;
import com.weltevio.bustracker.data.AppSettings;
import com.weltevio.bustracker.data.BackupManager;
import com.weltevio.bustracker.data.NewsNotifier;
import com.weltevio.bustracker.icons.BusIcon;
import com.weltevio.bustracker.services.UpdateService;
import com.weltevio.bustracker.util.CommonUtils;
import com.weltevio.bustracker.util.DownloadUtils;
import com.weltevio.bustracker.widgets.DashboardButton;
import com.weltevio.bustracker.widgets.LinkEnabledTextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

// *********************************************************************
// Dashboard Activity
// *********************************************************************
public class DashboardActivity extends BaseActivity {

    /**
     * Bottom status line of the layout. onCreate finds it, and both updateBottomText and
     * updateReceiver rewrite its text, so they expect it to be set.
     */
    private LinkEnabledTextView updateText     = null;

    // *****************************************************************************
    // Override methods -- Lifecycle
    // *****************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置画面名称
        logPageView("Dashboard");

        // The layout must be set before any findViewById below. Otherwise every lookup returns
        // null and each setup helper returns early.
        setContentView(R.layout.activity_dashboard);

        // 设置标题
        setActionBarTitleRes(R.string.dashboard_title);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(24);
        }

        LinearLayout linearLayout= (LinearLayout) findViewById(R.id.linear_layout);

        // Colors are read from settings only here, so a changed color setting shows only when the
        // activity is created again.
        AppSettings appSettings = new AppSettings(this);
        int darkBackColor = appSettings.getDarkBackColor();
        int lightBackColor = appSettings.getLightBackColor();
        int textColor = appSettings.getTextColor();

        CommonUtils.applyBackgroundColors(this, linearLayout, darkBackColor, lightBackColor);

        // **********************
        // 设定主要功能
        // **********************

        setupMainButton(R.id.button_search   , Type_BtnSearch   , MaterialIcons.md_search);
        // Each main button ties a layout id to a Type_Btn* value that openMainFeature dispatches
        // on. A button missing from the layout is skipped.
        setupMainButton(R.id.button_nearby   , Type_BtnNearby   , MaterialIcons.md_explore);
        setupMainButton(R.id.button_directions, Type_BtnDirection, MaterialIcons.md_directions);
        setupMainButton(R.id.button_favorites, Type_BtnFavorites, MaterialIcons.md_star_border);

        // **********************
        // 设定工具功能
        // **********************

        setupToolButton(R.id.button_1, R.string.dashboard_toolbar_bike, Type_Tool_BikeNow, IoniconsIcons.ion_android_bicycle);

        // button_2 gets at most one tool. The price tool wins if configured; otherwise either
        // metro flag gives the metro tool. With none set, button_2 gets no listener here.
        // onCreateOptionsMenu repeats the same precedence for its menu items.
        if (AppConfig.hasPriceTool()) {
            setupToolButton(R.id.button_2, R.string.dashboard_toolbar_price, Type_Tool_Price, IoniconsIcons.ion_social_usd);
        }
        else if (AppConfig.hasMetroTool()) {
            setupToolButton(R.id.button_2, R.string.dashboard_toolbar_metro, Type_Tool_Metro, IoniconsIcons.ion_android_subway);
        }
        else if (AppConfig.hasAltMetroTool()) {
            setupToolButton(R.id.button_2, R.string.dashboard_toolbar_metro, Type_Tool_Metro, IoniconsIcons.ion_android_subway);
        }

        // These tool buttons get a listener whenever they exist in the layout. Their Type_Tool_*
        // values are dispatched by openToolScreen, where the backup value opens showActionDialog
        // rather than a screen.
        setupToolButton(R.id.button_3, R.string.dashboard_toolbar_trip   , Type_Tool_Trip   , BusIcon.bt_taiwantrip);
        setupToolButton(R.id.button_4, R.string.dashboard_toolbar_train  , Type_Tool_Train  , IoniconsIcons.ion_android_train);
        setupToolButton(R.id.button_5, R.string.dashboard_toolbar_tracker, Type_Tool_Tracker, IoniconsIcons.ion_android_locate);
        setupToolButton(R.id.button_6, R.string.dashboard_toolbar_backup , Type_Tool_Backup, IoniconsIcons.ion_android_archive);
        setupToolButton(R.id.button_7, R.string.dashboard_toolbar_notifications, Type_Tool_Notification, IoniconsIcons.ion_android_textsms);
        setupToolButton(R.id.button_8, R.string.dashboard_toolbar_readme , Type_Tool_ReadMe , IoniconsIcons.ion_android_alert);
        setupToolButton(R.id.button_9, R.string.dashboard_toolbar_settings , Type_Tool_Setting, IoniconsIcons.ion_android_settings);

        // **********************
        // 更新資料
        // **********************

        updateText = (LinkEnabledTextView) findViewById(R.id.text_updatetext);
        // The status text is set up only if the layout has it. The four phrases registered next
        // are the parts of later notices that become tappable.
        if (updateText != null) {
            updateText.addPattern("(點我下載)");  // 顯示可執行動作
            updateText.addPattern("(重新下載)");  // 顯示可執行動作
            updateText.addPattern("(download)");  // 顯示可執行動作
            updateText.addPattern("(retry)");     // 顯示可執行動作
            updateText.setTextColor(textColor);
            // A tap on any registered phrase starts the update service with true, while the
            // automatic check in onResume passes false.
            updateText.setOnTextLinkClickListener(new LinkEnabledTextView.OnTextLinkClickListener() {
                @Override
                public void onTextLinkClick(View view, String clickedString) {
                    // 開始下載最新資料
                    UpdateService.startUpdate(DashboardActivity.this, true);
                }
            });

            // TextView links only receive taps with a LinkMovementMethod. One is installed unless
            // the view already has one or has link clicks turned off.
            MovementMethod movementMethod = updateText.getMovementMethod();
            if (    (movementMethod == null || !(movementMethod instanceof LinkMovementMethod))
                    && updateText.getLinksClickable()) {
                updateText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        // **********************
        // 接收更新服務訊息
        // **********************

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(this.updateReceiver,
                        new IntentFilter("com.weltevio.bustracker.services.updated"));

        // **********************
        // 更新底部文字
        // **********************

        updateBottomText();

        // **********************
        // 取得位置訊息
        // **********************

        requestLocationPermission(false);

        // **********************
        // 同步推播主題
        // **********************

        syncMessagingTopics();

        // **********************
        // 處理傳遞訊息
        // **********************

        handleIntentMessage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Undoes the registration made in onCreate. Because the receiver lives from onCreate to
        // onDestroy, update notices keep changing the text while the activity is paused.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(this.updateReceiver);  // 解開訊息攔截
    }

    /**
     * Runs on every return to the dashboard. It first applies any simple-mode change made in
     * settings, then starts an automatic update check whose results come back through
     * updateReceiver.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // 判斷是否需要重建頁面
        refreshSimpleMode();

        // 開始檢查更新
        UpdateService.startUpdate(this, false);
    }

    // *****************************************************************************
    // Override methods -- Menu
    // *****************************************************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard, menu);

        // In simple mode refreshSimpleMode hides the toolbar panel, so its tools are reached here
        // instead. The simple-mode item is shown, and button_2's tool item follows the same
        // price-then-metro precedence as onCreate. refreshSimpleMode calls invalidateOptionsMenu
        // so this runs again whenever the mode changes.
        if ((new AppSettings(this)).isDashboardSimple()) {
            menu.findItem(R.id.menu_dashboard_simplemode).setVisible(true);
            if (AppConfig.hasPriceTool()) {
                menu.findItem(R.id.menu_dashboard_price).setVisible(true);
            }
            else if (AppConfig.hasMetroTool()) {
                menu.findItem(R.id.menu_dashboard_metro).setVisible(true);
            }
            else if (AppConfig.hasAltMetroTool()) {
                menu.findItem(R.id.menu_dashboard_metro).setVisible(true);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Each menu id maps to the same Type_Tool_* value its toolbar button uses, so the menu and
        // the toolbar open the same screens. The superclass result is returned for handled and
        // unhandled ids alike.
        if (id == R.id.menu_dashboard_bicycle) {
            openToolScreen(Type_Tool_BikeNow);
        }
        else if (id == R.id.menu_dashboard_price) {
            openToolScreen(Type_Tool_Price);
        }
        else if (id == R.id.menu_dashboard_metro) {
            openToolScreen(Type_Tool_Metro);
        }
        else if (id == R.id.menu_dashboard_trip) {
            openToolScreen(Type_Tool_Trip);
        }
        else if (id == R.id.menu_dashboard_train) {
            openToolScreen(Type_Tool_Train);
        }
        else if (id == R.id.menu_dashboard_tracker) {
            openToolScreen(Type_Tool_Tracker);
        }
        else if (id == R.id.menu_dashboard_backup) {
            openToolScreen(Type_Tool_Backup);
        }
        else if (id == R.id.menu_dashboard_notifications) {
            openToolScreen(Type_Tool_Notification);
        }
        else if (id == R.id.menu_dashboard_readme) {
            openToolScreen(Type_Tool_ReadMe);
        }
        else if (id == R.id.menu_dashboard_settings) {
            openToolScreen(Type_Tool_Setting);
        }

        return super.onOptionsItemSelected(item);
    }

    // *****************************************************************************
    // Override methods -- Permission
    // *****************************************************************************

    @Override
    protected void onPermissionGranted(int requestCode) {

        // Only request code 1 is acted on: it re-enters showActionDialog, whose storage permission
        // check again decides between prompting and opening the backup dialog. Other codes are
        // ignored.
        switch (requestCode) {

            case 1: {
                showActionDialog();
                break;
            }

            default:
                break;
        }
    }

    // *****************************************************************************
    // Override methods -- Events
    // *****************************************************************************

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // 从选取的档案还原备份
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            // Request code 0 is the one pickBackupFile starts, so reaching here means the user
            // chose an item. Its content URI is read through a file descriptor rather than as a
            // file path.
            Uri uri = resultData.getData();

            try {

                ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
                if (pfd != null) {
                    BackupManager manager = new BackupManager(this);

                    FileDescriptor fileDescriptor = pfd.getFileDescriptor();

                    // The picked content overwrites the backup file from BackupManager, which is
                    // the same file shareBackup writes. restoreBackup then reads it from there.
                    File dstFile = manager.getBackupFile();
                    DownloadUtils.copyStream(new FileInputStream(fileDescriptor),
                            new FileOutputStream(dstFile));

                    manager.restoreBackup(dstFile);
                }
            }
            catch (Exception e) {
                // Any failure while opening, copying or restoring is only printed; the user gets
                // no message.
                e.printStackTrace();
            }
        }
    }

    // *****************************************************************************
    // 内部类别
    // *****************************************************************************

    private static class ActionItem {

        /**
         * Holder for one backup-dialog row. It keeps the Type_Action_* value (0 to 3) that
         * performAction switches on, a string resource for the title, and the row icon.
         */
        public int type;
        public int titleRes;
        public Icon icon;

        public ActionItem(int type, int titleRes, Icon icon) {
            this.type = type;
            this.titleRes = titleRes;
            this.icon = icon;
        }
    }

    /**
     * Inner rather than static, because its rows and actions use the activity's inflater, colors,
     * fragment manager and startActivityForResult.
     */
    private class ActionAdapter extends BaseAdapter {

        private List<ActionItem> items;

        public void setItems(List<ActionItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // Until setItems is called the list shows no rows.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself rather than the ActionItem; performAction looks rows up
            // by index instead.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {

            View listItemView = convertView;
            // A recycled row view is reused, and only its text and icon are replaced.
            if (null == convertView) {
                listItemView = getLayoutInflater().inflate(
                    R.layout.listitem_action, null);
            }

            ActionItem item = items.get(position);

            // A new drawable is built for each bind, tinted with the accent color at 24dp and
            // placed before the title text.
            IconDrawable iconDrawable = new IconDrawable(DashboardActivity.this, item.icon);
            iconDrawable.color(resolveColor(R.color.app_color_accent));
            iconDrawable.sizeDp(24);

            TextView textByText = (TextView) listItemView.findViewById(R.id.text_view);
            textByText.setText(item.titleRes);
            textByText.setCompoundDrawables(iconDrawable, null, null, null);  // 放置图标

            return listItemView;
        }

        /**
         * Dispatches on the row's type, not its position, so reordering the list in
         * setActionAdapter keeps each row's action. An unknown type does nothing.
         */
        public void performAction(int index) {
            ActionItem actionItem = items.get(index);

            switch (actionItem.type) {
                case Type_Action_Backup:
                    exportData();
                    break;
                case Type_Action_Restore:
                    importData();
                    break;
                case Type_Action_Export:
                    shareBackup();
                    break;
                case Type_Action_Import:
                    pickBackupFile();
                    break;
                default:
                    break;
            }
        }

        /**
         * Backup and restore themselves happen in BackupDialog and RestoreDialog; these two
         * methods only show those dialogs under fixed tags.
         */
        private synchronized void exportData() {
            FragmentManager fragmentManager = getSupportFragmentManager();
            CommonUtils.showDialog(BackupDialog.newInstance(),
                    fragmentManager, "fragment_dialog_data_export");
        }

        private synchronized void importData() {
            FragmentManager fragmentManager = getSupportFragmentManager();
            CommonUtils.showDialog(RestoreDialog.newInstance(),
                    fragmentManager, "fragment_dialog_data_import");
        }

        private synchronized void shareBackup() {
            BackupManager backupManager = new BackupManager(DashboardActivity.this);
            File backupFile = backupManager.getBackupFile();

            try {

                // A fresh backup is written first so the shared file reflects current data. The
                // file is then exposed as a content URI through the FileProvider authority from
                // AppConfig, which is what the share intent carries.
                backupManager.writeBackup(backupFile);

                String authority = AppConfig.getFileProviderAuthority();
                Uri contentUri = FileProvider.getUriForFile(DashboardActivity.this, authority, backupFile);

                Intent shareIntent = ShareCompat.IntentBuilder.from(DashboardActivity.this)
                        .setType("application/octet-stream")  // 设置类型
                        .setStream(contentUri)
                        .getIntent();

                // Without this flag the receiving app could not open the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  // 给与权限
                startActivity(shareIntent);

            } catch (Exception e) {
                // Failures in writing, URI creation or starting the share all end here and show
                // one error dialog.
                FragmentManager fragmentManager = getSupportFragmentManager();
                CommonUtils.showDialog(MessageDialog.newInstance(
                                getString(R.string.dashboard_dialog_share_error_title),
                                getString(R.string.dashboard_dialog_share_error_message)),
                        fragmentManager, "fragment_dialog_favotites_share");
            }
        }

        private synchronized void pickBackupFile() {
            try {
                // The chosen item comes back to onActivityResult under request code 0. If starting
                // fails, for example because no app handles the intent, the exception is printed
                // and nothing else happens.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("application/octet-stream");  // 设置类型
                startActivityForResult(intent, 0);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, so the framework can create it. It gets its adapter only through setActionAdapter,
     * which showActionDialog calls before showing it.
     */
    public static class ActionDialogFragment extends DialogFragment
            implements AdapterView.OnItemClickListener {

        /**
         * Set only by setActionAdapter; both onCreateDialog and onItemClick use it.
         */
        private ActionAdapter adapter;

        /**
         * Fills the adapter with the backup, restore, export and import actions, in that order; it
         * must be called before the dialog is created, as onCreateDialog hands this adapter to the
         * list.
         */
        public void setActionAdapter(ActionAdapter adapter) {
            this.adapter = adapter;

            List<ActionItem> items = new ArrayList<>();
            items.add(new ActionItem(Type_Action_Backup, R.string.dashboard_action_backup, MaterialIcons.md_cloud_upload));
            items.add(new ActionItem(Type_Action_Restore, R.string.dashboard_action_restore, MaterialIcons.md_cloud_download));
            items.add(new ActionItem(Type_Action_Export, R.string.dashboard_action_export, MaterialIcons.md_cloud_upload));
            items.add(new ActionItem(Type_Action_Import, R.string.dashboard_action_import, MaterialIcons.md_cloud_download));

            this.adapter.setItems(items);
        }

        /**
         * Builds an alert dialog around a plain list view bound to the adapter, with this fragment
         * as the item listener and a cancel button that only closes the dialog.
         */
        @Override
        @SuppressLint("InflateParams")
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // 画面
            View layout = LayoutInflater.from(getActivity())
                    .inflate(R.layout.list_default, null);

            // 处理列表
            ListView listView = (ListView) layout.findViewById(R.id.list_view);
            listView.setOnItemClickListener(this);
            listView.setAdapter(adapter);

            // 建立对话窗构建器
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());

            // 建立对话窗
            return builder.setTitle(R.string.dashboard_toolbar_backup)
                    .setView(layout)
                    .setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).create();
        }

        /**
         * Runs the tapped row's action first and then dismisses this dialog.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // 处理动作
            adapter.performAction(position);

            // 关闭对话窗
            dismiss();
        }
    }

    // *****************************************************************************
    // Private methods
    // *****************************************************************************

    private void setupMainButton(int buttonId, final int target, Icon icon) {

        // Missing layout ids are tolerated: the helper returns without setting a listener or an
        // icon.
        DashboardButton button = (DashboardButton) findViewById(buttonId);
        if (button == null) { return; }

        // The target is captured as final, so the listener dispatches the value given at setup.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 执行动作
                DashboardActivity.this.openMainFeature(target);
            }
        });
        // Main buttons get a white icon and no text. Tool buttons instead get a label and an
        // accent-colored stateful icon.
        button.setIcon(icon, resolveColor(R.color.white));
    }

    private void setupToolButton(int buttonId, int description, final int target, Icon icon) {

        DashboardButton button = (DashboardButton) findViewById(buttonId);
        if (button == null) { return; }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 执行动作
                DashboardActivity.this.openToolScreen(target);
            }
        });
        button.setText(description);
        button.setStatefulIcon(icon, resolveColor(R.color.app_color_accent));
    }

    private void openMainFeature(int target) {

        // Compares against the four Type_Btn* values; any other value starts nothing.
        if (target == Type_BtnSearch) {
            // 搜寻班次
            Intent searchIntent = new Intent(this, SearchActivity.class);
            startActivity(searchIntent);
        }
        else if (target == Type_BtnNearby) {
            // 附近车站探索
            Intent nearbyIntent = new Intent(this, NearbyActivity.class);
            startActivity(nearbyIntent);
        }
        else if (target == Type_BtnDirection) {
            // 路线规划
            Intent directionIntent = new Intent(this, DirectionsActivity.class);
            startActivity(directionIntent);
        }
        else if (target == Type_BtnFavorites) {
            // 书签
            Intent favoritesIntent = new Intent(this, FavoritesActivity.class);
            startActivity(favoritesIntent);
        }
    }

    private void openToolScreen(int target) {

        // Each Type_Tool_* value starts one activity, with two exceptions. Backup opens the action
        // dialog, and read-me hands a fixed web address to whatever app views links. Unknown
        // values do nothing.
        if (target == Type_Tool_BikeNow) {
            // 微笑单车
            Intent bicycleIntent = new Intent(this, BikeActivity.class);
            startActivity(bicycleIntent);
        }
        else if (target == Type_Tool_Price) {
            Intent intent = new Intent(this, PriceActivity.class);
            startActivity(intent);
        }
        else if (target == Type_Tool_Metro) {
            Intent intent = new Intent(this, MetroActivity.class);
            startActivity(intent);
        }
        else if (target == Type_Tool_Trip) {
            // 台湾好行
            Intent intent = new Intent(this, TripActivity.class);
            startActivity(intent);
        }
        else if (target == Type_Tool_Train) {
            // 台铁时刻
            Intent intent = new Intent(this, TrainActivity.class);
            startActivity(intent);
        }
        else if (target == Type_Tool_Tracker) {
            // 公车追踪
            Intent intent = new Intent(this, TrackerActivity.class);
            startActivity(intent);
        }
        else if (target == Type_Tool_Backup) {
            showActionDialog();
        }
        else if (target == Type_Tool_Notification) {
            // 新闻消息
            Intent intent = new Intent(this, NotificationActivity.class);
            startActivity(intent);
        }
        else if (target == Type_Tool_ReadMe) {
            // 开启网站
            Uri uri = Uri.parse("https://www.transitapp.example/bus/index.html");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        else if (target == Type_Tool_Setting) {
            // 设定
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }
    }

    private String getAppVersionName() {

        // The default is kept only when the package manager cannot find this package. If the
        // package has no version name set, the method returns null instead.
        String version = "0.0.1";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException exe) { }  // Nothing to do

        return version;
    }

    private void updateBottomText() {

        Resources res = getResources();
        AppSettings appSettings = new AppSettings(this);
        int appVersion = appSettings.getLastUpdateVersion();
        String format = res.getString(R.string.dashboard_text_bottom_default);
        // Fills the two placeholders of dashboard_text_bottom_default, in order, with the app
        // version name and the last data update version stored in settings.
        String message = String.format(format, getAppVersionName(), appVersion);

        updateText.clearComposingText();
        updateText.setText(message);
    }

    /**
     * Handles broadcasts from the update service on the action registered in onCreate. The status
     * arrives as an int extra named Update.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra gives -1, which matches no case and leaves the text unchanged.
            int status = intent.getIntExtra("Update", -1);

            // 取出显示讯息
            Resources res = getResources();
            String notice = null;
            switch (status) {
                // Status 0 restores the version line; statuses 1 to 4 each pick a notice text.
                case 0:
                    updateBottomText();
                    break;
                case 1: // Failed
                    notice = res.getString(R.string.dashboard_text_bottom_failed);
                    break;
                case 2: // Progressing
                    notice = res.getString(R.string.dashboard_text_bottom_progressing);
                    break;
                case 3: // Needed
                    notice = res.getString(R.string.dashboard_text_bottom_needed);
                    break;
                case 4: // Checking
                    notice = res.getString(R.string.dashboard_text_bottom_checking);
                    break;
            }

            // Notices go through linkify so that any registered phrase they contain becomes
            // tappable and starts an update. An error while linkifying is swallowed, and the
            // previous text stays.
            if (notice != null) {
                try {
                    updateText.clearComposingText();
                    updateText.linkify(notice);
                }
                catch(Exception exe) {
                    // Ignore
                }
            }
        }
    };

    private void syncMessagingTopics() {

        // Each of the three topics is subscribed or unsubscribed to match its setting, so running
        // this on every create brings push subscriptions in line with settings changed since. An
        // exception skips the remaining calls silently.
        try {
            AppSettings appSettings = new AppSettings(DashboardActivity.this);
            if (appSettings.isWarnNotificationEnabled()) {
                FirebaseMessaging.getInstance().subscribeToTopic("warn");
            }
            else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("warn");
            }

            if (appSettings.isInfoNotificationEnabled()) {
                FirebaseMessaging.getInstance().subscribeToTopic("info");
            }
            else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("info");
            }

            // 测试用推播
            if (appSettings.isTestNotificationEnabled()) {
                FirebaseMessaging.getInstance().subscribeToTopic("test");
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("test");
            }
        }
        catch (Exception exe) {
            /* Ignore */
        }
    }

    private void handleIntentMessage() {

        // 读取传递讯息
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Only a launch whose extras carry a non-null "from" string is treated as a pushed
        // message. The "from" extra is removed after use, so a later call on this same Intent
        // object does nothing.
        if (bundle != null && bundle.getString("from") != null) {

            // 已经接收讯息
            try {
                NewsNotifier newsNotifier = new NewsNotifier(this);
                // The date string is parsed to a long with -1 as the fallback. The title is the
                // app name, and the link and message come straight from the extras. Afterwards the
                // notification screen is opened.
                newsNotifier.showNotification(
                        getResources().getString(R.string.app_name),
                        CommonUtils.parseLongOrDefault(bundle.getString("date"), -1l),
                        bundle.getString("link"),
                        bundle.getString("message"),
                        false);

                // 消除讯息
                intent.removeExtra("from");

                // 开启讯息
                openToolScreen(Type_Tool_Notification);
            }
            catch (Exception exe) {
                // 处理发生异常
            }
        }
    }

    /**
     * Starts false, so the first onResume hides the toolbar and rebuilds the menu only when simple
     * mode is on.
     */
    private boolean lastSimpleMode = false;
    private void refreshSimpleMode() {

        boolean simpleMode = (new AppSettings(this)).isDashboardSimple();

        try {
            // Only a change since the last call hides or shows the toolbar panel and rebuilds the
            // menu. For example, if simple mode is off at create and then turned on in settings,
            // the next onResume compares true with false and hides the panel. The stored value is
            // updated even if this block throws.
            if (simpleMode != lastSimpleMode) {  // 状态改变时，更新表单和按钮状态

                View buttonBar = findViewById(R.id.panel_toolbar);
                if (buttonBar != null) {
                    if (simpleMode) {
                        buttonBar.setVisibility(View.GONE);
                    } else {
                        buttonBar.setVisibility(View.VISIBLE);
                    }
                }

                invalidateOptionsMenu();
            }
        }
        catch (Exception exe) {
            // Ignore
        }

        // 记录状态，减少重复更新
        lastSimpleMode = simpleMode;
    }

    private void showActionDialog() {

        // Without storage permission the dialog is not shown. The permission request is made
        // instead, and the dialog appears only on a later call, such as the one
        // onPermissionGranted makes for request code 1.
        if (!CommonUtils.hasStoragePermission(this)) {

            // 要求系统权限
            requestStoragePermission(true);
        }
        else {
            ActionDialogFragment actionDialog = new ActionDialogFragment();
            // The adapter is attached before showing, as onCreateDialog needs. A new adapter per
            // call gives each opening fresh rows.
            actionDialog.setActionAdapter(new ActionAdapter());

            // 显示对话窗
            CommonUtils.showDialog(actionDialog,
                    getSupportFragmentManager(),
                    "fragment_dialog_action");
        }
    }

    // *****************************************************************************
    // Constants Members
    // *****************************************************************************

    // *********************
    // 主要区域
    // *********************

    // Main Toolbar Button ID
    private static final int Type_BtnSearch       = 1;
    /**
     * Main button targets, compared only in openMainFeature. Type_BtnFavorites shares the value 4
     * with Type_Tool_Backup, but the two sets never meet in one comparison.
     */
    private static final int Type_BtnNearby       = 2;
    private static final int Type_BtnDirection    = 3;
    private static final int Type_BtnFavorites    = 4;

    // 备份
    private static final int Type_Tool_Backup = 4;

    // *********************
    // 备份动作
    // *********************

    // 备份
    private static final int Type_Action_Backup = 0;

    // 恢复
    private static final int Type_Action_Restore = 1;

    // 分享
    private static final int Type_Action_Export = 2;

    // 匯入
    private static final int Type_Action_Import = 3;

    // *********************
    // 工具区域
    // *********************

    // Tool Button ID
    private static final int Type_Tool_ReadMe          = 2;
    /**
     * Tool targets compared in openToolScreen and chosen by the menu. Together with
     * Type_Tool_Backup they take each value from 1 to 10 exactly once, so every tool reaches its
     * own branch.
     */
    private static final int Type_Tool_Notification    = 3;
    private static final int Type_Tool_Tracker         = 5;
    private static final int Type_Tool_Train           = 6;
    private static final int Type_Tool_BikeNow         = 7;
    private static final int Type_Tool_Metro           = 8;
    private static final int Type_Tool_Price           = 9;
    private static final int Type_Tool_Trip            = 10;
    private static final int Type_Tool_Setting         = 1;
}
