/*
 * Shared helpers for the launcher tests, plus a runnable test that walks through the whole start.
 * preload and gameDir locate folders in the app's files folder. launch drives LoginActivity's
 * lifecycle and waits for an outcome, and gameIntent reads the intent it started. start() launches
 * against GameServer and prints each progress tip, the intent extras, the preloaded files and the
 * first 200 bytes of the page served from disk.
 */
package com.calmevex.king;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

/**
 * The app's start: Robolectric, its host here, creates the launcher activity against
 * the game-server stand-in in stubs/ (-Dcdn=DIR serves another CDN folder,
 * -Dphp=URL asks another web service). Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The preload folder, in the app's private files folder. */
    static String preload() {
        // MainActivityTest expects the preloadPath extra to equal this path exactly.
        return RuntimeEnvironment.getApplication().getFilesDir() + "/xiaohuoshanxiuzhen/";
    }

    static String gameDir() {
        return preload() + "http/localhost/game/";
    }

    /**
     * Creates LoginActivity asking the web service at php and idles the main looper until it
     * starts MainActivity (and its pool, where saveVer() may be saving package.json, is done)
     * or shows a toast.
     */
    static LoginActivity launch(String php, boolean print) throws Exception {
        // get() returns the instance before any lifecycle call, so php_cdnUrl can be set before
        // onCreate reads it.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class);
        LoginActivity activity = controller.get();
        activity.php_cdnUrl = php;
        // ShadowToast counts build up across launches in one test, so only toasts shown after this
        // mark end the wait.
        int toasts = ShadowToast.shownToastCount();
        controller.create();
        if (print) {
            TextView tips = activity.findViewById(R.id.loadTips);
            ProgressBar bar = activity.findViewById(R.id.barprogress);
            // Added after create but before start, so it sees every tip change during the download
            // and prints it with the current progress.
            tips.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

                public void onTextChanged(CharSequence text, int start, int before, int count) {}

                public void afterTextChanged(Editable text) {
                    System.out.println(text + " " + bar.getProgress() + "%");
                }
            });
        }
        controller.start().postCreate(null).resume().visible();
        // Polls for up to 60 seconds, sleeping 10 ms between rounds. Idling the main looper runs
        // the callbacks that background work has posted.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (gameIntent(activity) != null) {
                // saveVer(), when every file arrived, is still downloading package.json on the activity's pool
                Field pool = LoginActivity.class.getDeclaredField("cachedThreadPool");
                pool.setAccessible(true);
                ExecutorService executor = (ExecutorService) pool.get(activity);
                executor.shutdown();
                executor.awaitTermination(30, TimeUnit.SECONDS);
                shadowOf(Looper.getMainLooper()).idle();
                break;
            }
            if (ShadowToast.shownToastCount() > toasts) {
                if (print) {
                    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                }
                // A new toast ends the wait with no game intent. If neither happens, the activity
                // is returned after the timeout.
                break;
            }
        }
        return activity;
    }

    /** The intent that started MainActivity, or null (the permission request comes first). */
    static Intent gameIntent(LoginActivity activity) {
        // peekNextStartedActivity leaves the intent in place, so the polling loop and the tests
        // can read it again and again. The component check ignores activities other than
        // MainActivity.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        return intent != null && new ComponentName(activity, MainActivity.class).equals(intent.getComponent()) ? intent : null;
    }

    @Test
    public void start() throws Exception {
        // The default CDN folder is resolved against the working directory.
        HttpServer server = GameServer.start(0, Paths.get(System.getProperty("cdn", "stubs/cdn")));
        String php = System.getProperty("php", GameServer.baseUrl(server) + GameServer.SERVICE);
        System.out.println("web service: " + php);
        Intent intent = gameIntent(launch(php, true));
        if (intent != null) {
            System.out.println("started " + intent.getComponent().getClassName());
            for (String key : intent.getExtras().keySet()) {
                System.out.println("  " + key + " = " + intent.getStringExtra(key));
            }
            // Files.walk holds open directory handles, which the try-with-resources block closes.
            try (Stream<Path> files = Files.walk(Paths.get(intent.getStringExtra("preloadPath")))) {
                files.filter(Files::isRegularFile).forEach(file -> System.out.println("preloaded " + file));
            }
            MainActivity game = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            WebView web = (WebView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("game page: " + shadowOf(web).getLastLoadedUrl());
            // Asking for gameUrl itself shows whether the page would come from disk. A null answer
            // means it would not.
            WebResourceResponse page = web.getWebViewClient().shouldInterceptRequest(web, intent.getStringExtra("gameUrl"));
            System.out.println(page == null ? "no preloaded page" : new String(page.getData().readNBytes(200), UTF_8));
        }
        // Runs whether or not the game started, but not when an exception escapes.
        server.stop(0);
    }
}
