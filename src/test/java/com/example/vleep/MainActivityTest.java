/*
 * Robolectric tests that drive MainActivity through its lifecycle and its WebView callbacks,
 * checking the web settings, the permission request, the offline page, progress and splash views,
 * link handling, back navigation, the connectivity banner, the file chooser and full-screen video.
 * Most tests call start first, which builds the activity up to the resumed state and keeps it and
 * its WebView in fields. The helpers read results back through Robolectric shadows: the last
 * loaded URL, the last loadDataWithBaseURL call and the registered clients. Connectivity is faked
 * on the shadow ConnectivityManager, and a change only reaches the activity through
 * broadcastConnectivity.
 */
package com.example.vleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The exact URL the activity is expected to load; assertions compare loaded URLs against it
     * with equals.
     */
    private static final String SITE = "https://site.example";

    private final Application application = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    /**
     * Online installs a connected Wi-Fi NetworkInfo, while offline clears the active network to
     * null rather than installing a disconnected one.
     */
    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * The permission grant and connectivity state must be set before setup(), which runs create,
     * start and resume, because the tests expect the state at creation to choose between loading
     * the site and showing the offline page.
     */
    private void start(boolean online) {
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET);
        setOnline(online);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.MyWeb);
    }

    /**
     * Changing the shadow state alone notifies no one; sending CONNECTIVITY_ACTION and then idling
     * the main looper runs any registered receiver before the caller asserts.
     */
    private void broadcastConnectivity(boolean online) {
        setOnline(online);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Returns false when loadDataWithBaseURL was never called, since the shadow then returns null.
     */
    private boolean showsConnectionLost() {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        return page != null && page.data.contains("Connection Lost");
    }

    private WebViewClient webViewClient() {
        return shadowOf(webView).getWebViewClient();
    }

    private WebChromeClient chromeClient() {
        return shadowOf(webView).getWebChromeClient();
    }

    @Test
    public void startSetsUpTheWebViewAndLoadsTheSite() {
        start(true);
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Does not use start, so INTERNET is not pre-granted here and each new activity is expected to
     * request it with code 123.
     */
    @Test
    public void internetIsRequestedAndOnlyAGrantLoadsTheSite() {
        setOnline(true);
        String[] internet = {Manifest.permission.INTERNET};
        int[][] answers = {{PackageManager.PERMISSION_GRANTED}, {PackageManager.PERMISSION_DENIED}, {}};
        String[] loaded = {SITE, null, null};
        // Three answers are fed in turn: granted, denied, and an empty result array; loaded[i] is
        // the expected last URL, where null means no URL was ever loaded.
        for (int i = 0; i < answers.length; i++) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(123, request.requestCode);
            assertTrue(Arrays.equals(internet, request.requestedPermissions));
            activity.onRequestPermissionsResult(123, internet, answers[i]);
            assertEquals(loaded[i], shadowOf((WebView) activity.findViewById(R.id.MyWeb)).getLastLoadedUrl());
        }
    }

    @Test
    public void offlineStartShowsConnectionLostPage() {
        // Starting offline should render inline HTML instead of the site: null base URL,
        // text/html, the Connection Lost text and an image from android_res, with the progress bar
        // hidden.
        start(false);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertNull(page.baseUrl);
        assertEquals("text/html", page.mimeType);
        assertTrue(showsConnectionLost());
        assertTrue(page.data.contains("<img src=\"file:///android_res/drawable/connection.webp\""));
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, visibility(R.id.progress_bar));
        // The page refers to the drawable by file name, so these lines check that a resource named
        // connection exists and loads.
        assertEquals(R.drawable.connection, activity.getResources().getIdentifier("connection", "drawable", activity.getPackageName()));
        assertNotNull(activity.getDrawable(R.drawable.connection));
    }

    @Test
    public void pageProgressTogglesProgressBarSplashAndContainer() {
        start(true);
        // The content container stays hidden until the first onPageFinished, which also hides the
        // splash and the progress bar; a later onPageStarted shows progress again.
        assertEquals(View.GONE, visibility(R.id.customViewContainer));
        webViewClient().onPageFinished(webView, SITE);
        assertEquals(View.GONE, visibility(R.id.progress_bar));
        assertEquals(View.GONE, visibility(R.id.splash_image));
        assertEquals(View.VISIBLE, visibility(R.id.customViewContainer));
        webViewClient().onPageStarted(webView, SITE, null);
        assertEquals(View.VISIBLE, visibility(R.id.progress_bar));
    }

    @Test
    public void loadErrorShowsConnectionLostOnlyWhileOffline() {
        start(true);
        webViewClient().onPageStarted(webView, SITE, null);
        // A host-lookup error while still online must leave the current page alone; only the
        // second error, raised after going offline, swaps in the Connection Lost page.
        webViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "error", SITE);
        assertFalse(showsConnectionLost());
        assertEquals(View.GONE, visibility(R.id.progress_bar));

        setOnline(false);
        webViewClient().onPageStarted(webView, SITE, null);
        webViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "error", SITE);
        assertTrue(showsConnectionLost());
        assertEquals(View.GONE, visibility(R.id.progress_bar));
    }

    @Test
    public void linksAreFollowedOnlyWhileOnline() {
        start(true);
        // Returning false lets the WebView follow the link itself; returning true while offline
        // means the activity handled it by showing the offline page.
        assertFalse(webViewClient().shouldOverrideUrlLoading(webView, SITE + "/next"));
        assertFalse(showsConnectionLost());
        setOnline(false);
        assertTrue(webViewClient().shouldOverrideUrlLoading(webView, SITE + "/next"));
        assertTrue(showsConnectionLost());
    }

    @Test
    public void backGoesBackInHistoryElseLeaves() {
        start(true);
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        // The count stays at 1 after the second press, showing that goBack is skipped when there
        // is no history and the activity finishes instead.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectionBannerFollowsConnectivityWhileResumed() {
        start(false);
        FrameLayout frame = activity.findViewById(R.id.connection_status_frame);
        TextView text = activity.findViewById(R.id.connection_status_text);

        // Offline sets a red background, 0xFFFF0000, and a message; online sets a fully
        // transparent background and empty text.
        broadcastConnectivity(false);
        assertEquals(0xFFFF0000, ((ColorDrawable) frame.getBackground()).getColor());
        assertEquals("No internet connection", text.getText().toString());

        broadcastConnectivity(true);
        assertEquals(0x00000000, ((ColorDrawable) frame.getBackground()).getColor());
        assertEquals("", text.getText().toString());
        // The first reconnect after an offline start loads the site itself.
        assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());

        // The site is reloaded once: a later reconnect leaves the page that is showing.
        webView.loadUrl(SITE + "/next");
        broadcastConnectivity(true);
        assertEquals(SITE + "/next", shadowOf(webView).getLastLoadedUrl());

        // After pause, an offline broadcast leaves the text empty, so the banner only follows
        // connectivity while the activity is resumed.
        controller.pause();
        broadcastConnectivity(false);
        assertEquals("", text.getText().toString());
    }

    @Test
    public void fileChooserHandsThePickedUriOrNullToThePage() {
        start(true);
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        // Returning true keeps the callback pending; the chooser is started with request code 100
        // and wraps a GET_CONTENT intent limited to image and video types.
        assertTrue(chromeClient().onShowFileChooser(webView, first::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, chooser.requestCode);
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertTrue(Arrays.equals(new String[]{"image/*", "video/*"}, content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));

        // Opening a second chooser while one is pending answers the first callback once with null
        // before storing the new one.
        chromeClient().onShowFileChooser(webView, second::add, null);
        assertEquals(1, first.size());
        assertNull(first.get(0));

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A RESULT_OK result is delivered as a one-element array holding the picked URI, going
        // only to the callback that is pending.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, second.size());
        assertTrue(Arrays.equals(new Uri[]{picked}, second.get(0)));

        List<Uri[]> cancelled = new ArrayList<>();
        chromeClient().onShowFileChooser(webView, cancelled::add, null);
        // A cancelled result with no data intent answers the pending callback with null.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));
    }

    @Test
    public void fullScreenViewIsShownOnceAndHidden() {
        start(true);
        FrameLayout container = activity.findViewById(R.id.customViewContainer);
        int[] hidden = new int[2];
        // Hiding when nothing is shown must not touch the requested orientation.
        chromeClient().onHideCustomView();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        View video = new View(activity);
        chromeClient().onShowCustomView(video, () -> hidden[0]++);
        assertSame(video, container.getChildAt(0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // A second show while a view is already up is refused: its own callback is invoked at once
        // and the first view stays the only child.
        chromeClient().onShowCustomView(new View(activity), () -> hidden[1]++);
        assertEquals(1, hidden[1]);
        assertEquals(1, container.getChildCount());
        assertSame(video, container.getChildAt(0));

        // Hiding removes the view, switches to portrait and invokes the callback of the view that
        // was shown, exactly once.
        chromeClient().onHideCustomView();
        assertEquals(0, container.getChildCount());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(1, hidden[0]);
    }
}
