/*
 * Robolectric tests of LoginActivity's start-up against a local GameServer whose CDN folder is a
 * fresh temporary directory for each test. Each test launches through Start.launch, which idles
 * until MainActivity is started or a toast appears. The test then checks the preload folder, the
 * "data" SharedPreferences, the views and the started intent. CLOSED stands for a web service or
 * CDN that cannot be reached.
 */
package com.calmevex.king;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Nothing normally listens on loopback port 1, so connections here are refused quickly instead
     * of timing out.
     */
    static final String CLOSED = "http://127.0.0.1:1/";

    @Rule
    public TemporaryFolder cdn = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one.
        server = GameServer.start(0, cdn.getRoot().toPath());
    }

    @After
    public void stopServer() {
        // A delay of 0 closes at once, freeing the port before the next test starts its own
        // server.
        server.stop(0);
    }

    /**
     * mkdirs first creates nested folders such as js/. MainActivityTest also uses this helper.
     */
    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    static String read(String path) throws IOException {
        // Paths are relative to the game folder inside the preload folder.
        return Files.readString(new File(Start.gameDir(), path).toPath());
    }

    private SharedPreferences data() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsLoadingScreenAsksForStorageAndPortrait() throws Exception {
        // On a first launch without the storage permission, the loading view shows, the login view
        // stays hidden and the permission is requested.
        LoginActivity activity = Start.launch(CLOSED, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loginView).getVisibility());
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        // With a landscape configuration and the permission already granted, the activity forces
        // portrait and makes no new request.
        RuntimeEnvironment.setQualifiers("land");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity = Start.launch(CLOSED, false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void newVersionClearsPreloadFolderSameVersionKeepsIt() throws Exception {
        File kept = new File(Start.gameDir(), "kept.txt");
        write(kept, "kept");
        // The test treats "1" as the app's current version. A match keeps existing files, while
        // the older "0" removes the whole preload folder and stores "1".
        data().edit().putString("version", "1").commit();
        Start.launch(CLOSED, false);
        assertTrue(kept.exists());

        data().edit().putString("version", "0").commit();
        Start.launch(CLOSED, false);
        assertFalse(new File(Start.preload()).exists());
        assertEquals("1", data().getString("version", ""));
    }

    @Test
    public void failingWebServiceShowsToastAndStaysOnLoadingScreen() throws Exception {
        // Two kinds of failure: connection refused, and a 404 from an unknown path. The toast
        // count builds up across launches, so after launch i it is i + 1.
        String[] failing = {CLOSED, GameServer.baseUrl(server) + "/missing"};
        for (int i = 0; i < failing.length; i++) {
            LoginActivity activity = Start.launch(failing[i], false);
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals("网络不稳定", ShadowToast.getTextOfLatestToast());
            assertNull(Start.gameIntent(activity));
        }
    }

    @Test
    public void firstStartDownloadsEveryListedFileThenEntersGame() throws Exception {
        // package.json maps each path to a version. Neither file exists locally, so both are
        // downloaded.
        write(new File(cdn.getRoot(), "package.json"), "{\"index.html\":\"1\",\"js/main.js\":\"1\"}");
        write(new File(cdn.getRoot(), "index.html"), "<html></html>");
        write(new File(cdn.getRoot(), "js/main.js"), "start();");
        LoginActivity activity = Start.launch(GameServer.baseUrl(server) + GameServer.SERVICE, false);

        assertEquals("<html></html>", read("index.html"));
        assertEquals("start();", read("js/main.js"));
        // After every file arrives, the version list itself is saved unchanged from the CDN.
        assertEquals(Files.readString(cdn.getRoot().toPath().resolve("package.json")), read("package.json"));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.barprogress)).getProgress());
        // Progress and tip text reflect 2 of 2 files done.
        assertEquals("正在更新资源...(2/2)", ((TextView) activity.findViewById(R.id.loadTips)).getText().toString());

        Intent intent = Start.gameIntent(activity);
        String base = GameServer.baseUrl(server);
        // hosts is the cdn value returned by the web service. serverUrl is built by GameServer
        // from the spid "tap" that LoginActivity posted.
        assertEquals(base + GameServer.CDN, intent.getStringExtra("hosts"));
        assertEquals("http://localhost/game/index.html", intent.getStringExtra("gameUrl"));
        assertEquals(Start.preload(), intent.getStringExtra("preloadPath"));
        assertEquals("tap", intent.getStringExtra("spid"));
        assertEquals(base + "/server/tap", intent.getStringExtra("serverUrl"));
    }

    @Test
    public void updateReplacesOnlyChangedFilesAndRefusesPathsOutsideFolder() throws Exception {
        // The local list has a and b at version 1. The remote list keeps a, raises b to 2, adds c,
        // which the CDN lacks, and adds a path that climbs out of the game folder.
        data().edit().putString("version", "1").commit();
        write(new File(Start.gameDir(), "package.json"), "{\"a.txt\":\"1\",\"b.txt\":\"1\"}");
        write(new File(Start.gameDir(), "a.txt"), "old a");
        write(new File(Start.gameDir(), "b.txt"), "old b");
        File outside = new File(Start.gameDir(), "../outside.txt");
        write(outside, "mine");
        write(new File(cdn.getRoot(), "package.json"), "{\"../outside.txt\":\"1\",\"a.txt\":\"1\",\"b.txt\":\"2\",\"c.txt\":\"1\"}");
        write(new File(cdn.getRoot(), "a.txt"), "new a");
        write(new File(cdn.getRoot(), "b.txt"), "new b");
        LoginActivity activity = Start.launch(GameServer.baseUrl(server) + GameServer.SERVICE, false);

        // a keeps its old content because its version is unchanged, even though the CDN copy
        // differs. Only b is fetched again, and the file above the game folder is left alone.
        assertEquals("old a", read("a.txt"));
        assertEquals("new b", read("b.txt"));
        assertEquals("mine", Files.readString(outside.toPath()));
        assertTrue(Start.gameIntent(activity) != null);
        // c.txt is missing on the CDN: the old version list stays, so the next start asks again
        assertEquals("{\"a.txt\":\"1\",\"b.txt\":\"1\"}", read("package.json"));
    }

    @Test
    public void unreachableCdnStillEntersGame() throws Exception {
        // This context answers like the web service but names CLOSED as the cdn, so every download
        // fails. The game must still start.
        server.createContext("/closed-cdn", exchange -> {
            byte[] json = ("{\"data\":{\"cdn\":\"" + CLOSED + "\",\"server_url\":\"\"}}").getBytes();
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
            exchange.close();
        });
        assertTrue(Start.gameIntent(Start.launch(GameServer.baseUrl(server) + "/closed-cdn", false)) != null);
    }
}
