/*
 * Runs a full launch against a local GameServer to get the intent LoginActivity really builds. It
 * then creates MainActivity with that intent and checks the loaded URL, its query parameters and
 * how the WebViewClient serves preloaded files.
 */
package com.calmevex.king;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder cdn = new TemporaryFolder();

    @Test
    public void showsGamePageWithLoginValuesAndServesPreloadedFiles() throws Exception {
        LoginActivityTest.write(new File(cdn.getRoot(), "package.json"), "{\"index.html\":\"1\"}");
        LoginActivityTest.write(new File(cdn.getRoot(), "index.html"), "<html>game</html>");
        HttpServer server = GameServer.start(0, cdn.getRoot().toPath());
        Intent intent = Start.gameIntent(Start.launch(GameServer.baseUrl(server) + GameServer.SERVICE, false));
        // Once the server is stopped, any bytes served later can only come from the preload folder
        // on disk.
        server.stop(0);

        MainActivity game = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // MainActivity passes the WebView to setContentView, so it is the single child of the
        // content frame.
        WebView web = (WebView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // Removing the appended query must leave exactly the gameUrl.
        assertEquals("http://localhost/game/index.html", page.buildUpon().clearQuery().build().toString());
        // Each appended parameter must carry the matching intent extra unchanged.
        for (String key : new String[]{"hosts", "spid", "serverUrl"}) {
            assertEquals(intent.getStringExtra(key), page.getQueryParameter(key));
        }

        WebViewClient client = web.getWebViewClient();
        // The "?v=2" query is stripped before lookup, so this still reads the preloaded
        // index.html.
        byte[] served = client.shouldInterceptRequest(web, "http://localhost/game/index.html?v=2").getData().readAllBytes();
        assertEquals("<html>game</html>", new String(served, StandardCharsets.UTF_8));
        // A URL outside the game folder gets null, which means a normal network fetch.
        assertNull(client.shouldInterceptRequest(web, "http://127.0.0.1/index.html"));
    }
}
