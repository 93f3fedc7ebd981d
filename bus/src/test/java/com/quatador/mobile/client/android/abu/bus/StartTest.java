/*
 * Runs the app end to end in a single test. It starts a local server and points the update, API,
 * analytics and sign-in settings at it, waits for the queued data update to finish, optionally
 * signs a user in and sets a screen lock, and then hands the first screen to StartRunner. The
 * anonymous runner subclass adds Compose support: it clicks, long-presses, types and prints
 * through semantics nodes, using the Compose test rule when Compose can idle and walking the
 * windows' semantics trees directly when it never does. Web forms are posted over HTTP, and their
 * redirects are given to the page's WebViewClient.
 */
package com.quatador.mobile.client.android.abu.bus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import com.quatador.mobile.platform.phoenix.core.AppConfig;
import device.AndroidKeyStoreStandIn;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity;
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateWorker;

import com.quatador.mobile.platform.phoenix.core.AuthActivity;
import com.quatador.mobile.platform.phoenix.core.CurrentAccount;
import com.quatador.mobile.platform.phoenix.core.SignInFlow;

import database.BusDatabaseHelper;
import device.AndroidKeyStoreStandIn;
import start.StartRunner;
import startup.StartupInitializer;
import transit.server.BusAppServer;
import transit.server.TransitServer;

