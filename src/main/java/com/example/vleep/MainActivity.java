/*
 * Hosts one web site in a WebView, showing a splash image and progress bar until a page finishes
 * loading. onCreate binds those two views, then setupWebView either loads at once or waits for the
 * permission result before loadWebViewContent binds the other views, sets up both clients and
 * starts loading. A connectivity receiver, registered in onResume and unregistered in onPause,
 * drives a status banner and reloads the site once the network returns after the offline page was
 * shown. The chrome client sends file uploads through a system chooser whose answer comes back in
 * onActivityResult, and shows full-screen video in its own container while forcing landscape.
 */
package com.example.vleep;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private ImageView splashImage;
    private ProgressBar progressBar;
    /**
     * Set when the inline offline page replaces the site; handleNetworkChange reads it to decide
     * whether to reload on reconnect.
     */
    private boolean showingErrorPage = false;
    private BroadcastReceiver networkChangeReceiver;
    private FrameLayout connectionStatusFrame;
    private TextView connectionStatusTextView;

    /**
     * Non-null only while a full-screen view is shown, which is how onShowCustomView rejects a
     * second request.
     */
    private View mCustomView;
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;

    private static final int REQUEST_PERMISSION = 123;
    /**
     * Held between onShowFileChooser and onActivityResult, then cleared after it receives a value;
     * null as the value means nothing was picked.
     */
    private ValueCallback<Uri[]> uploadMessage;
    private static final int REQUEST_SELECT_FILE = 100;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        splashImage = findViewById(R.id.splash_image);
        progressBar = findViewById(R.id.progress_bar);

        setupWebView();
        // The receiver has to exist here, because onResume registers it right after onCreate.
        setupNetworkReceiver();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // Runtime permission checks exist only from API 23; older versions grant permissions at
        // install, so content loads directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.INTERNET}, REQUEST_PERMISSION);
            } else {
                loadWebViewContent();
            }
        } else {
            loadWebViewContent();
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; only with no history left does the activity handle
        // it normally.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Loading continues only when the first result is granted; a denial leaves the splash on
        // screen.
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadWebViewContent();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebViewContent() {
        // Views used by the clients and by handleNetworkChange are bound here, once loading is
        // allowed.
        webView = findViewById(R.id.MyWeb);
        customViewContainer = findViewById(R.id.customViewContainer);
        connectionStatusFrame = findViewById(R.id.connection_status_frame);
        connectionStatusTextView = findViewById(R.id.connection_status_text);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Lets page media start playing without a tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setWebViewClient(new CustomWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // An earlier request still waiting is answered with null before its callback is
                // replaced, so the page is not left waiting on it.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*"); // Any type, narrowed to images and videos by EXTRA_MIME_TYPES
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});

                startActivityForResult(Intent.createChooser(intent, "File Chooser"), REQUEST_SELECT_FILE);

                // Returning true tells WebView the app shows the chooser and will answer through
                // the stored callback.
                return true;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view at a time; a second request is dismissed at once through
                // its own callback.
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                mCustomView = view;
                customViewContainer.addView(mCustomView);
                customViewCallback = callback;

                // Set the orientation to landscape
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                // A hide with nothing shown stops here, after the default handling.
                if (mCustomView == null)
                    return;

                // Set the orientation back to portrait
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                // Remove the view, tell WebView it is hidden, then clear the field so the next
                // onShowCustomView is accepted.
                customViewContainer.removeView(mCustomView);
                customViewCallback.onCustomViewHidden();
                mCustomView = null;
            }
        });

        // When offline at start, the built-in page is shown instead of a load that would fail.
        if (!isNetworkConnected()) {
            showCustomErrorPage();
        } else {
            webView.loadUrl("https://site.example");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the chooser request is handled here; every request code still reaches super.
        if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage != null) {
                Uri[] results = null;
                // A cancel, a missing intent or a missing data string all give null; otherwise a
                // one-element array, e.g. one picked photo gives one Uri.
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                uploadMessage.onReceiveValue(results);
                uploadMessage = null;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Runs for every page start, so the bar reappears on each navigation.
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            // The splash is hidden after the first finished page; later finishes set the same
            // values again.
            splashImage.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The page is replaced only when the device is actually offline; other errors get
            // default handling, and the bar is hidden either way.
            if (!isNetworkConnected()) {
                showCustomErrorPage();
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels the navigation and shows the offline page; false lets WebView
            // load the URL itself.
            if (!isNetworkConnected()) {
                showCustomErrorPage();
                return true;
            }
            return false;
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so broadcasts arrive only while the activity is
        // in the foreground.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(networkChangeReceiver);
    }

    private void setupNetworkReceiver() {
        networkChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // Same test as isNetworkConnected, using the context handed to the receiver.
                boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                handleNetworkChange(isConnected);
            }
        };
    }

    private void handleNetworkChange(boolean isConnected) {
        // Going offline only shows the red banner; the current page stays until a load fails or a
        // navigation is blocked.
        if (!isConnected) {
            connectionStatusFrame.setBackgroundColor(Color.RED);
            connectionStatusTextView.setText("No internet connection");
        } else {
            connectionStatusFrame.setBackgroundColor(Color.TRANSPARENT);
            connectionStatusTextView.setText("");
            // Reloads only over the offline page, so reconnecting does not reset a page the user
            // is reading.
            if (showingErrorPage) {
                webView.loadUrl("https://site.example");
                showingErrorPage = false;
            }
        }
    }

    private void setInteractiveElementsEnabled(boolean enabled) {
        webView.setEnabled(enabled);
    }

    private void showCustomErrorPage() {
        String customHtml = "<html><body style=\"text-align:center; background-color:#f3f3f3;\">" +
                "<div style=\"margin-top:50px;\">" +
                "<img src=\"file:///android_res/drawable/connection.webp\" alt=\"Error Image\" style=\"width:250px;height:250px; margin-top:30%;\">" +
                "<h1 style=\"color:#d9534f;\">Connection Lost</h1>" +
                "<p>Please check your internet connection.</p>" +
                "</div></body></html>";
        // With a null base URL the HTML string is loaded directly; its image points into app
        // resources through the android_res path.
        webView.loadDataWithBaseURL(null, customHtml, "text/html", "utf-8", null);
        // Flags the offline page so the next reconnect broadcast reloads the site.
        showingErrorPage = true;
        progressBar.setVisibility(View.GONE);
    }
}
