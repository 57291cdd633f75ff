/*
 * Robolectric tests of MainActivity's WebView: which navigations stay in the app and which open
 * another app, when the error view shows and what retry loads, when the message bridge opens and
 * closes, PGN export through the system document picker, and recovery when the renderer dies. Each
 * test has a fresh, unattached Page and calls the WebViewClient callbacks directly, reading the
 * activities the app started and the messages the page end received.
 */
package dk.velnetia.chess;

import static dk.velnetia.chess.Page.request;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The page's jobs: navigation, error view, bridge, PGN export and a dead renderer. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * Home of the app's pages; paths under it are the app's own.
     */
    private static final String HOME = "https://play.pegasuslab.example/";
    /**
     * Left unattached so the bridge test decides when the page finishes.
     */
    private final Page page = new Page();

    @After public void end() {
        page.end();
    }

    private boolean open(String url, boolean mainFrame, boolean gesture) {
        // True means the app took the navigation itself, so the WebView does not load it.
        return page.client().shouldOverrideUrlLoading(page.web(), request(url, mainFrame, gesture));
    }

    private Uri opened() {
        // Pops the next started activity; any such activity must be a view intent, whose URI is
        // returned.
        Intent intent = shadowOf(page.activity()).getNextStartedActivity();
        if (intent == null) return null;
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    @Test public void navigationKeepsTheAppPathsAndOpensOtherTappedLinksInABrowser() {
        // The app page and a download whose version has three parts load in the WebView, and
        // nothing is opened.
        assertFalse(open(HOME + "android", true, true));
        assertFalse(open(HOME + "downloads/pegasus-lab-1.2.10.apk", true, true));
        assertNull(opened());

        // A download whose version has two parts is handed to another app, as is a tapped link to
        // another host.
        assertTrue(open(HOME + "downloads/pegasus-lab-1.2.apk", true, true));
        assertEquals(Uri.parse(HOME + "downloads/pegasus-lab-1.2.apk"), opened());
        assertTrue(open("https://other.example/", true, true));
        assertEquals(Uri.parse("https://other.example/"), opened());

        // Without a gesture, over plain http, or from a sub-frame, the load is still blocked but
        // nothing is opened.
        assertTrue(open("https://other.example/", true, false));
        assertTrue(open("http://other.example/", true, true));
        assertTrue(open("https://other.example/", false, true));
        assertNull(opened());

        // With activity checking on, the view intent finds no handler, and the app shows a toast
        // instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(open("https://other.example/", true, true));
        assertEquals("Linket kræver en browser.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void errorViewShowsOnMainFrameFailuresAndRetriesTheLastTrustedUrl() {
        WebViewClient client = page.client();
        WebView web = page.web();
        // The error view holds a message at index 0 and a retry button at index 1.
        ViewGroup error = (ViewGroup) page.root().getChildAt(1);
        client.onPageStarted(web, HOME + "android", null);
        // The other host's page starts after the app page, so the app page remains the last
        // trusted URL.
        client.onPageStarted(web, "https://other.example/", null);
        client.onReceivedHttpError(web, request(HOME, true, false),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        client.onReceivedError(web, request(HOME + "board.js", false, false), null);
        // Neither a 404 on the main frame nor a failed sub-resource shows the error view.
        assertEquals(View.GONE, error.getVisibility());

        // A 503 on the main frame does.
        client.onReceivedHttpError(web, request(HOME, true, false),
                new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(((TextView) error.getChildAt(0)).getText().toString().startsWith("Pegasus Lab kunne ikke åbnes"));
        TextView retry = (TextView) error.getChildAt(1);
        assertEquals("Prøv igen", retry.getText().toString());
        // Retry loads the last trusted URL, the app page, not the other host's page that started
        // after it.
        retry.performClick();
        assertEquals(HOME + "android", web.getUrl());

        // A new page start hides the view, and a main-frame load error shows it again.
        client.onPageStarted(web, HOME + "android", null);
        assertEquals(View.GONE, error.getVisibility());
        client.onReceivedError(web, request(HOME, true, false), null);
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    @Test public void bridgeCarriesPageMessagesUntilTheNextPageStarts() throws IOException {
        WebViewClient client = page.client();
        WebView web = page.web();
        // Not the current page, an error showing, or not trusted: no script is evaluated.
        client.onPageFinished(web, HOME + "android");
        client.onReceivedError(web, request(HOME, true, false), null);
        client.onPageFinished(web, HOME);
        // A plain http page of the same host is not trusted, so finishing it evaluates nothing.
        client.onPageStarted(web, "http://play.pegasuslab.example/", null);
        web.loadUrl("http://play.pegasuslab.example/");
        client.onPageFinished(web, "http://play.pegasuslab.example/");
        assertNull(shadowOf(web).getLastEvaluatedJavascript());

        web.loadUrl(HOME);
        // A script answer of "false" opens no channel.
        page.attach("false");
        assertTrue(shadowOf(web).getCreatedPorts().isEmpty());
        page.attach();
        try (InputStream asset = page.activity().getAssets().open("pegasus-native.js")) {
            String adapter = new String(asset.readAllBytes(), UTF_8);
            // The evaluated script includes the whole bundled adapter asset.
            assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(adapter));
        }
        // A message that is not JSON gets no reply; the only message received is the list reply.
        page.post("no json");
        page.post("{\"op\":\"list\",\"id\":3}");
        assertEquals("{\"id\":3,\"ok\":true,\"value\":[]}", page.received.get(0).toString());
        assertEquals(1, page.received.size());

        // Starting the next page closes the bridge, so a message on the old port is never
        // answered.
        client.onPageStarted(web, HOME, null);
        page.post("{\"op\":\"list\",\"id\":4}");
        assertNull(page.reply(4));
    }

    private Intent export(int id, String name) {
        // Posts an export of a fixed game text and returns the document picker intent, or null
        // when none opened.
        page.post("{\"op\":\"exportPgn\",\"id\":" + id + ",\"text\":\"1. e4 e5 *\",\"name\":\"" + name + "\"}");
        IntentForResult picker = shadowOf(page.activity()).getNextStartedActivityForResult();
        if (picker == null) return null;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("application/x-chess-pgn", picker.intent.getType());
        return picker.intent;
    }

    private void choose(Intent picker, OutputStream file) {
        Uri uri = Uri.parse("content://dk.velnetia.test/parti.pgn");
        // The chosen URI writes into the given stream, and the picker then returns it with
        // RESULT_OK.
        shadowOf(page.activity().getContentResolver()).registerOutputStreamSupplier(uri, () -> file);
        shadowOf(page.activity()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test public void exportWritesThePgnToTheChosenFile() {
        page.attach();
        Intent picker = export(5, "parti-1.pgn");
        // A name like parti-1.pgn becomes the suggested file title.
        assertEquals("parti-1.pgn", picker.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        choose(picker, file);
        assertEquals("1. e4 e5 *", file.toString(UTF_8));
        assertEquals("{\"id\":5,\"ok\":true}", page.reply(5).toString());
    }

    @Test public void exportRefusesASecondOneAndReportsCancelAndFailedWrites() {
        page.attach();
        Intent picker = export(6, "my game.pgn");
        // A name containing a space is replaced by the default title.
        assertEquals("pegasus-parti.pgn", picker.getStringExtra(Intent.EXTRA_TITLE));
        // While a picker is open, a second export opens no picker and is refused.
        assertNull(export(7, "parti.pgn"));
        assertEquals("Afslut først den åbne lagring.", page.error(7));
        // Cancelling the picker ends export 6 with the cancelled error.
        shadowOf(page.activity()).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals("Lagringen blev annulleret.", page.error(6));

        // Every write throws, so export 8 ends with the save error.
        choose(export(8, "parti.pgn"), new OutputStream() {
            @Override public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
        assertEquals("Telefonen kunne ikke gemme PGN-filen.", page.error(8));
    }

    @Test public void deadRendererIsRemovedAndTheActivityRecreated() {
        MainActivity first = page.activity();
        WebView dead = page.web();
        // Returning true marks the renderer loss as handled; the dead WebView is detached, and
        // once the looper runs a new activity loads the home page.
        assertTrue(page.client().onRenderProcessGone(dead, null));
        assertNull(dead.getParent());
        Page.idle();
        assertNotSame(first, page.activity());
        assertEquals(HOME, page.web().getUrl());
    }
}
