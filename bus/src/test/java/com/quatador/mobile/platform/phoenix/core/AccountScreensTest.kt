/*
 * Drives the account library's screens under Robolectric against a local sign-in server that
 * LoginServerRule starts for each test. Each test signs users in through SignInFlow, builds a
 * screen with Robolectric, acts on its views, and reads back what the screen started or returned
 * through the application's and activity's shadows. The test passes each result of an activity
 * started for a result back by hand with receiveResult, so every step depends on the one before
 * it. The private helpers at the end lay out a RecyclerView so its rows exist, fetch a row by
 * adapter position, reach account info through the switcher, and draw a QR code into a bitmap
 * frame.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.app.KeyguardManager
import android.graphics.Bitmap
import android.graphics.Color
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.widget.SwitchCompat
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import vision.CameraSource
import scanner.ScannerViewIds
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The account library's other screens (account info, ...) against the sign-in stand-in, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {

    /**
     * The application context that every test shares. Its shadow collects the activities the
     * screens start, and nextStartedActivity takes them out one at a time in the order they were
     * started.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Starts the sign-in server and sets its system properties before each test, then clears them
     * and stops the server after, so every test begins against a freshly started server.
     */
    @get:Rule
    val server = LoginServerRule()

    /** The switcher's Info opens the account's info: its names and the server's pages; a guarded page opens without a device lock. */
    @Test
    fun accountInfoShowsTheAccountAndOpensItsPages() {
        // Signs the first configured user in through the server, so the switcher lists an account
        // at row 0.
        SignInFlow.signIn("alice", "wonder1")
        val info = openInfoFromSwitcher()
        assertEquals("Alice", info.findViewById<TextView>(IdResources.accountDisplayName).text.toString())
        assertEquals("alice", info.findViewById<TextView>(IdResources.accountUsername).text.toString())
        // The group rows arrive from the server after the screen opens, so the test polls until
        // the adapter holds three items before it touches row 1.
        SignInFlow.await { info.adapter.itemCount == 3 }
        val security = row(info, IdResources.accountGroups, 1)
        assertEquals("Security", (security as TextView).text.toString())
        // Clicking the Security row starts MemberCenterActivity, which the test reads back from
        // the application's queue of started activities.
        security.performClick()
        val page = shadowOf(app).nextStartedActivity
        assertEquals(MemberCenterActivity::class.java.name, page.component!!.className)
        assertEquals("account/security", page.getStringExtra("href"))
        // No device lock is set in this test, so the page's clientAuth extra is "0" and the
        // guarded page is not held back by a credential check.
        assertEquals("0", page.getStringExtra("clientAuth"))
        assertEquals("alice", page.getStringExtra("userName"))
    }

    /** A picture from the gallery (no crop app here) goes to the server, which then serves it as the account's picture. */
    @Test
    fun aPictureFromTheGalleryBecomesTheAccountsAvatar() {
        SignInFlow.signIn("alice", "wonder1")
        val info = openInfoFromSwitcher()
        // A 64x64 PNG written to the cache directory serves as the picked gallery image; the
        // screen receives it through the file URI handed back in the result below.
        val file = File(app.cacheDir, "picked.png")
        file.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Tapping the avatar offers the picture sources in a dialog. Item 1 is the gallery, as the
        // ACTION_GET_CONTENT check below confirms.
        info.avatarView.performClick()
        val sources = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        sources.listView.performItemClick(null, 1, 1)
        val gallery = shadowOf(info).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.action)
        // Returns the picked file as the gallery's result. With no crop app available, the screen
        // sends this file to the server itself.
        shadowOf(info).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val account = AccountManager.getInstance(app).getAccount("alice")
        // Each call opens a new connection, because an HttpURLConnection gives only one response.
        // AppConfig.toServer maps the account's imageUrl onto the local server.
        val connection = { URL(AppConfig.toServer(account.imageUrl)).openConnection() as HttpURLConnection }
        // Right after the result the server answers 404, so the upload has not finished yet; the
        // test then polls until the server serves the picture with 200.
        assertEquals(404, connection().responseCode)
        SignInFlow.await { connection().responseCode == 200 }
        // Once the server serves the picture, the avatar view is drawn fully opaque.
        assertEquals(1.0f, info.avatarView.alpha)
    }

    /** Rules: a browser link opens only on an allowed host or its subdomains; a switched-off account gets the inactive dialog, not its pages. */
    @Test
    fun accountInfoChecksHostsAndSwitchedOffAccounts() {
        SignInFlow.signIn("alice", "wonder1")
        val info = openInfoFromSwitcher()
        // A subdomain of an allowed host passes. A host whose name only ends with the same letters
        // as an allowed one fails, and a mailto link is refused.
        assertTrue(info.isAllowedUrl("https://mail.yahoo.com/x"))
        assertTrue(info.isAllowedUrl("https://att.com"))
        assertFalse(info.isAllowedUrl("https://evilyahoo.com"))
        assertFalse(info.isAllowedUrl("mailto:someone"))

        (AccountManager.getInstance(app).getAccount("alice") as AccountBase).toggleOff(app, object : AccountOperationCallback {
            override fun onConfirmationRequired(retryCallback: Runnable) {}
            override fun onComplete() {}
        }, true)
        // The screen is built straight from an AccountInfoIntentBuilder rather than through the
        // switcher, so it opens on the switched-off account.
        val off = Robolectric.buildActivity(AccountInfoActivity::class.java, AccountInfoIntentBuilder("alice").build(app)).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(StringResources.inactiveTitle), dialog.findViewById<TextView>(IdResources.phoenix_dialog_title).text.toString())
        // For a switched-off account the screen loads no rows and shows the inactive dialog
        // instead.
        assertEquals(0, off.adapter.itemCount)
        // The dialog's button finishes the info screen and starts MemberCenterActivity in its
        // place.
        dialog.findViewById<android.view.View>(IdResources.phoenix_dialog_button).performClick()
        assertTrue(off.isFinishing)
        assertEquals(MemberCenterActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** The info of a user with no account here closes, and leaving it does not crash. */
    @Test
    fun accountInfoOfAnUnknownUserCloses() {
        // No account is signed in, so the info screen for an unknown name finishes during setup.
        val info = Robolectric.buildActivity(AccountInfoActivity::class.java, AccountInfoIntentBuilder("nobody").build(app)).setup()
        // Pausing the finishing screen runs it through its teardown path, where a crash would fail
        // the test.
        info.pause()
        assertTrue(info.get().isFinishing)
    }

    /** The account picker hands the chosen account back to its caller. */
    @Test
    fun thePickerGivesTheChosenAccount() {
        SignInFlow.signIn("alice", "wonder1")
        // With two accounts signed in the adapter counts four items, so the list holds rows
        // besides the accounts. Row 0 is the first account.
        SignInFlow.signIn("bob", "builder2")
        val picker = Robolectric.buildActivity(AccountPickerActivity::class.java).setup().get()
        assertEquals(4, list(picker, ViewIds.recycler_view).adapter!!.itemCount)
        row(picker, ViewIds.recycler_view, 0).performClick()
        // The picker finishes some time after the click, so the test polls for isFinishing before
        // it reads the result.
        SignInFlow.await { picker.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals("alice", shadowOf(picker).resultIntent.getStringExtra("username"))
    }

    /** Rules: an expired token is renewed before the account is given; a switched-off account is offered a new sign-in. */
    @Test
    fun thePickerRenewsExpiredTokensAndAsksSwitchedOffAccountsToSignIn() {
        SignInFlow.signIn("alice", "wonder1")
        val alice = AccountManager.getInstance(app).getAccount("alice") as AccountBase
        // Keeps the current token for comparison. Setting expiresAt to 0 on the next line puts the
        // expiry in the past, so the picker has to renew the token before answering.
        val token = alice.getAccessToken(app)
        alice.expiresAt = 0
        val picker = Robolectric.buildActivity(AccountPickerActivity::class.java).setup().get()
        row(picker, ViewIds.recycler_view, 0).performClick()
        SignInFlow.await { picker.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        // A renewed token is valid and differs from the token kept before it expired.
        assertTrue(alice.hasValidToken() && token != alice.getAccessToken(app))

        // Switching the account off after the renewal makes a new picker fail its validation for
        // the same row.
        alice.toggleOff(app, object : AccountOperationCallback {
            override fun onConfirmationRequired(retryCallback: Runnable) {}
            override fun onComplete() {}
        }, true)
        val again = Robolectric.buildActivity(AccountPickerActivity::class.java).setup().get()
        row(again, ViewIds.recycler_view, 0).performClick()
        // The validation error dialog appears only after the picker's check ends, so the test
        // polls for the dialog's title.
        SignInFlow.await { ShadowDialog.getLatestDialog()?.findViewById<TextView>(IdResources.phoenix_dialog_title)?.text == app.getString(StringResources.phoenix_account_validate_error) }
        // The dialog's button starts AuthActivity for a result and passes the account's name as
        // login_hint in the custom query parameters.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(IdResources.phoenix_dialog_button).performClick()
        val signIn = shadowOf(again).nextStartedActivityForResult
        assertEquals(AuthActivity::class.java.name, signIn.intent.component!!.className)
        assertEquals("alice", (signIn.intent.getSerializableExtra("com.quatador.mobile.platform.phoenix.core_CustomQueryParams") as Map<*, *>)["login_hint"])
        // The picker stays open until that sign-in returns, instead of answering its caller.
        assertFalse(again.isFinishing)
    }

    /** The app lock asks for the device's credential; back does not leave it; the confirmed credential unlocks. */
    @Test
    fun theAppLockOpensOnlyWithTheDeviceCredential() {
        // The device shadow must report a secure screen lock. Without one the locks are switched
        // off, as the test without a screen lock shows.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        DeviceLockHelper.getInstance().setAppLock(app, true)
        val lock = Robolectric.buildActivity(AppLockActivity::class.java).setup().get()
        // Setting up the lock screen immediately starts the system's confirm-credential screen for
        // a result.
        val confirm = shadowOf(lock).nextStartedActivityForResult
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.intent.action)
        // Back is consumed: the lock screen stays open and shows its toast.
        lock.onBackPressedDispatcher.onBackPressed()
        assertFalse(lock.isFinishing)
        assertEquals(app.getString(StringResources.phoenix_app_lock_toast), ShadowToast.getTextOfLatestToast())
        // A cancelled confirmation leaves the lock screen open. Only RESULT_OK finishes it.
        shadowOf(lock).receiveResult(confirm.intent, Activity.RESULT_CANCELED, null)
        assertFalse(lock.isFinishing)
        shadowOf(lock).receiveResult(confirm.intent, Activity.RESULT_OK, null)
        assertTrue(lock.isFinishing)
    }

    /** Security settings: the app lock goes on at once with its timeouts; going off needs the device credential. */
    @Test
    fun securitySettingsTurnTheAppLockOffOnlyWithTheCredential() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val locks = DeviceLockHelper.getInstance()
        val security = Robolectric.buildActivity(SecurityActivity::class.java).setup().get()
        val appLock = security.findViewById<SwitchCompat>(SecurityViewIds.appLockSwitch)
        // Turning the switch on needs no confirmation. The lock is on right after the click, and
        // the timeout choices become visible.
        appLock.performClick()
        assertTrue(locks.isAppLocked(app))
        assertEquals(View.VISIBLE, security.findViewById<View>(SecurityViewIds.appLockTimeoutLayout).visibility)
        // Each LockTimeout value pairs its radio button id with a length in milliseconds, and
        // picking the button stores that length.
        security.findViewById<RadioButton>(LockTimeout.FIVE_MINUTES.id).performClick()
        assertEquals(LockTimeout.FIVE_MINUTES.millis, locks.getTimeout(app))

        // Turning the switch off first starts the credential screen, so the lock stays on until
        // that screen answers RESULT_OK.
        appLock.performClick()
        val confirm = shadowOf(security).nextStartedActivityForResult
        assertTrue(locks.isAppLocked(app))
        shadowOf(security).receiveResult(confirm.intent, Activity.RESULT_OK, null)
        assertFalse(locks.isAppLocked(app))
    }

    /** Rule: once the device has no screen lock, the security settings switch both locks off and disable them. */
    @Test
    fun withoutAScreenLockTheLocksGoOff() {
        val locks = DeviceLockHelper.getInstance()
        // Both locks are set on while the keyguard shadow still reports no secure screen lock,
        // since this test never sets one.
        locks.setAppLock(app, true)
        locks.setAccountLock(app, true)
        // Opening the security settings is what switches both locks off and disables their
        // switches.
        val security = Robolectric.buildActivity(SecurityActivity::class.java).setup().get()
        assertFalse(locks.isAppLocked(app) || locks.isAccountLocked(app))
        assertFalse(security.findViewById<View>(SecurityViewIds.appLockSwitch).isEnabled)
        assertFalse(security.findViewById<View>(SecurityViewIds.accountLockSwitch).isEnabled)
    }

    /** With the QR experiment on, manage accounts opens the scanner; the QR code it sees opens that sign-in page. */
    @Test
    fun aScannedQrCodeOpensItsSignInPage() {
        // Turns the QR scanning flag on before the accounts screen is built, so the screen's list
        // puts the QR sign-in row at position 2.
        AppStorage.AppPrefs.getSharedPreferences(app).edit().putBoolean(ExperimentFlags.ExperimentFlag.QR_SCANNING.key, true).apply()
        SignInFlow.signIn("alice", "wonder1")
        val manage = Robolectric.buildActivity(ManageAccountsActivity::class.java, ManageAccountsIntentBuilder().setup().build(app)).setup().get()
        val qr = row(manage, ViewIds.account_list, 2)
        assertEquals(app.getString(StringResources.qr_sign_in), (qr as TextView).text.toString())
        qr.performClick()
        // The internal link screen is paused right after setup, as it would be while the scanner
        // it started is in front. It is resumed only after the scan's result is handed back.
        val link = Robolectric.buildActivity(QRInternalLinkActivity::class.java, shadowOf(app).nextStartedActivity).setup().pause()
        val scan = shadowOf(link.get()).nextStartedActivityForResult
        // Grants camera permission before the scanner is built, so the scanner can use the camera
        // once its surface exists.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        val scanner = Robolectric.buildActivity(QrScannerActivity::class.java, scan.intent).setup().get()
        val holder = shadowOf(scanner.findViewById<android.view.SurfaceView>(ScannerViewIds.surfaceView)).fakeSurfaceHolder
        // Fires surfaceCreated on every callback registered on the surface holder, so the scanner
        // treats its surface as created.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        // A blank frame holds no code. show returns true for it, but the scanner does not finish.
        assertTrue(CameraSource.show(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)))
        assertFalse(scanner.isFinishing)
        // A frame drawn from a QR code of the sign-in link ends the scan, and the scanner is
        // finishing once its camera source stops.
        assertTrue(CameraSource.show(qrFrame("https://login.account.example/qr/7Q2X")))
        scanner.cameraSource.stop()
        assertTrue(scanner.isFinishing)
        // Hands the scanner's result code and intent to the paused link screen. After resuming,
        // that screen finishes and starts the QR web page for the scanned link.
        shadowOf(link.get()).receiveResult(scan.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        link.resume()
        assertTrue(link.get().isFinishing)
        val page = Robolectric.buildActivity(QRWebviewActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("https://login.account.example/qr/7Q2X", shadowOf(page.webView).lastLoadedUrl)
        assertEquals(QRWebviewActivity.TAG, page.webView.tag)
    }

    /** Rules: a sign-in server's QR link from outside the app opens its page; a code of another site, or a scan without a code, opens none. */
    @Test
    fun onlyTheSignInServersQrLinksOpenAPage() {
        val outside = Intent(Intent.ACTION_VIEW, Uri.parse("https://login.account.example/qr/7Q2X")).addCategory(Intent.CATEGORY_BROWSABLE)
        // A browsable VIEW intent for the server's QR path resolves to QRExternalLinkActivity, so
        // the manifest routes such links to that screen.
        assertEquals(QRExternalLinkActivity::class.java.name, app.packageManager.resolveActivity(outside, 0)!!.activityInfo.name)
        // The screen finishes at once, after starting the web page with the link under
        // QR_URL_EXTRA_KEY.
        assertTrue(Robolectric.buildActivity(QRExternalLinkActivity::class.java, outside).setup().get().isFinishing)
        assertEquals("https://login.account.example/qr/7Q2X", shadowOf(app).nextStartedActivity.getStringExtra(QRWebviewActivity.QR_URL_EXTRA_KEY))

        // A link to another host also finishes the screen, but nothing is started.
        assertTrue(Robolectric.buildActivity(QRExternalLinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://qr.example/login"))).setup().get().isFinishing)
        assertEquals(null, shadowOf(app).nextStartedActivity)
        // With no intent, the internal link screen still starts the scanner. The test answers that
        // scan with an empty Intent that carries no barcode.
        val link = Robolectric.buildActivity(QRInternalLinkActivity::class.java).setup().pause()
        shadowOf(link.get()).receiveResult(shadowOf(app).nextStartedActivity, Activity.RESULT_OK, Intent())
        link.resume()
        assertTrue(link.get().isFinishing)
        // The empty answer finishes the screen without opening any page.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    /** The consent refresh job reads each signed-in account's consent record from the server. */
    @Test
    fun theConsentRefreshJobReadsTheAccountsConsent() {
        SignInFlow.signIn("alice", "wonder1")
        // doWork runs directly on the test thread rather than through WorkManager, and it must
        // report success.
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<PrivacyConsentRefreshWorker>(app).build().doWork())
        val alice = AccountManager.getInstance(app).getAccount("alice") as AccountBase
        // The stored consent is JSON that carries the account's userId as guid and a positive
        // agreedAt time.
        val consent = JSONObject(alice.consent)
        assertEquals(alice.userId, consent.getString("guid"))
        assertTrue(consent.getLong("agreedAt") > 0)
    }

    /** Rules: a switched-off account's consent is not asked for; a record read under a minute ago is kept. */
    @Test
    fun theConsentRefreshSkipsSwitchedOffAccountsAndFreshRecords() {
        SignInFlow.signIn("alice", "wonder1")
        SignInFlow.signIn("bob", "builder2")
        val alice = AccountManager.getInstance(app).getAccount("alice") as AccountBase
        val bob = AccountManager.getInstance(app).getAccount("bob") as AccountBase
        // Marking the second account inactive keeps the job from reading its consent, so that
        // consent stays null.
        bob.active = false
        // The first account's record is set to "{}" and marked as read 30 seconds ago. That is
        // inside the one-minute window, so the job keeps it.
        alice.consent = "{}"
        alice.consentTime = System.currentTimeMillis() - 30_000
        TestListenableWorkerBuilder<PrivacyConsentRefreshWorker>(app).build().doWork()
        assertEquals("{}", alice.consent)
        assertEquals(null, bob.consent)
        // Moving the read time back another 60 seconds makes the record 90 seconds old, past the
        // window, so the next run replaces "{}" with the server's record.
        alice.consentTime -= 60_000
        TestListenableWorkerBuilder<PrivacyConsentRefreshWorker>(app).build().doWork()
        assertTrue(alice.consent.contains("agreedAt"))
    }

    /**
     * Encodes the text as a 300x300 QR matrix and copies it pixel by pixel into a bitmap, black
     * for set modules and white for the rest, so CameraSource.show can take it as a camera frame.
     * matrix[x, y] reads column x and row y, the same order setPixel uses.
     */
    private fun qrFrame(text: String): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val frame = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        for (x in 0 until 300) for (y in 0 until 300) frame.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        return frame
    }

    /** Rules: the help page, once seen, hides the scanner's instructions; a refused camera answers without a code and explains. */
    @Test
    fun theQrScannerHelpIsShownOnceAndARefusedCameraGivesNoCode() {
        // Built without an intent, the scanner shows its instructions on the first open.
        val scanner = Robolectric.buildActivity(QrScannerActivity::class.java).setup()
        val instructions = scanner.get().findViewById<View>(ScannerViewIds.instructionsLayout)
        assertEquals(View.VISIBLE, instructions.visibility)
        // The info text opens the help page. After the help page is set up, a pause and resume of
        // the scanner hide the instructions but keep their space (INVISIBLE, not GONE).
        scanner.get().findViewById<View>(ScannerViewIds.infoText).performClick()
        Robolectric.buildActivity(QRScanInfoActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        scanner.pause().resume()
        assertEquals(View.INVISIBLE, instructions.visibility)

        // Delivers a camera denial straight to the scanner.
        scanner.get().onRequestPermissionsResult(123, arrayOf(android.Manifest.permission.CAMERA), intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        assertEquals(Activity.RESULT_OK, shadowOf(scanner.get()).resultCode)
        assertFalse(shadowOf(scanner.get()).resultIntent.hasExtra("barcode"))
        assertFalse(scanner.get().isFinishing)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    /** SMS verification: the code texted to the user's number is accepted once, a wrong one never. */
    @Test
    fun smsVerificationChecksTheTextedCode() {
        // Replaces the rule's user list with a single phone-number user before signing in, so the
        // server texts the codes to that number.
        System.setProperty("bus.login.users", "15551234567:pin1")
        SignInFlow.signIn("15551234567", "pin1")
        // The service is created and onHandleWork is called directly, so each request runs to its
        // end on the test thread.
        val service = Robolectric.buildService(SmsVerificationService::class.java).create().get()
        service.onHandleWork(Intent("com.quatador.mobile.platform.phoenix.core.action.ACTION_SEND_CODE")
                .putExtra("com.quatador.mobile.platform.phoenix.core.SmsVerificationService.userName", "15551234567"))
        // The server's SMS endpoint for the number returns the texted message, and the first run
        // of six digits in it is the code.
        val text = URL(AppConfig.toServer("https://login.account.example/sms?to=%2B15551234567")).readText()
        val code = Regex("\\d{6}").find(text)!!.value
        // Clears the log, then sends the code with spaces around it. A verify counts as passed
        // only if the PhoenixTelemetry tag logged the success event.
        fun verify(code: String): Boolean {
            ShadowLog.clear()
            service.onHandleWork(SmsVerificationService.createVerifyIntent(app, "15551234567", " $code ", null))
            return ShadowLog.getLogsForTag("PhoenixTelemetry").any { it.msg == "phnx_sms_verification_verify_code_success" }
        }
        // Builds a wrong code from six digits that differ from the texted one: 000000, or 000001
        // when the texted code is itself 000000.
        assertFalse(verify(if (code == "000000") "000001" else "000000"))
        // A second send issues a new code, which is read back from the server the same way.
        service.onHandleWork(Intent("com.quatador.mobile.platform.phoenix.core.action.ACTION_SEND_CODE")
                .putExtra("com.quatador.mobile.platform.phoenix.core.SmsVerificationService.userName", "15551234567"))
        val second = Regex("\\d{6}").find(URL(AppConfig.toServer("https://login.account.example/sms?to=%2B15551234567")).readText())!!.value
        assertTrue(verify(second))
        // The same code fails the second time it is used.
        assertFalse(verify(second))
    }

    /**
     * Measures the list and lays it out at 1080x1920 so RecyclerView creates view holders for its
     * visible rows. Without this layout, findViewHolderForAdapterPosition finds no holder.
     */
    private fun list(activity: Activity, id: Int): RecyclerView {
        val list = activity.findViewById<RecyclerView>(id)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return list
    }

    /**
     * Returns the row view at an adapter position. The !! fails the test if that row was not laid
     * out.
     */
    private fun row(activity: Activity, id: Int, position: Int) = list(activity, id).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Opens the switcher, taps the account_info view on its first row, and builds the
     * AccountInfoActivity that the tap started, so the info screen is reached through the
     * switcher's tap.
     */
    private fun openInfoFromSwitcher(): AccountInfoActivity {
        val switcher = Robolectric.buildActivity(AccountSwitcherActivity::class.java, AccountSwitcherActivity.IntentBuilder().build(app)).setup().get()
        row(switcher, switcherres.Ids.recycler_view, 0).findViewById<android.view.View>(switcherres.Ids.account_info).performClick()
        return Robolectric.buildActivity(AccountInfoActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }
}
