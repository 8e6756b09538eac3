/*
 * Hosts a Crosswalk web app as a full-screen TV home screen. onCreate shows a splash image and
 * loads the app from the asset manifest with the XWalkView hidden, then reveals the view when
 * message 7 arrives. Work from other threads and from page script is funnelled into messageHandler
 * as numbered messages: 0 exit, 1 clear cache, 2 update prompt, 3 progress, 4 install, 5 screen
 * mode, 6 and 8 toasts, 7 show page. ServiceManager and SplashLoader also receive that handler.
 * Fields such as isLoading, downloadPercent, updateUrl, updateName and the cached deviceId are
 * shared between the UI thread and DownloadThread. Screen mode and city info are kept in
 * SharedPreferences so the page can read them back later.
 */
package cn.melvevia.homecenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.a.a.b_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.internal.XWalkSettings;
import org.xwalk.core.internal.XWalkViewBridge;

public class MainActivity extends Activity {

    private XWalkView webView;
    /**
     * Static, so it is replaced on every onCreate and released in onDestroy.
     */
    private static ServiceManager serviceManager;  //服务管理器
    /**
     * Milliseconds of the last Back press that opened a new 2000 ms exit window; it starts at
     * zero, so the first press only shows the notice.
     */
    private long lastBackTime;          // 判断是否双击退出
    /**
     * True from onCreate until message 7 swaps the splash for the web view; it also gates the
     * loading dialog so the dialog appears only during that first load phase.
     */
    private boolean isLoading=false;    // 加载标志
    private ImageView splashView;       // 加载界面视图
    private static SplashLoader splashLoader; // 开机画面
    private SplashInfo splashInfo=null; // 开机画面信息
    private XWalkNavigationHistory navHistory;
    private ProgressDialog loadingDialog;   // 加载进度提示
    private String updateUrl;               // 软件更新地址
    private String updateName;              // 软件更新保存名
    private boolean updateCancelled=false;  // 软件更新取消标志
    private Dialog updateDialog;            // 软件更新提示
    private ProgressBar updateProgress;     // 软件更新下载进度条
    private String downloadDir;             // 软件下载目录
    /**
     * Written by DownloadThread and read on the main thread when message 3 is handled.
     */
    private int downloadPercent;           // 软件下载百分比(长度未知时为-1)
    /**
     * Filled on the first resolveDeviceId call so the IMEI and MAC lookups run once per activity.
     */
    private String deviceId=null;          // 设备ID
    /**
     * Set by showNetworkDialog so the loading dialog is never stacked over the offline notice.
     */
    private boolean networkErrorShown=false;  // 网络失败提示标志

