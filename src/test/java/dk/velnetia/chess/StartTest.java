/*
 * Checks under Robolectric that the launcher opens the game URL with the app's user-agent suffix,
 * that recreation restores the WebView history instead of reloading home, and that back walks that
 * history before finishing.
 */
package dk.velnetia.chess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher starts MainActivity with the game page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Page page;

    @After public void end() {
        page.end();
    }

    @Test public void launcherOpensTheGameAndBackWalksTheWebViewHistory() {
        page = new Page();
        assertTrue(page.activity().getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        WebView web = page.web();
        assertEquals("https://play.pegasuslab.example/", web.getUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" PegasusLabAndroid/1.2.0+3"));

        // The page navigates once; a recreated activity restores that history instead of loading home.
        shadowOf(web).pushEntryToHistory("https://play.pegasuslab.example/");
        shadowOf(web).pushEntryToHistory("https://play.pegasuslab.example/android");
        page.controller.recreate();
        assertEquals("https://play.pegasuslab.example/android", page.web().getUrl());
        // Recreation replaces the activity, so the WebView is fetched again before the back
        // presses are checked against it.
        web = page.web();

        // With two history entries, the first back press steps back one page and keeps the
        // activity; the second, with no history left, finishes it.
        page.activity().onBackPressed();
        assertEquals("https://play.pegasuslab.example/", web.getUrl());
        assertFalse(page.activity().isFinishing());
        page.activity().onBackPressed();
        assertTrue(page.activity().isFinishing());
    }
}
