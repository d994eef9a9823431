/*
 * Keeps a private on-device copy of game resources in step with a remote server, then starts
 * MainActivity. At launch, onCreate clears the cache if a stored version string differs, then
 * posts to a config endpoint to learn the resource base URL and server URL. Next the local
 * manifest (a downloaded copy, or the bundled asset) is compared with the remote manifest, and
 * each changed file is fetched one at a time. Network work runs on a cached thread pool and UI
 * changes go through runOnUiThread. The steps share curVer, newVer, loadList, loadFinish and
 * loadTotal, and the chain runs checkUpdate → updateNext ↔ loadFile → saveVer/enterGame.
 */
package com.calmevex.king;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * Sent as the POST body of the config request and passed to MainActivity.
     */
    public String spid = "tap";
    /**
     * Compared with the value saved in the "data" preferences; changing it makes the next launch
     * wipe the whole cache, so every file is downloaded again against the bundled manifest.
     */
    public String version = "1";
    /**
     * Config endpoint whose JSON "data" object supplies the values that replace sourceUrl and set
     * php_serverUrl.
     */
    public String php_cdnUrl = "http://203.0.113.10/tools/api/server-service/get-server-game";
    private String sourceUrl;
    private String gameUrl;
    public String php_serverUrl;
    /**
     * Holds a relative name until onCreate prefixes it with the app files directory; the cache
     * directory is this path plus the folder derived from gameUrl.
     */
    private String preloadPath;
    private String verFile;

    /**
     * Parsed local manifest, mapping each resource path to a value; null if neither the cached nor
     * the bundled copy could be read or parsed.
     */
    private JSONObject curVer;
    private JSONObject newVer;
    private ArrayList<String> loadList;
    private ExecutorService cachedThreadPool;
    /**
     * Counts queued downloads that completed with HTTP 200 and a full read; loadTotal counts files
     * queued by checkUpdate. Both drive the progress bar and decide whether the new manifest is
     * saved.
     */
    private int loadFinish;
    private int loadTotal;

    private View loginView;
    private View loadView;
    private EditText editText;

    private TextView loadTips;
    private ProgressBar progressBar;
    /**
     * Storage permission requested at runtime on API 23 and later.
     */
    private static String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public LoginActivity() {
        super();
        sourceUrl = "http://203.0.113.10/clientFormal/";
        // Used only to derive the cache subfolder through getFileDirByUrl and passed on to
        // MainActivity.
        gameUrl = "http://localhost/game/index.html";
        preloadPath = "xiaohuoshanxiuzhen/";
        verFile = "package.json";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The portrait request is made before super.onCreate, so a landscape start is switched
        // before the layout is set.
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        //预加载目录放在应用私有目录下，其他应用无法改写
        preloadPath = getFilesDir() + File.separator + preloadPath;

        // preloadPath must be made absolute before checkVer runs, because checkVer deletes that
        // directory.
        setContentView(R.layout.activity_login);

        loginView = findViewById(R.id.loginView);
        loadView = findViewById(R.id.loadView);

        editText = findViewById(R.id.editText);


        loadTips = findViewById(R.id.loadTips);
        progressBar = findViewById(R.id.barprogress);


        progressBar.setMax(100);
        loginView.setVisibility(View.INVISIBLE);
        loadView.setVisibility(View.VISIBLE);

        cachedThreadPool = Executors.newCachedThreadPool();


        // The permission request does not block: checkVer and requestPhp run right away, whatever
        // the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (LoginActivity.this.checkSelfPermission(permissions [0]) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(permissions, 111);
            }
        }

        checkVer();
        requestPhp();
    }

    //检查版本，判断是否清除缓存
    private void checkVer(){
        // On first launch the stored value is "", which never equals version, so the cache is
        // cleared and the version saved; deleteDirectory simply returns false when there is no
        // directory yet.
        SharedPreferences sharedPreferences=getSharedPreferences("data", Context.MODE_PRIVATE);
        String savedVersion=  sharedPreferences.getString("version","");

        if(!savedVersion.equals(version)){
            System.out.println("清除缓存1");
            SharedPreferences.Editor editor=getSharedPreferences("data", Context.MODE_PRIVATE).edit();
            editor.putString("version", version);
            editor.apply();

            deleteDirectory(preloadPath);
        }
    }


        /**
         * 删除目录（文件夹）以及目录下的文件
         *
         * @param sPath 被删除目录的文件路径
         * @return 目录删除成功返回true，否则返回false
         */
        public boolean deleteDirectory(String sPath) {
            //如果sPath不以文件分隔符结尾，自动添加文件分隔符
            if (!sPath.endsWith(File.separator)) {
                // The trailing separator makes each child path built from this directory resolve
                // inside it.
                sPath = sPath + File.separator;
            }
            File dirFile = new File(sPath);
            //如果dir对应的文件不存在，或者不是一个目录，则退出
            if (!dirFile.exists() || !dirFile.isDirectory()) {
                return false;
            }
            boolean flag = true;
            //删除文件夹下的所有文件(包括子目录)
            File[] files = dirFile.listFiles();
            // listFiles returns null on an I/O error, which is reported as failure instead of a
            // crash.
            if (files == null) return false;
            for (int i = 0; i < files.length; i++) {
                //删除子文件
                if (files[i].isFile()) {
                    // Calls the deleteFile override below, which takes a full path, not a name
                    // under the files directory as Context.deleteFile does.
                    flag = deleteFile(files[i].getAbsolutePath());
                    if (!flag) break;
                } //删除子目录
                else {
                    flag = deleteDirectory(files[i].getAbsolutePath());
                    if (!flag) break;
                }
            }
            // After the first child that fails, the remaining children and this directory are left
            // in place and false is returned.
            if (!flag) return false;
            //删除当前目录
            if (dirFile.delete()) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * 删除单个文件
         *
         * @param sPath 被删除文件的文件名
         * @return 单个文件删除成功返回true，否则返回false
         */
        @Override
        public boolean deleteFile(String sPath) {
            File file = new File(sPath);
            // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
            if (file.isFile() && file.exists()) {
                // Returns false for a missing path or a directory, so deleteDirectory handles
                // subfolders through its own recursion.
                return file.delete();
            }
            return false;
        }



    //向php请求接口信息
    private void requestPhp(){
        // On HTTP 200 the response is parsed, sourceUrl and php_serverUrl are replaced, and the
        // manifest steps are posted to the UI thread. On any other status, or on any exception,
        // only a toast is shown and the chain stops, so enterGame is never reached.
        Runnable networkTask = new Runnable() {
            @Override
            public void run() {


                try {
                    URL url = new URL(php_cdnUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    urlConnection.connect();
                    // Form-encoded body, for example "spid=tap" with the default field value.
                    String data = "spid=" + spid;
                    OutputStream outputStream = urlConnection.getOutputStream();
                    outputStream.write(data.getBytes());
                    outputStream.flush();
                    outputStream.close();

                    StringBuffer sb = new StringBuffer();
                    if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                        String str;
                        InputStream inputStream = urlConnection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        while ((str = reader.readLine()) != null){
                            sb.append(str);
                        }
                        reader.close();
                        String res = sb.toString();
                        JSONObject jsonObject = new JSONObject(res);
                        // getJSONObject and getString throw JSONException when "data", "cdn" or
                        // "server_url" is missing; that lands in the catch below and shows the
                        // same toast.
                        JSONObject paramsObj = jsonObject.getJSONObject("data");

                        sourceUrl = paramsObj.getString("cdn");
                        php_serverUrl = paramsObj.getString("server_url");

                        System.out.println("php返回成功"+ sourceUrl + "  " + php_serverUrl );

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //加载本地版本信息
                                readVersion();
                                //加载服务器版本信息
                                loadVersion();
                            }
                        });

                    }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, "网络不稳定", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    urlConnection.disconnect();

                }catch (Exception e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, "网络不稳定", Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
        };
        cachedThreadPool.execute(networkTask);
    }

    private void readVersion() {
        //从本地读取
        BufferedReader reader = null;
        try {
            // First tries the manifest saved by an earlier successful update, for example
            // filesDir/xiaohuoshanxiuzhen/http/localhost/game/package.json.
            FileReader fileReader = new FileReader(preloadPath + getFileDirByUrl(gameUrl) + verFile);
            reader = new BufferedReader(fileReader);
            curVer = parseJson(reader);
            reader.close();
        } catch (IOException e) {
            // A failed open, such as a missing file on first run, clears reader so the bundled
            // asset is used instead. A file that opens but holds bad JSON leaves curVer null with
            // no fallback.
            reader = null;
        }

        if (reader == null) {
            //从内部读取
            try {
                // The manifest shipped inside the APK under assets/game/ serves as the baseline
                // before any download.
                InputStream inputStream = getResources().getAssets().open("game/" + verFile);
                reader = new BufferedReader(new InputStreamReader(inputStream));
                curVer = parseJson(reader);
                inputStream.close();
            } catch (IOException e) {
            }
        }
    }

    //下载版本文件，对比本地版本与远程服务器的版本，查找需要更新的文件信息
    private void loadVersion() {
        Runnable networkTask = new Runnable() {
            @Override
            public void run() {
                // 在这里进行 http request.网络请求相关操作

                try {
                    // A random query value makes every request URL different, so an intermediate
                    // cache cannot return an old manifest.
                    URL url = new URL(sourceUrl + verFile + "?v=" + Math.random());
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // On a non-200 response newVer keeps its previous value, null on first launch;
                    // checkUpdate still runs, so the game starts with the cached or bundled files.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = urlConnection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        newVer = parseJson(reader);
                        inputStream.close();
                        reader.close();
                    }
                    checkUpdate();
                } catch (IOException e) {
                    e.printStackTrace();
                    checkUpdate();
                }

            }
        };

        cachedThreadPool.execute(networkTask);

    }

    //遍历新旧版本的文件信息，比对出需要更新的文件
    private void checkUpdate() {
        try {
            // The list is rebuilt on every call; if newVer is null it stays empty, and updateNext
            // goes straight to enterGame without saving a manifest.
            loadList = new ArrayList<>();
            // json解析，把版本号有变化的文件保存到数组中
            if (newVer != null) {
                Iterator<String> iterator = newVer.keys();
                loadTotal = 0;
                loadFinish = 0;
                while(iterator.hasNext()){
                    String key = iterator.next();
                    String newVerValue = newVer.getString(key);
                    // A key missing from curVer is compared against "", so any new file with a
                    // non-empty value is queued, as is every file when curVer is null.
                    String curVerValue = "";
                    if (curVer != null && curVer.has(key)) {
                        curVerValue = curVer.getString(key);
                    }
                    // Any difference in the value string queues the file, whether newer or older;
                    // for example "a.js":"3" remote against "2" local adds "a.js".
                    if(!newVerValue.equals(curVerValue)){
                        loadList.add(key);
                        loadTotal++;
                        System.out.println(">>>>>>>>>>update：" + key);
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(loadList != null && !loadList.isEmpty()){
            initProgress();
            // showProgress(0, 1) sets the bar to loadFinish*100/loadTotal, which is 0 here.
            showProgress(0, 1);
        }
        updateNext();
    }


    private void saveVer() {
        // update=false means this download neither counts toward loadFinish nor calls updateNext,
        // so it runs alone while enterGame proceeds.
        loadFile(verFile, false);
    }

    //更新下一个
    private void updateNext() {
        // Runs on a pool thread, either from checkUpdate or from the finally block of the previous
        // loadFile, so downloads happen strictly one after another.
        if(loadList.isEmpty()){
            System.out.println(">>>>>>>>> 更新完毕");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //有文件没有更新成功时不保存新版本信息，下次启动重新下载
                    if (newVer != null && loadFinish == loadTotal) saveVer();
                    enterGame();
                }
            });
        }else {
            // Removing the head before the download starts ensures each queued path is tried once,
            // even when the download fails.
            loadFile(loadList.remove(0), true);
        }
    }

    private void initProgress(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadTips.setText("正在加载中");
            }
        });
    }

    private void showProgress(final int cur, final int total) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the update when nothing is queued or the chunk size is zero;
                // getContentLength returns -1 when unknown, which passes this check and adds no
                // partial share below.
                if(loadTotal == 0 || total == 0){
                    return;
                }
                // Finished files count whole shares, plus the current file's fraction of one
                // share. For example, loadTotal=4, loadFinish=1, cur=512, total=1024 gives 25 +
                // 25*512/1024 = 37.
                int per = (loadFinish * 100 / loadTotal) + (total > 0 ? (100 / loadTotal) * cur / total : 0);
                progressBar.setProgress(per);
                loadTips.setText("正在更新资源..." + "(" + loadFinish + "/" + loadTotal + ")");

            }
        });
    }

    private void loadFile(final String path, final boolean update) {
        Runnable networkTask = new Runnable() {
            @Override
            public void run() {

                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                HttpURLConnection urlConnection = null;
                try{
                    // The cache subfolder comes from gameUrl, and path comes from a manifest key,
                    // so it can contain subdirectories.
                    File baseDir = new File(preloadPath + getFileDirByUrl(gameUrl));
                    File file = new File(preloadPath + getFileDirByUrl(gameUrl) + path);
                    // Canonical paths are compared, so a key such as "../x" that resolves outside
                    // the cache subfolder is refused before any request.
                    if (!isInsideDir(baseDir, file)) {
                        throw new IOException("Invalid file path: " + path);
                    }
                    if(!file.getParentFile().exists()){
                        file.getParentFile().mkdirs();
                    }
                    URL url = new URL(sourceUrl + path);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        inputStream =  urlConnection.getInputStream();
                        // The old file is deleted first, so opening in append mode below writes a
                        // fresh copy, not an addition to the old one.
                        if (file.exists()) {
                            file.delete();
                        }

                        fileOutputStream = new FileOutputStream(file, true);
                        byte[] buffer = new byte[4096];
                        int count;
                        int loadCount = 0;
                        final int contentLength = urlConnection.getContentLength();
                        while((count = inputStream.read(buffer)) != -1){
                            fileOutputStream.write(buffer, 0, count);
                            loadCount += count;
                            showProgress(loadCount, contentLength);
                        }
                        // Reached only after a 200 response and a read to end of stream; a non-200
                        // response or an exception leaves loadFinish short of loadTotal, and the
                        // manifest is then not saved.
                        if (update) loadFinish++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    try {
                        if(fileOutputStream != null){
                            fileOutputStream.close();
                        }
                        if(inputStream != null){
                            inputStream.close();
                        }
                        if(urlConnection != null){
                            urlConnection.disconnect();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Called in finally so the queue advances even after a failure; without it a
                    // single error would stall updates and the game would never start.
                    if (update) {
                        updateNext();
                    }
                }

            }
        };

        cachedThreadPool.execute(networkTask);

    }

    /**
     * Joins the lines without separators, which does not change JSON meaning. Read and parse
     * errors are caught, so callers get whatever text was read or null and must check for null.
     */
    private JSONObject parseJson(BufferedReader reader) {
        StringBuilder sb = new StringBuilder();
        String str;
        try{
            while ((str = reader.readLine()) != null){
                sb.append(str);
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        JSONObject json = null;
        try {
           json = new JSONObject(sb.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private void enterGame(){

        // Launching the game leaves this activity in the back stack with the loading view shown.
        loginView.setVisibility(View.INVISIBLE);
        loadView.setVisibility(View.VISIBLE);

        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        // MainActivity receives the resource base, which is the server value once requestPhp
        // succeeded, along with the cache location it needs to find the downloaded files.
        intent.putExtra("hosts", sourceUrl);
        intent.putExtra("gameUrl", gameUrl);
        intent.putExtra("preloadPath", preloadPath);
        intent.putExtra("spid", spid);
        intent.putExtra("serverUrl", php_serverUrl);

        System.out.println(">>>>>>>>> enterGame");
        LoginActivity.this.startActivity(intent);
    }


    /**
     * Appending the separator stops a sibling such as ".../game2" from matching the base
     * ".../game".
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    static String getFileDirByUrl(String url) {
        String host = url.substring(0, url.lastIndexOf('/') + 1);
        String dir = host.replaceFirst("://", "/");
        return dir.replace(":", "#0A");
    }

}