    // Handler 交互
    @SuppressLint("HandlerLeak")
    private Handler messageHandler=new Handler() {
        // The handler is created on the main thread, so every case below runs there even when the
        // message was sent from DownloadThread or from a JsBridge call.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:{
                    finish();
                    break;
                }
                case 1:{
                    // Passing true also clears the cached files on disk, not only the in-memory
                    // cache.
                    webView.clearCache(true);
                    break;
                }
                case 2:{
                    Bundle bundle=msg.getData();
                    // The sender must put both keys in the bundle; they are stored in fields
                    // before the dialog opens because DownloadThread reads them when it starts.
                    updateUrl=bundle.getString("updateUrl");
                    updateName=bundle.getString("updateName");
                    showUpdateDialog();
                    break;
                }
                case 3:{
                    // A negative percent (unknown content length) switches the bar to
                    // indeterminate mode instead of showing a fixed value.
                    updateProgress.setIndeterminate(downloadPercent<0);
                    updateProgress.setProgress(downloadPercent);
                    break;
                }
                case 4:{
                    installApk();
                    break;
                }
                case 5: {
                    Bundle bundle=msg.getData();
                    String screenType=bundle.getString("screenType");
                    // The mode is saved before it is applied so onCreate can restore half screen
                    // on the next launch; any value other than "HalfScreen" selects full screen.
                    saveScreenStatus(screenType);
                    if (screenType.equals("HalfScreen")) {
                        Log.i("DingDongMiao", "start HalfScreen");
                        setHalfScreen();
                    }
                    else{
                        Log.i("DingDongMiao", "start FullScreen");
                        setFullScreen();
                    }
                    break;
                }
                case 6: {
                    showToast(getString(R.string.boot_screen_info));
                    break;
                }
                case 7:{
                    // Message 7 is posted 5000 ms after the first page load starts; the isLoading
                    // guard makes the swap happen only once even if several messages 7 arrive.
                    if (isLoading){
                        Log.i("DingDongMiao", "isHomePage");
                        splashView.setVisibility(View.GONE);
                        splashView.destroyDrawingCache();
                        webView.setVisibility(View.VISIBLE);
                        webView.requestFocus();
                        isLoading=false;
                    }
                    // The dialog is dismissed whether or not the swap happened, because
                    // onPageLoadStarted may have shown it for this load.
                    if (loadingDialog.isShowing()){
                        loadingDialog.dismiss();
                    }
                    break;
                }
                case 8:{
                    showToast(getString(R.string.update_failed));
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    // 函数:初始化
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("DingDongMiao", "onCreate");
        super.onCreate(savedInstanceState);
        b_2.c(this);
        com.a.a.a_2.a(true);
        b_2.a(true);
        // 设置启动全屏模式
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Both Crosswalk preferences are set before setContentView inflates the XWalkView;
        // onDestroy resets them.
        XWalkPreferences.setValue("javascript-can-open-window", true);
        XWalkPreferences.setValue("support-multiple-windows", 3);
        setContentView(R.layout.activity_main);
        // When offline, a dialog whose only button finishes the activity is shown, but onCreate
        // still continues; networkErrorShown then keeps the loading dialog from appearing over it.
        if(!isNetworkConnected()){
            showNetworkDialog();
        }
        // An empty saved value, meaning nothing was saved yet, keeps the full-width layout from
        // the XML.
        if(getScreenStatus().equals("HalfScreen")){
            setHalfScreen();
        }
        // The service is started before ServiceManager is built and is stopped with the same
        // intent in onDestroy.
        startDataService(MainActivity.this);
        // 初始化服务管理器
        serviceManager = new ServiceManager(this, messageHandler);
        // 初始化开机画面
        splashLoader = new SplashLoader(this, messageHandler);
        // getSplashInfo may return null, and then the bundled splash.jpg asset is shown instead.
        if (splashLoader != null) splashInfo = splashLoader.getSplashInfo();
        // 设置加载提示
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(this.getResources().getString(R.string.start_tip));
        loadingDialog.setCancelable(false);
        // Back on the loading dialog closes the activity; returning true for every key consumes
        // all other keys, so nothing else reaches the dialog while it is up.
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode==KeyEvent.KEYCODE_BACK){
                    Log.i("DingDongMiao", "Dialog KeyBack");
                    finish();
                }
                return true;
            }
        });
        // Set before the view starts loading so the first onPageLoadStarted sees it and shows the
        // loading dialog.
        isLoading = true;
        // 设置开机启动画面
        splashView = findViewById(R.id.activity_splash);
        if (splashInfo != null){
            splashView.setImageBitmap(splashInfo.bitmap);
        }
        else{
            splashView.setImageBitmap(loadAssetBitmap("splash.jpg"));
        }
        splashView.setVisibility(View.VISIBLE);
        // 初始化WebView
        webView = findViewById(R.id.activity_main);
        // The whole user-agent string is replaced by the tv id. For example, device id
        // "00e04c6812ab" becomes "A01A04C0100E04C6812AB".
        setUserAgent(webView, buildTvId());
        webView.setResourceClient(new WebResourceClient(webView));
        webView.setUIClient(new WebUiClient(webView));
        // Page script reaches JsBridge as NativeInterface; the bridge methods that change the UI
        // post to messageHandler instead of touching views directly.
        webView.addJavascriptInterface(new JsBridge(), "NativeInterface");
        // The app loads while the view is still GONE (set just below), so only the splash is
        // visible until message 7 arrives.
        webView.loadAppFromManifest("file:///android_asset/manifest.json", null);
        webView.requestFocus();
        navHistory = webView.getNavigationHistory();
        webView.setVisibility(View.GONE);
    }

    // 活动结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are passed to the XWalkView, which may have started activities of its own.
        if (webView != null) webView.onActivityResult(requestCode, resultCode, data);
    }

    // 新建意图
    @Override
    protected void onNewIntent(Intent intent) {
        if (webView != null) webView.onNewIntent(intent);
    }

    // 活动暂停
    @Override
    protected void onPause() {
        // Page timers and the view's visibility state are suspended while the activity is in the
        // background and are restored in onResume.
        super.onPause();
        b_2.a(this);
        if (webView != null) {
            webView.pauseTimers();
            webView.onHide();
        }
    }

    // 活动恢复
    @Override
    protected void onResume() {
        super.onResume();
        b_2.b(this);
        if (webView != null) {
            webView.resumeTimers();
            webView.onShow();
        }
    }

    // 活动销毁
    @Override
    protected void onDestroy() {
        // Teardown order: reset the Crosswalk preferences, destroy the view, release
        // ServiceManager, stop the data service, then System.exit(0) ends the process, including
        // any running DownloadThread.
        super.onDestroy();
        Log.i("DingDongMiao", "onDestroy");
        XWalkPreferences.setValue("javascript-can-open-window", false);
        XWalkPreferences.setValue("support-multiple-windows", false);
        if (webView != null) webView.onDestroy();
        if (serviceManager != null) serviceManager.release();
        stopDataService(MainActivity.this);
        b_2.d(this);
        System.exit(0);
    }

    // 键盘按下
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("DingDongMiao", "onKeyDown");
        // Back按键由WebUiClient处理
        if (keyCode==KeyEvent.KEYCODE_BACK){
            // Back is swallowed here so the default finish never runs;
            // WebUiClient.shouldOverrideKeyEvent decides what Back does.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 获取MAC地址
    private static String getMacAddress(String interfaceName) {
        // Interfaces are matched by exact display name, for example "eth0". The result is null
        // when no interface matches or when enumeration throws SocketException.
        String macSerial=null;
        try {
            Enumeration<NetworkInterface> interfaces=NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface=interfaces.nextElement();
                String name=networkInterface.getDisplayName();
                if (name!=null){
                    if(name.equals(interfaceName)){
                        macSerial = bytesToHex(networkInterface.getHardwareAddress());
                        if (macSerial!=null && macSerial.startsWith("0:")) macSerial="0"+macSerial;
                        break;
                    }
                }
            }
        }catch (SocketException ex) {
            ex.printStackTrace();
        }
        return macSerial;
    }

    // 转换16进制字符串
    private static String bytesToHex(byte[] bytes) {
        // Each byte is masked with 0xFF so negative bytes do not sign-extend: byte -1 gives "ff",
        // not "ffffffff". Single digits are zero-padded, so 0x0A gives "0a". No separators are
        // added, so a six-byte MAC becomes 12 hex characters.
        StringBuilder stringBuilder = new StringBuilder(bytes.length);
        String stmp;
        for (int i = 0; i < bytes.length; i++) {
            stmp = Integer.toHexString(bytes[i] & 0xFF);
            if (stmp.length() == 1){
                stringBuilder.append("0").append(stmp);
            }
            else{
                stringBuilder.append(stmp);
            }
        }
        return stringBuilder.toString();
    }

    // 检测是否有网络连接
    private boolean isNetworkConnected() {
        // Ethernet, Wi-Fi and mobile are checked; getNetworkInfo returns null for a type the
        // device lacks, which the null checks treat as not connected. Any one connected link
        // returns true.
        ConnectivityManager mgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ethernetInfo = mgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        NetworkInfo wifiInfo = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if ((ethernetInfo != null && ethernetInfo.isConnected()) ||
            (wifiInfo != null && wifiInfo.isConnected()) ||
            (mobileInfo != null && mobileInfo.isConnected())) {
            return true;
        }
        return false;
    }

    // 保存屏幕显示方式
    private void saveScreenStatus(String state){
        // commit writes synchronously to the same "config" file that getScreenStatus reads.
        SharedPreferences share = getSharedPreferences("config", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putString("ScreenStatus", state);
        edit.commit();
    }

    // 获取屏幕显示方式
    private String getScreenStatus (){
        SharedPreferences share = getSharedPreferences("config", Activity.MODE_PRIVATE);
        // Returns "" when nothing was saved yet, which every caller treats as full screen.
        return share.getString("ScreenStatus","");
    }

    // 设置屏幕显示方式为占半边
    private void setHalfScreen(){
        // Narrows the root layout to half the display width and pins it to the right. On a
        // 1920-pixel-wide display the layout becomes 960 px wide on the right half.
        Log.i("DingDongMiao", "setHalScreen()");
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        FrameLayout layout = findViewById(R.id.activity_layout);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)layout.getLayoutParams();
        params.width = metric.widthPixels / 2;
        params.gravity = Gravity.RIGHT;
        // The edited params must be set back on the view for the new width to take effect.
        layout.setLayoutParams(params);//必须设置修改好的LayoutParams
    }

    // 设置屏幕显示方式为全屏
    private void setFullScreen(){
        // Only the width is restored; the RIGHT gravity left from half mode has no visible effect
        // once the width matches the parent.
        Log.i("DingDongMiao", "setFullScreen()");
        FrameLayout layout = findViewById(R.id.activity_layout);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)layout.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        layout.setLayoutParams(params);
    }

    // 设置Asset图片
    private Bitmap loadAssetBitmap(String name) {
        // Returns null if the asset cannot be opened, and the splash view then shows no image.
        Bitmap image=null;
        AssetManager am=getResources().getAssets();
        try{
            InputStream is=am.open(name);
            image=BitmapFactory.decodeStream(is);
            is.close();
        }catch (IOException e){
            e.printStackTrace();
        }
        return image;
    }

    // 网络提示对话框
    private void showNetworkDialog(){
        Log.i("DingDongMiao", "showNetworkNoticeDialog()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the only way out is the button, which also finishes the activity.
        builder.setCancelable(false);
        builder.setMessage(R.string.network_info);
        builder.setPositiveButton(R.string.btn_yes,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        Dialog noticeDialog=builder.create();
        noticeDialog.show();
        // Set as soon as the dialog shows, before any page load starts, so the loading dialog
        // stays hidden.
        networkErrorShown=true;
    }

    // 软件更新提示对话框
    @SuppressLint("InflateParams")
    private void showUpdateDialog(){
        // Shows a progress dialog and starts the download at once; the user can only cancel, there
        // is no separate confirm step.
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.update_downloading);
        builder.setMessage(R.string.update_info);
        LayoutInflater inflater=LayoutInflater.from(this);
        View v=inflater.inflate(R.layout.softupdate_progress, null);
        // updateProgress is assigned before the download begins because message 3 reads it on
        // every chunk.
        updateProgress = v.findViewById(R.id.update_progress);
        builder.setView(v);
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The download loop checks this flag after each write and stops on its next pass.
                updateCancelled =true;
            }
        });
        updateDialog=builder.create();
        updateDialog.show();
        startDownload();
    }

    // 启动线程下载
    private void startDownload(){
        new DownloadThread().start();
    }

    // 执行安装
    private void installApk(){
        // downloadDir is set by DownloadThread, and message 4 is sent only after the stream
        // reaches its end; the exists check skips the install when the file is absent.
        File apkfile=new File(downloadDir,updateName);
        if (apkfile.exists()){
            Intent intent=new Intent(Intent.ACTION_VIEW);
            // ACTION_VIEW with the package-archive MIME type hands the file to the system package
            // installer.
            intent.setDataAndType(Uri.parse("file://"+apkfile.toString()),"application/vnd.android.package-archive");
            startActivity(intent);
        }
    }

    // 设置UserAgent
    private void setUserAgent(XWalkView webView, String userAgent) {
        try {
            // getBridge is not public on XWalkView, so it is reached by reflection; any failure is
            // printed and the view keeps its default user agent.
            Method getBridge = XWalkView.class.getDeclaredMethod("getBridge");
            getBridge.setAccessible(true);
            XWalkViewBridge xWalkViewBridge = (XWalkViewBridge) getBridge.invoke(webView);
            XWalkSettings xWalkSettings = xWalkViewBridge.getSettings();
            xWalkSettings.setUserAgentString(userAgent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Toast提示
    private void showToast(String info){
        Toast.makeText(MainActivity.this,info,Toast.LENGTH_SHORT).show();
    }

    // 处理返回按钮
    private void handleBackPress(){
        // Two Back presses within 2000 ms exit. Presses at 10000 and 11500 ms exit; presses at
        // 10000 and 12500 ms show the notice again and start a new window.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastBackTime < 2000) {
            new Thread(new Runnable(){
                @Override
                public void run(){
                    // Sending message 0 makes the handler call finish on the main thread.
                    messageHandler.sendEmptyMessage(0); 
                }
            }).start();
        } else {
            lastBackTime = currentTime;
            Toast.makeText(getApplicationContext(), R.string.exit_config_notice, Toast.LENGTH_LONG).show();
        }
    }

    // 获取Tv
    private String buildTvId (){
        // The device id is upper-cased with Locale.US so the result does not depend on the device
        // locale; the "other" fallback gives "A01A04C01OTHER".
        String tvId = "A01A04C01" + resolveDeviceId().toUpperCase(Locale.US);
        Log.i("DingDongMiao", "getTvId: " + tvId);
        return tvId;
    }

    // 获取设备ID
    private String resolveDeviceId (){
        // Lookup order: the cached value, then an IMEI that is 15 characters long and not all
        // zeros, then the eth0 MAC, then the wlan0 MAC, and finally "other". The result is cached,
        // so later calls return the same value.
        if(deviceId!=null){
            return deviceId;
        }
        else{
            TelephonyManager telephonyManager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            String imei =telephonyManager.getDeviceId();
            if (imei != null && imei.length() == 15 && !imei.equals("000000000000000")){
                deviceId = imei;
            }
            else{
                deviceId = getMacAddress("eth0");
                if (deviceId == null){
                    deviceId = getMacAddress("wlan0");
                    if (deviceId == null){
                        deviceId = "other";
                    }
                }
            }
        }
        return deviceId;
    }

    // 启动数据服务
    private void startDataService(Context context){
        Log.i("DingDongMiao", "startService");
        // The action is bound to this app's own package, so only its own service can match;
        // stopDataService builds the same intent to stop it.
        Intent dataIntent = new Intent();
        dataIntent.setAction("cn.melvevia.homecenter.service.DataService");
        dataIntent.setPackage(context.getPackageName());
        context.startService(dataIntent);
    }

    // 关闭数据服务
    private void stopDataService(Context context){
        Log.i("DingDongMiao", "stopService");
        Intent stopIntent = new Intent();
        stopIntent.setAction("cn.melvevia.homecenter.service.DataService");
        stopIntent.setPackage(context.getPackageName());
        context.stopService(stopIntent);
    }

    // [多线程]下载线程
    private class DownloadThread extends Thread{
        /**
         * Streams updateUrl into Download/updateName on external storage in 1024-byte chunks and
         * reports progress through messages 3, 4 and 8.
         */
        @Override
        public void run(){
            // When external storage is not mounted, nothing is downloaded and no message is sent;
            // the thread only closes the dialog.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                String sdpath=Environment.getExternalStorageDirectory()+"/";
                downloadDir=sdpath+"Download";
                InputStream is=null;
                FileOutputStream fos=null;
                try{
                    URL url=new URL(updateUrl);
                    HttpURLConnection conn=(HttpURLConnection)url.openConnection();
                    conn.connect();
                    // getContentLength returns -1 when the server gives no length, and that turns
                    // into the -1 percent below.
                    int length=conn.getContentLength();
                    is=conn.getInputStream();
                    File file=new File(downloadDir);
                    if (!file.exists()){
                        // mkdir creates only the last directory level, which is enough because the
                        // storage root already exists.
                        file.mkdir();
                    }
                    File apkFile=new File(downloadDir,updateName);
                    fos=new FileOutputStream(apkFile);
                    int count=0;
                    byte buf[]=new byte[1024];
                    do{
                        int numread=is.read(buf);
                        count+=numread;
                        // For example, 512000 of 1024000 bytes gives 50; with an unknown length
                        // the value is -1. Message 3 is posted for every chunk read.
                        downloadPercent=length>0 ? (int) (((float) count/length)*100) : -1;
                        messageHandler.sendEmptyMessage(3);
                        // read returns -1 at end of stream, so message 4 starts the install and
                        // the loop ends.
                        if (numread<=0){
                            messageHandler.sendEmptyMessage(4);
                            break;
                        }
                        fos.write(buf,0,numread);
                    }while (!updateCancelled);
                }catch (MalformedURLException e){
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // On an I/O failure the partial file is deleted and message 8 shows the
                    // failure toast; a malformed URL is only printed.
                    new File(downloadDir,updateName).delete();
                    messageHandler.sendEmptyMessage(8);
                }finally{
                    try{
                        if (fos!=null) fos.close();
                        if (is!=null) is.close();
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }
            // Reached after success, cancel, failure or unmounted storage, so the dialog is closed
            // every time the thread ends.
            updateDialog.dismiss();
        }
    }

    // 内部类Web资源处理
    class WebResourceClient extends XWalkResourceClient{
        /**
         * Mostly passes events to the base class with logging; onProgressChanged is left empty, so
         * the base handling for it does not run.
         */
        WebResourceClient(XWalkView view){
            super(view);
        }
        @Override
        public void onLoadStarted(XWalkView view, String url){
            super.onLoadStarted(view, url);
        }
        @Override
        public void onLoadFinished(XWalkView view, String url){
            super.onLoadFinished(view, url);
        }
        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url){
            Log.i("DingDongMiao", "shouldOverrideUrlLoading:" + url);
            return super.shouldOverrideUrlLoading(view, url);
        }
        @Override
        public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error){
            Log.i("DingDongMiao", "onReceivedSslError");
            super.onReceivedSslError(view, callback, error);
        }
        @Override
        public void onProgressChanged(XWalkView view, int progressInPercent){
        }
        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl){
            Log.i("DingDongMiao", "onReceivedLoadError:" + description);
            super.onReceivedLoadError(view, errorCode, description, failingUrl);
        }
        @Override
        public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url){
            return super.shouldInterceptLoadRequest(view, url);
        }
    }

    // 内部类WebUI(js通知, 全屏状态改变, 页面加载状态, 菜单键)
    class WebUiClient extends XWalkUIClient{
        /**
         * Shows the loading dialog, routes Back and Menu to page script, and passes everything
         * else to the base class.
         */
        WebUiClient(XWalkView view){
            super(view);
        }
        @Override
        public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url, String message, String defaultValue, XWalkJavascriptResult result){
            Log.i("DingDongMiao", "onJavscriptModalDialog");
            return super.onJavascriptModalDialog(view, type, url, message, defaultValue, result);
        }
        @Override
        public void onRequestFocus(XWalkView view){
            super.onRequestFocus(view);
        }
        @Override
        public void onFullscreenToggled(XWalkView view, boolean enterFullscreen){
            super.onFullscreenToggled(view, enterFullscreen);
        }
        @Override
        public void onPageLoadStarted(XWalkView view, String url){
            super.onPageLoadStarted(view, url);
            // The dialog shows only on the first load while the splash is up and no offline notice
            // is showing. Message 7 fires 5000 ms later whether or not the page has finished,
            // since onPageLoadStopped only logs.
            if(isLoading && !loadingDialog.isShowing() && (!networkErrorShown)){
                loadingDialog.show();
                messageHandler.sendEmptyMessageDelayed(7, 5000);
            }
        }
        @Override
        public void onPageLoadStopped(XWalkView view, String url, LoadStatus status){
            super.onPageLoadStopped(view, url, status);
            Log.i("DingDongMiao", "onPageLoadStopped");
        }
        @Override
        public boolean onCreateWindowRequested(XWalkView view, InitiateBy initiator, ValueCallback<XWalkView> callback) {
            Log.i("DingDongMiao", "onCreateWindowRequested");
            return super.onCreateWindowRequested(view, initiator, callback);
        }
        @Override
        public boolean shouldOverrideKeyEvent (XWalkView view, KeyEvent event){
            // Back and Menu always return true, on both key down and key up, so the page never
            // gets them as raw key events; only ACTION_DOWN triggers an action.
            boolean onKeyDownResult = true;
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    // While history can go back, the page's own handleBackkey() is called instead
                    // of native navigation; otherwise the double-press exit logic runs.
                    if (webView != null && webView.getNavigationHistory().canGoBack()){
                        String call = "javascript:handleBackkey()";
                        webView.load(call, null);
                    }else{
                        try{
                            handleBackPress();
                        }catch(Exception e){
                            // 忽略异常
                        }
                    }
                }
            }else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU){
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (webView != null){
                        // Menu is passed to the page's handleMenukey() function.
                        String call = "javascript:handleMenukey()";
                        webView.load(call, null);
                    }
                }
            }else{
                onKeyDownResult = super.shouldOverrideKeyEvent(view, event);
            }
            return onKeyDownResult;
        }
    }

    // 内部类前端交互JS(退出,清缓存,屏幕设置,数据保存)
    public class JsBridge {
        // 退出
        @JavascriptInterface
        public void exitApp(){
            // Exposed to page script as NativeInterface; exit, cache clearing and screen changes
            // post messages, while the getters answer directly.
            Log.i("DingDongMiao", "exitApp");
            Message msg = Message.obtain();
            msg.what = 0;
            messageHandler.sendMessage(msg);
        }
        // 清缓存
        @JavascriptInterface
        public void cleanCache(){
            Log.i("DingDongMiao", "cleanCache");
            Message msg = Message.obtain();
            msg.what = 1;
            messageHandler.sendMessage(msg);
        }
        // 设置屏幕
        @JavascriptInterface
        public void setScreen(String screen){
            Log.i("DingDongMiao", "setScreen");
            Message msg = Message.obtain();
            // Any string other than "HalfScreen" selects full screen when message 5 is handled.
            msg.what = 5;
            Bundle bundle = new Bundle();
            bundle.putString("screenType", screen);
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }
        // 获取屏幕
        @JavascriptInterface
        public String getScreen(){
            Log.i("DingDongMiao", "getScreen");
            // Returns the saved mode or "" when none has been saved.
            return getScreenStatus();
        }
        // 获取版本
        @JavascriptInterface
        public String getSoftVesion(){
            Log.i("DingDongMiao", "getSoftVesion");
            // Returns null if the package lookup throws NameNotFoundException.
            String softVersion = null;
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                softVersion = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return softVersion;
        }
        // 获取PlatformName
        @JavascriptInterface
        public String getPlatformName(){
            Log.i("DingDongMiao", "getPlatformName");
            // The value is fixed in code and does not depend on the device.
            return "downbei";
        }
        // 获取DeviceId
        @JavascriptInterface
        public String getDeviceId (){
            Log.i("DingDongMiao", "getDeviceId");
            return resolveDeviceId();
        }
        // 获取TvId
        @JavascriptInterface
        public String getTvId (){
            return buildTvId();
        }
        // 获取城市信息
        @JavascriptInterface
        public String getAddressInfo(){
            Log.i("DingDongMiao", "getAddressInfo");
            // Returns the saved city only when it was saved on the current day; the yyyy-MM-dd
            // strings are compared, so the cache expires at the next calendar day and the result
            // becomes null.
            String cityInfo = null;
            SharedPreferences preference = getSharedPreferences("address", Activity.MODE_PRIVATE);
            String orgCity = preference.getString("city", "");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String curDate = formatter.format(new Date());
            String orgDate = null;
            String orgCityId = null;
            if (!orgCity.equals("")){
                orgDate = preference.getString("date", "");
                if(curDate.equalsIgnoreCase(orgDate)){
                    orgCityId = preference.getString("cityId", "");
                    // For cityId "101" and city "X" this builds
                    // {"data":{"city_id":"101","city":"X"}}.
                    cityInfo = "{\"data\":{\"city_id\":\"" + orgCityId + "\",\"city\":\"" + orgCity + "\"}}";
                }
            }
            return cityInfo;
        }
        // 保存城市信息
        @JavascriptInterface
        public void setAddressInfo(String orgCityId, String orgCity){
            Log.i("DingDongMiao", "setAddressInfo");
            SharedPreferences preference = getSharedPreferences("address", Activity.MODE_PRIVATE);
            SharedPreferences.Editor edit = preference.edit();
            // Saves the city together with today's date, and that date is what lets getAddressInfo
            // accept the cached value for the rest of the day.
            edit.putString("cityId", orgCityId);
            edit.putString("city", orgCity);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String orgDate = formatter.format(new Date());
            edit.putString("date", orgDate);
            edit.commit();
        }
    }
}
