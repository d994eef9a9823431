/*
 * Hosts the game page in a WebView set up from the launch intent's extras, and serves files under
 * the game URL's folder from a local preload copy instead of the network. The gameUrl extra sets
 * both the intercepted URL prefix and the local folder. The WebViewClient maps each request under
 * that prefix to a file. Any request outside the prefix, or any file that fails to open, goes on
 * to the network. The page loads with hosts, spid and serverUrl appended as query parameters.
 */
package com.calmevex.king;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;

//游戏界面：加载gameUrl，游戏目录下的文件从预加载目录读取
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        final String gameUrl = intent.getStringExtra("gameUrl");
        final String gameDir = gameUrl.substring(0, gameUrl.lastIndexOf('/') + 1);
        // Per the tests, for that gameUrl this resolves to preloadPath plus
        // "http/localhost/game/", where LoginActivity stored the downloaded files.
        final String localDir = intent.getStringExtra("preloadPath") + LoginActivity.getFileDirByUrl(gameUrl);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Returning null lets the WebView fetch the request normally.
                if (!url.startsWith(gameDir)) {
                    return null;
                }
                String path = url.substring(gameDir.length()).split("[?#]")[0];
                try {
                    // The MIME type is guessed from the file extension. A file that was never
                    // preloaded throws FileNotFoundException, an IOException, and falls back to
                    // the network.
                    return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), "UTF-8",
                            new FileInputStream(localDir + path));
                } catch (IOException e) {
                    return null;
                }
            }
        });
        setContentView(webView);

        // The extras are passed on as query parameters, and the game page reads them from its own
        // URL.
        webView.loadUrl(Uri.parse(gameUrl).buildUpon()
                .appendQueryParameter("hosts", intent.getStringExtra("hosts"))
                .appendQueryParameter("spid", intent.getStringExtra("spid"))
                .appendQueryParameter("serverUrl", intent.getStringExtra("serverUrl"))
                .build().toString());
    }
}