import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsOwner;
import androidx.compose.ui.semantics.SemanticsPropertyKey;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.test.ActionsKt;
import androidx.compose.ui.test.FiltersKt;
import androidx.compose.ui.test.TextActionsKt;
import androidx.compose.ui.test.SemanticsMatcher;
import androidx.compose.ui.test.SemanticsNodeInteraction;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.text.AnnotatedString;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.ArrayList;
import kotlin.jvm.functions.Function0;
import org.robolectric.shadows.ShadowDialog;
import java.util.concurrent.TimeUnit;
import androidx.test.espresso.AppNotIdleException;
import androidx.test.espresso.IdlingPolicies;
import androidx.test.espresso.IdlingPolicy;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The bus app's start command, on Robolectric as the Android host:
 * <pre>mvn -q test -pl bus -am -Dtest=StartTest -Dsurefire.failIfNoSpecifiedTests=false [-Drun.data=LINK]
 *     [-Drun.activity=CLASS] [-Drun.extras=k=v,k2=v2] [-Drun.location=LAT,LON] [-Drun.grant=PERMISSION,...]
 *     [-Drun.steps="click:ID_OR_TEXT;longclick:ID_OR_TEXT;type:ID=TEXT;drag:FROM=TO;menu:ID_OR_TITLE;back;wait"] [-Drun.widget=PROVIDER]
 *     [-Drun.signin=USER:PASSWORD] [-Drun.screenlock=true]</pre>
 * starts BusApplication and SplashActivity (with the deep link as intent data), or the given
 * activity (or, with -Drun.widget=, a launcher's home screen with that app widget on it:
 * WidgetLauncher), and the shared runner (StartRunner) does the steps and prints each screen, Compose
 * texts too. With no properties it is the start's test: the route search opens. The bus app's
 * server stand-in runs throughout (the settings bus.update.base and bus.api.base point at it, and
 * bus.analytics.server at its TLS side; the events that reach it are printed at the end), and
 * the bus data update that the start queues is run to its end first, so that the screens have the
 * routes. With -Drun.signin= the sign-in stand-in (setting bus.login.base) knows that user, who
 * signs in through the account library's screens first (SignInFlow), as the user would; with
 * -Drun.screenlock=true the device has a screen lock (Robolectric's keyguard).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp", shadows = WidgetLauncher.Shadow.class)
public class StartTest {

    /**
     * Used to resolve view ids by name and to complete widget provider names that start with a
     * dot.
     */
    private static final String PKG = "com.quatador.mobile.client.android.abu.bus";

    /** Finds, clicks and prints the texts of Compose screens, which hold no TextViews. */
    @Rule
    public final ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule(kotlin.coroutines.EmptyCoroutineContext.INSTANCE);

    @Test
    public void start() throws Exception {
        // One server serves the whole run; each setting below points into it through its own path
        // prefix.
        TransitServer server = BusAppServer.create();
        String base = server.start();
        System.setProperty("bus.update.base", base + "/update.bus.example");
        System.setProperty("bus.api.base", base + "/api.bus.example");
        // The analytics SDK uploads over HTTPS only: the stand-in serves TLS too, which the setting
        // trusts; the SDK's TLS set-up, made the process's default, is put back afterwards.
        System.setProperty("bus.analytics.server", server.startHttps().substring("https://".length()) + "/analytics-query.example");
        // The certificate file lets the analytics code trust the server's TLS side.
        System.setProperty("bus.analytics.certificate", server.certificate().getPath());
        SSLSocketFactory defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Empty unless -Drun.signin is given; whether it is empty decides both the default user
        // list and whether a sign-in runs.
        String signIn = System.getProperty("run.signin", "");
        System.setProperty("bus.login.base", base);
        // A bus.login.users given on the command line wins; otherwise the list is the signing-in
        // user alone or two built-in test users.
        System.setProperty("bus.login.users", System.getProperty("bus.login.users", signIn.isEmpty() ? "alice:wonder1,bob:builder2" : signIn));
        // Everything after the settings runs inside try, so a failing step still clears them,
        // restores TLS and stops the server.
        try {
            awaitDataUpdate();
            if (!signIn.isEmpty()) {
                AndroidKeyStoreStandIn.install();
                // Limit 2 splits at the first colon only, so a password may contain colons; text
                // without any colon makes user[1] throw ArrayIndexOutOfBoundsException.
                String[] user = signIn.split(":", 2);
                // The last argument passes each URI through unchanged.
                SignInFlow.INSTANCE.signIn(user[0], user[1], new Intent(ApplicationProvider.getApplicationContext(), AuthActivity.class), uri -> uri);
                System.out.println("signed in: " + CurrentAccount.get(ApplicationProvider.getApplicationContext()));
            }
            // Boolean.getBoolean is true only when the property's text is true, in any case.
            if (Boolean.getBoolean("run.screenlock")) {
                // Makes KeyguardManager report a secure device to any screen that checks for one.
                shadowOf(ApplicationProvider.getApplicationContext().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
            }
            run();
            // Printed after the screens, so it covers every event the run logged.
            printAnalytics(base);
        } finally {
            System.clearProperty("bus.update.base");
            System.clearProperty("bus.api.base");
            System.clearProperty("bus.login.base");
            System.clearProperty("bus.login.users");
            System.clearProperty("bus.analytics.server");
            System.clearProperty("bus.analytics.certificate");
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls);
            server.stop();
        }
    }

    /** Flushes the app's analytics and prints the events that reach the analytics stand-in (within 5 s). */
    private void printAnalytics(String base) throws Exception {
        // With no instance there is nothing to flush, and the run reports that nothing was logged.
        if (X9.PhoenixAccount.getInstance() == null) {
            System.out.println("analytics: nothing logged");
            return;
        }
        X9.PhoenixAccount.getInstance().flush();
        JSONArray batches = new JSONArray();
        // Stops at the first non-empty answer; if none comes, the summary reports 0 batches.
        for (int i = 0; i < 50 && batches.length() == 0; i++) {
            Thread.sleep(100);
            // The server's query path returns the batches it has received as a JSON array.
            batches = new JSONArray(new String(new URL(base + "/analytics-query.example/v1/public/yql").openStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        StringBuilder out = new StringBuilder("analytics stand-in got " + batches.length() + " batch(es):");
        for (int i = 0; i < batches.length(); i++) {
            // Each batch's r array holds events, and each event has a type t and page parameters
            // pp.
            JSONArray events = batches.getJSONObject(i).getJSONArray("r");
            for (int j = 0; j < events.length(); j++) {
                JSONObject pageParams = events.getJSONObject(j).getJSONObject("pp");
                // The screen name _sn is preferred; otherwise _E is used, which optString turns
                // into an empty string when it is absent.
                out.append("\n  ").append(events.getJSONObject(j).getString("t")).append(' ')
                        .append(pageParams.has("_sn") ? pageParams.getString("_sn") : pageParams.optString("_E"));
            }
        }
        System.out.println(out);
    }

    /** WorkManager runs the update that the start queued, as the device would; prints how it ended. */
    private void awaitDataUpdate() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // The app's own start queued the update before the stand-in's setting was there (and an
        // earlier test of this JVM may have left its WorkManager): the start's queueing again, on
        // a fresh one, now that the setting points at the stand-in.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        StartupInitializer.initialize(app);
        // Up to 200 rounds of 50 ms plus idling, about 10 s, before the run reports "not
        // finished".
        for (int i = 0; i < 200; i++) {
            // Drains the main looper each round, so work posted there can go on.
            shadowOf(Looper.getMainLooper()).idle();
            for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(StartupInitializer.DATABASE_UPDATE_WORK).get()) {
                // Any finished state counts, failed and cancelled included; the printed state
                // tells which one it was.
                if (info.getState().isFinished()) {
                    // The database is opened only to count routes and is closed right away by
                    // try-with-resources.
                    try (SQLiteDatabase db = BusDatabaseHelper.openDatabase(app)) {
                        System.out.println("bus data update: " + info.getState() + " "
                                + DatabaseUpdateWorker.Companion.statusFromWorkInfo(info) + ", "
                                + BusDatabaseHelper.findRoutes(db, "name", "%").size() + " routes");
                    }
                    return;
                }
            }
            Thread.sleep(50);
        }
        System.out.println("bus data update: not finished");
    }

    private void run() throws Exception {
        // These overrides add Compose and WebView handling to the shared runner.
        StartRunner runner = new StartRunner(PKG) {
            /**
             * Compose screens hold no TextViews: the first node with the text, or the content
             * description (an icon button), is clicked; "@N" is the Nth (from 1) control without a
             * text, such as a top bar's icon.
             */
            @Override
            protected boolean clickOther(String text) {
                // When Compose never idles, the rule's finders would time out waiting, so the
                // semantics trees are walked directly instead.
                if (neverIdle()) {
                    return act(text, SemanticsActions.INSTANCE.getOnClick());
                }
                // "@2" picks the second clickable node without a Text property in the merged tree.
                // Any other text takes the first unmerged node whose text or content description
                // matches exactly.
                SemanticsNodeInteraction node = text.matches("@\\d+")
                        ? compose.onAllNodes(FiltersKt.hasClickAction().and(SemanticsMatcher.Companion.keyNotDefined(SemanticsProperties.INSTANCE.getText())), false)
                                .get(Integer.parseInt(text.substring(1)) - 1)
                        : compose.onAllNodes(FiltersKt.hasText(text, false, false).or(FiltersKt.hasContentDescription(text, false, false)), true).get(0);
                try {
                    // A node further down a scrolled list is scrolled into view first.
                    try {
                        // A node outside a scroll container throws here; that is ignored and the
                        // click is still tried.
                        ActionsKt.performScrollTo(node);
                    } catch (AssertionError | IllegalStateException notScrollable) {
                    }
                    ActionsKt.performClick(node);
                    return true;
                } catch (AssertionError | IllegalStateException e) {
                    // Returns false when the node is missing or cannot be clicked.
                    return false;
                }
            }

            /** The first control with the text or content description that takes a long press is long-pressed. */
            @Override
            protected boolean longClickOther(String text) {
                // neverIdle has already waited, so this extra wait is short; act reads the trees
                // directly either way.
                if (!neverIdle()) {
                    compose.waitForIdle();
                }
                return act(text, SemanticsActions.INSTANCE.getOnLongClick());
            }

            /**
             * A web page's form (type:WEBVIEW_ID=field=value&amp;...): sent to the page's address as
             * its browser would, and the answer's redirect taken as a link followed on the page.
             */
            @Override
            protected boolean typeOther(String key, String text) {
                // The key is the name of a resource id in the app package; getIdentifier gives 0
                // for an unknown name.
                View view = top().findViewById(top().getResources().getIdentifier(key, "id", PKG));
                if (view instanceof WebView) {
                    try {
                        // The text is sent as the form body exactly as given, so it must already
                        // be URL-encoded field=value pairs.
                        sendForm((WebView) view, text);
                        return true;
                    } catch (IOException e) {
                        // Rethrown unchecked because this hook declares no checked exceptions.
                        throw new UncheckedIOException(e);
                    }
                }
                if (neverIdle()) {
                    // A Compose text field by its label, set; then frames go on until it shows the text.
                    for (SemanticsNode field : nodesNow(true)) {
                        // The label is matched against text or content description in the merged
                        // tree, and the first match that accepts SetText is used.
                        if (field.getConfig().contains(SemanticsActions.INSTANCE.getSetText()) && shows(field, key)) {
                            // Calls the SetText action directly, with a plain string that has no
                            // styles or paragraphs.
                            field.getConfig().get(SemanticsActions.INSTANCE.getSetText()).getAction().invoke(new AnnotatedString(text, Collections.emptyList(), Collections.emptyList()));
                            // Runs up to 100 frames until some field shows exactly the text, and
                            // returns true even if none ever does.
                            for (int frame = 0; frame < 100 && !fieldHolds(text); frame++) {
                                compose.getMainClock().advanceTimeByFrame();
                                shadowOf(Looper.getMainLooper()).idle();
                            }
                            return true;
                        }
                    }
                    return false;
                }
                // A Compose text field by its test tag or its label.
                try {
                    // A test tag is looked for first among unmerged nodes; if none has it, the
                    // merged node that takes text and shows the key is used.
                    SemanticsNodeInteraction field = compose.onAllNodes(FiltersKt.hasTestTag(key), true).fetchSemanticsNodes(false, "").isEmpty()
                            ? compose.onNode(FiltersKt.hasSetTextAction().and(FiltersKt.hasText(key, false, false)), false)
                            : compose.onNode(FiltersKt.hasTestTag(key), true);
                    // Replaces the field's whole content rather than appending to it.
                    TextActionsKt.performTextReplacement(field, text);
                    return true;
                } catch (AssertionError | IllegalStateException e) {
                    return false;
                }
            }

            @Override
            protected void printOther(StringBuilder out) {
                if (neverIdle()) {
                    // Unmerged, so each text is listed under the node that actually holds it.
                    for (SemanticsNode node : nodesNow(false)) {
                        for (AnnotatedString text : texts(node)) {
                            out.append("\n  [compose] ").append(text.getText());
                        }
                        // A field's content is printed as well, but only when it is not empty.
                        if (node.getConfig().contains(SemanticsProperties.INSTANCE.getEditableText())
                                && node.getConfig().get(SemanticsProperties.INSTANCE.getEditableText()).length() > 0) {
                            out.append("\n  [compose] ").append(node.getConfig().get(SemanticsProperties.INSTANCE.getEditableText()).getText());
                        }
                    }
                    return;
                }
                // This path waits for idle through the rule and prints only Text, not field
                // contents.
                List<SemanticsNode> nodes = compose.onAllNodes(SemanticsMatcher.Companion.keyIsDefined(SemanticsProperties.INSTANCE.getText()), true)
                        .fetchSemanticsNodes(false, "");
                for (SemanticsNode node : nodes) {
                    for (AnnotatedString text : node.getConfig().get(SemanticsProperties.INSTANCE.getText())) {
                        out.append("\n  [compose] ").append(text.getText());
                    }
                }
            }

            /**
             * Whether Compose stays busy (3 s without getting idle), as it does while the tracker's
             * editor (a dialog with text fields) shows: its window draws one frame after another.
             * The nodes are then read and acted on as they are, after half a second of frames for
             * the last step, rather than when Compose is idle.
             */
            private boolean neverIdle() {
                IdlingPolicy policy = IdlingPolicies.getMasterIdlingPolicy();
                // The timeout is lowered to 3 s for this wait only and restored in finally, so
                // other Espresso waits keep their own timeout.
                IdlingPolicies.setMasterPolicyTimeout(3, TimeUnit.SECONDS);
                try {
                    compose.waitForIdle();
                    return false;
                } catch (AppNotIdleException busy) {
                    // Runs half a second of frames by hand, then drains the main looper so that
                    // those frames take effect.
                    compose.getMainClock().advanceTimeBy(500, false);
                    shadowOf(Looper.getMainLooper()).idle();
                    return true;
                } finally {
                    IdlingPolicies.setMasterPolicyTimeout(policy.getIdleTimeout(), policy.getIdleTimeoutUnit());
                }
            }

            /** Whether a text field shows [text]. */
            private boolean fieldHolds(String text) {
                // Merged nodes; the field's whole content has to equal the text.
                for (SemanticsNode node : nodesNow(true)) {
                    if (node.getConfig().contains(SemanticsProperties.INSTANCE.getEditableText())
                            && text.equals(node.getConfig().get(SemanticsProperties.INSTANCE.getEditableText()).getText())) {
                        return true;
                    }
                }
                return false;
            }

            /** Does the action of the first node that has it and shows [text] (merged, as the user sees it). */
            private boolean act(String text, SemanticsPropertyKey<AccessibilityAction<Function0<Boolean>>> action) {
                // Merged tree, so a button counts the text of its child as its own.
                for (SemanticsNode node : nodesNow(true)) {
                    if (node.getConfig().contains(action) && shows(node, text)) {
                        // Calls the action the way accessibility would, without a touch event; its
                        // result is ignored.
                        node.getConfig().get(action).getAction().invoke();
                        return true;
                    }
                }
                return false;
            }

            /** Whether the node shows [text] as a text or its content description. */
            private boolean shows(SemanticsNode node, String text) {
                for (AnnotatedString shown : texts(node)) {
                    if (shown.getText().equals(text)) {
                        return true;
                    }
                }
                // getOrElseNullable avoids the exception that get throws for a missing key.
                // Content descriptions are a list, so contains needs an exact element, not a
                // substring.
                return node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getContentDescription(), () -> null) != null
                        && node.getConfig().get(SemanticsProperties.INSTANCE.getContentDescription()).contains(text);
            }

            private List<AnnotatedString> texts(SemanticsNode node) {
                List<AnnotatedString> texts = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
                return texts != null ? texts : Collections.emptyList();
            }

            /** The Compose nodes of the screen and its open dialog as they are now, without waiting for idle. */
            private List<SemanticsNode> nodesNow(boolean merged) {
                List<SemanticsNode> nodes = new ArrayList<>();
                // Starts from the top activity's decor view; only the latest dialog is added, and
                // only while it is showing.
                addNodes(top().getWindow().getDecorView(), merged, nodes);
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    addNodes(dialog.getWindow().getDecorView(), merged, nodes);
                }
                return nodes;
            }

            private void addNodes(View view, boolean merged, List<SemanticsNode> nodes) {
                // A Compose host view contributes its semantics tree; other view groups are
                // searched, so every host in the window is found.
                if (view instanceof RootForTest) {
                    SemanticsOwner owner = ((RootForTest) view).getSemanticsOwner();
                    addTree(merged ? owner.getRootSemanticsNode() : owner.getUnmergedRootSemanticsNode(), nodes);
                } else if (view instanceof ViewGroup) {
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                        addNodes(((ViewGroup) view).getChildAt(i), merged, nodes);
                    }
                }
            }

            private void addTree(SemanticsNode node, List<SemanticsNode> nodes) {
                // Pre-order, so a parent comes before its children and act takes the outermost
                // matching node first.
                nodes.add(node);
                for (SemanticsNode child : node.getChildren()) {
                    addTree(child, nodes);
                }
            }
        };
        // Installed here as well, because the sign-in branch runs only with -Drun.signin.
        AndroidKeyStoreStandIn.install();
        String widget = System.getProperty("run.widget", "");
        // A run.widget value starting with a dot is taken as relative to the app package, so
        // ".x.Y" becomes the package followed by ".x.Y".
        if (widget.isEmpty()) {
            runner.run(runner.firstIntent(SplashActivity.class));
        } else {
            // The widget on a launcher's home screen, as the first screen.
            runner.run(new Intent(ApplicationProvider.getApplicationContext(), WidgetLauncher.class)
                    .putExtra("provider", widget.startsWith(".") ? PKG + widget : widget));
        }
        // When any of these properties is set the run is free-form and nothing is asserted.
        if (System.getProperty("run.data", "").isEmpty() && System.getProperty("run.activity", "").isEmpty()
                && System.getProperty("run.steps", "").isEmpty()) {
            assertEquals(PKG + ".search.RouteSearchComposeActivity", runner.top().getClass().getName());
        }
    }

    private static void sendForm(WebView page, String form) throws IOException {
        // The form goes to the address the page last loaded, after AppConfig.toServer has
        // processed it.
        HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.toServer(shadowOf(page).getLastLoadedUrl())).openConnection();
        // Redirects are not followed, so that the Location header can be handed to the page
        // itself.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // No Location header means no redirect; the answer's text is printed instead.
        String location = connection.getHeaderField("Location");
        if (location == null) {
            // A body sent with an error status comes on the error stream; reading the input stream
            // then would throw.
            try (InputStream in = connection.getErrorStream() != null ? connection.getErrorStream() : connection.getInputStream()) {
                String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Removes head, style and script blocks whole, then all other tags, and collapses
                // runs of whitespace into single spaces.
                System.out.println("page answer " + connection.getResponseCode() + ": " + html.replaceAll("(?s)<(head|style|script).*?</\\1>|<[^>]+>", " ").replaceAll("\\s+", " ").trim());
            }
            return;
        }
        Uri uri = Uri.parse(location);
        // The page's own WebViewClient decides what to do with the redirect; its return value is
        // ignored.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            // A minimal main-frame GET redirect, with no user gesture and no headers.
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }
}
