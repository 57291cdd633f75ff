/*
 * Hosts the web game page in a WebView and links it to the Bluetooth board code in PegasusBle
 * through a private message channel. Every page start bumps a generation counter and drops the old
 * port. Once a page that passes trusted finishes loading, an injected script waits for a one-time
 * random token, receives one end of a WebMessage channel and runs the bundled adapter. Messages
 * from the page are parsed as JSON and go either to PGN export through the system document picker
 * or to PegasusBle, whose replies return through send.
 */
package dk.velnetia.chess;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String HOME = "https://play.pegasuslab.example/";
    private static final Uri ORIGIN = Uri.parse("https://play.pegasuslab.example");
    private static final int PAPER = Color.rgb(247, 245, 239);
    private static final int EXPORT_PGN = 2401;

    private WebView web;
    /**
     * Contents of the bundled pegasus-native.js asset, injected into each attached page.
     */
    private String adapter;
    private PegasusBle ble;
    /**
     * Native end of the current page's channel; it is null between a page start and a completed
     * handshake.
     */
    private WebMessagePort port;
    private LinearLayout errorView;
    /**
     * PGN text waiting for a chosen file; while it is non-null an export is in progress and
     * further export requests are refused.
     */
    private String exportText;
    private int exportId;
    /**
     * Bumped on every page start or reset; callbacks capture it and drop their work once it has
     * moved on.
     */
    private int generation;
    private int exportGeneration;
    /**
     * Last URL that passed trusted, reloaded by the retry button.
     */
    private String retryUrl = HOME;
    private boolean resumed;
    private boolean webPaused;
    /**
     * Renderer priority and waiver captured at creation and restored whenever no board game keeps
     * the page important.
     */
    private int normalRendererPriority;
    private boolean waiveRendererPriority;

    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(PAPER);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        getWindow().setStatusBarColor(PAPER);
        getWindow().setNavigationBarColor(PAPER);
        // Pads the root by the system bars and consumes the insets so children do not apply them a
        // second time.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        setContentView(root);
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        makeErrorView(root);
        normalRendererPriority = web.getRendererRequestedPriority();
        waiveRendererPriority = web.getRendererPriorityWaivedWhenNotVisible();
        // PegasusBle receives send as its path to the page and updateWebActivity as a callback.
        ble = new PegasusBle(this, this::send, this::updateWebActivity);
        // Throws if the asset is missing, so creation fails rather than running a page without the
        // adapter.
        adapter = readAdapter();

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Appends the app marker, with the current BuildConfig values giving "
        // PegasusLabAndroid/1.2.0+3".
        settings.setUserAgentString(settings.getUserAgentString() + " PegasusLabAndroid/"
                + BuildConfig.VERSION_NAME + '+' + BuildConfig.VERSION_CODE);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new GameClient());
        // restoreState returns null when the bundle holds no WebView state, in which case the home
        // page loads fresh.
        if (state == null || web.restoreState(state) == null) web.loadUrl(HOME);
    }

    private String readAdapter() {
        try (InputStream asset = getAssets().open("pegasus-native.js");
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            for (int read; (read = asset.read(chunk)) != -1; ) buffer.write(chunk, 0, read);
            return buffer.toString("UTF-8");
        } catch (IOException failed) {
            throw new IllegalStateException("Bluetooth-modulet mangler i appen.", failed);
        }
    }

    private void makeErrorView(FrameLayout root) {
        errorView = new LinearLayout(this);
        errorView.setOrientation(LinearLayout.VERTICAL);
        errorView.setGravity(Gravity.CENTER);
        errorView.setBackgroundColor(PAPER);
        // 24 dp in pixels; at density 2.0 this gives 48.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        errorView.setPadding(padding, padding, padding, padding);
        TextView message = new TextView(this);
        message.setText("Pegasus Lab kunne ikke åbnes. Tjek internetforbindelsen, og prøv igen.");
        message.setGravity(Gravity.CENTER);
        message.setTextSize(18);
        errorView.addView(message);
        Button retry = new Button(this);
        retry.setText("Prøv igen");
        retry.setOnClickListener(view -> web.loadUrl(retryUrl));
        errorView.addView(retry);
        root.addView(errorView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        errorView.setVisibility(View.GONE);
    }

    /**
     * Requires HTTPS to the one fixed host, with no user info and the port either omitted (-1) or
     * 443; scheme and host compare case-insensitively.
     */
    private static boolean trusted(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme())
                && "play.pegasuslab.example".equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    private void resetPage() {
        ++generation;
        if (port != null) {
            port.close();
            port = null;
        }
        ble.reset();
    }

    private void attachPort() {
        final int page = generation;
        // A fresh random token per attempt; only a message carrying exactly this string and
        // exactly one port installs the bridge.
        String expected = UUID.randomUUID().toString();
        // The script returns false in a frame or on another origin; otherwise it registers a
        // one-shot listener that stores the port as window.PegasusAndroidBridge, runs the adapter
        // and fires pegasus-android-ready.
        String script = "(() => { if (self !== top || location.origin !== 'https://play.pegasuslab.example') return false;"
                + "window.addEventListener('message', function bind(e) { if (e.data !== "
                + JSONObject.quote(expected) + " || e.ports.length !== 1) return;"
                + "window.removeEventListener('message', bind); window.PegasusAndroidBridge = e.ports[0];"
                + adapter + "\nwindow.dispatchEvent(new Event('pegasus-android-ready')); }); return true; })()";
        // The result arrives as JSON text, so a successful install reads as the string true.
        web.evaluateJavascript(script, result -> {
            // Stops if the page changed, a port already exists, the script declined or the
            // activity is gone.
            if (page != generation || port != null || !"true".equals(result) || isDestroyed()) return;
            WebMessagePort[] pair = web.createWebMessageChannel();
            port = pair[0];
            port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override public void onMessage(WebMessagePort origin, WebMessage message) {
                    // Drops messages on a port that has since been replaced or that belong to an
                    // older generation.
                    if (pair[0] != port || page != generation) return;
                    String raw = message.getData();
                    if (raw == null || raw.length() > 2_000_000) return;
                    try {
                        JSONObject json = new JSONObject(raw);
                        // Malformed JSON is dropped silently by the catch below.
                        if ("exportPgn".equals(json.optString("op"))) exportPgn(json);
                        else ble.handle(json);
                    } catch (JSONException ignored) {
                    }
                }
            });
            // Targeting the fixed origin means the token and the page's port are delivered only
            // while the frame is still on that origin.
            web.postWebMessage(new WebMessage(expected, new WebMessagePort[]{pair[1]}), ORIGIN);
        });
    }

    private void send(JSONObject message) {
        // Messages sent before the handshake or after a reset are dropped.
        if (port != null) port.postMessage(new WebMessage(message.toString()));
    }

    private void exportPgn(JSONObject request) throws JSONException {
        // getInt and getString throw on missing fields, and the message callback swallows that
        // exception, so a request without id or text gets no reply.
        int id = request.getInt("id");
        if (exportText != null) {
            exportReply(id, "Afslut først den åbne lagring.");
            return;
        }
        exportText = request.getString("text");
        exportGeneration = generation;
        exportId = id;
        String suggested = request.optString("name", "pegasus-parti.pgn");
        // Names with other characters, more than 100 characters before the extension, or no .pgn
        // ending fall back to the default; for example "my game.pgn" is replaced because of its
        // space.
        if (!suggested.matches("[A-Za-z0-9_-]{1,100}\\.pgn")) suggested = "pegasus-parti.pgn";
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/x-chess-pgn")
                .putExtra(Intent.EXTRA_TITLE, suggested);
        try {
            startActivityForResult(create, EXPORT_PGN);
        } catch (ActivityNotFoundException failed) {
            finishExport("Telefonen kunne ikke åbne filvælgeren.");
        }
    }

    private void exportReply(int id, String error) {
        try {
            JSONObject reply = new JSONObject().put("id", id).put("ok", error == null);
            if (error != null) reply.put("error", error);
            send(reply);
        } catch (JSONException ignored) {
        }
    }

    private void finishExport(String error) {
        exportText = null;
        // exportText is always cleared, but the reply is sent only if the page that asked is still
        // the current generation.
        if (exportGeneration == generation) exportReply(exportId, error);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes and results that arrive when no export is pending.
        if (request != EXPORT_PGN || exportText == null) return;
        if (result != RESULT_OK || data == null || data.getData() == null) {
            finishExport("Lagringen blev annulleret.");
            return;
        }
        // Mode "wt" truncates the file, so writing over a longer existing file leaves no old tail.
        try (OutputStream stream = getContentResolver().openOutputStream(data.getData(), "wt")) {
            if (stream == null) throw new IOException();
            stream.write(exportText.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | SecurityException failed) {
            finishExport("Telefonen kunne ikke gemme PGN-filen.");
            return;
        }
        finishExport(null);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        ble.onRequestPermissionsResult(request, permissions, results);
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (web != null) web.saveState(state);
    }

    @Override protected void onStart() {
        super.onStart();
        ble.onStart();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        updateWebActivity();
    }

    @Override protected void onPause() {
        resumed = false;
        updateWebActivity();
        super.onPause();
    }

    private void updateWebActivity() {
        if (web == null) return;
        // While PegasusBle reports an active game, the renderer is marked important and its
        // priority is never waived.
        boolean boardActive = ble.keepsGameRunning();
        web.setRendererPriorityPolicy(
                boardActive ? WebView.RENDERER_PRIORITY_IMPORTANT : normalRendererPriority,
                !boardActive && waiveRendererPriority);
        // The page pauses only when the activity is not resumed and no game is running; webPaused
        // avoids repeating onPause or onResume for an unchanged state.
        boolean shouldPause = !resumed && !boardActive;
        if (shouldPause == webPaused) return;
        webPaused = shouldPause;
        if (shouldPause) web.onPause();
        else web.onResume();
    }

    @Override protected void onStop() {
        ble.onStop();
        super.onStop();
    }

    @Override public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // Resetting first closes the port and moves the generation before PegasusBle and the
        // WebView are torn down.
        resetPage();
        ble.onDestroy();
        if (web != null) {
            ((FrameLayout) web.getParent()).removeView(web);
            web.destroy();
        }
        super.onDestroy();
    }

    private final class GameClient extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            // Navigation on the same host stays in the WebView only for /android or a versioned
            // APK path such as /downloads/pegasus-lab-1.2.0.apk; every other URL is blocked here.
            if (trusted(url)) {
                String path = url.getPath();
                if ("/android".equals(path)
                        || (path != null && path.matches("/downloads/pegasus-lab-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk")))
                    return false;
            }
            // A blocked HTTPS main-frame navigation started by a user gesture opens externally;
            // every other blocked navigation is dropped.
            if (request.isForMainFrame() && request.hasGesture() && "https".equalsIgnoreCase(url.getScheme())) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, url)
                            .addCategory(Intent.CATEGORY_BROWSABLE));
                } catch (ActivityNotFoundException missing) {
                    Toast.makeText(MainActivity.this, "Linket kræver en browser.", Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }

        @Override public void onPageStarted(WebView view, String url, Bitmap ignored) {
            // Each page start drops the old port and bumps the generation before the new page can
            // complete a handshake.
            resetPage();
            errorView.setVisibility(View.GONE);
            if (trusted(Uri.parse(url))) retryUrl = url;
        }

        @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError ignored) {
            if (request.isForMainFrame()) errorView.setVisibility(View.VISIBLE);
        }

        @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse failure) {
            // Only 5xx responses on the main frame show the error view; a 404 page stays visible.
            if (request.isForMainFrame() && failure.getStatusCode() >= 500) errorView.setVisibility(View.VISIBLE);
        }

        @Override public void onPageFinished(WebView view, String url) {
            // Attaches only when there is no port, no error is showing, the finished URL is still
            // the WebView's current one and it passes trusted.
            if (port == null && errorView.getVisibility() != View.VISIBLE
                    && url.equals(view.getUrl()) && trusted(Uri.parse(url))) attachPort();
        }

        /**
         * Returning true keeps the app alive; the dead view is detached, web is set to null so the
         * lifecycle methods skip it, and the activity is recreated to build a new WebView.
         */
        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            ((FrameLayout) view.getParent()).removeView(view);
            web = null;
            resetPage();
            view.destroy();
            if (!isFinishing() && !isDestroyed()) recreate();
            return true;
        }
    }
}
