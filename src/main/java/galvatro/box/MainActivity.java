/*
 * Hosts the app's WebView and the native services it relies on: the notification channel, push
 * token registration, downloads, back navigation, state saving and the file chooser that web pages
 * open. onCreate reads the start URL left by LauncherActivity, then ShowWebView inflates the
 * layout and configures the view through AppSettings. A file chooser request travels from
 * MyWebChromeClient to the permissions dispatcher and then to onShowFileChooser or
 * showDeniedForCameraFileChooser. Both end in one chooser activity, and onActivityResult returns
 * its result to the page through mFilePathCallback.
 */
package galvatro.box;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;

public class MainActivity extends AppCompatActivity implements DownloadListener {

    private WebView webView;
    private static final int FILECHOOSER_RESULTCODE = 1;

    /**
     * The channel id and its visible name come from the same string resource; below API 26 nothing
     * is created.
     */
    private void createNotificationChannel() {

        // normal notifications
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_default_IdAndName);
            String description = getString(R.string.channel_default_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(getString(R.string.channel_default_IdAndName), name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateWithCustomUrlInternal(savedInstanceState, getIntent().getStringExtra(LauncherActivity.INITURL));
    }
    private void onCreateWithCustomUrlInternal(Bundle savedInstanceState, String url) {

        createNotificationChannel();

        // A token is fetched only when Utils reports none stored, and the result goes to
        // Utils.HandlerNewToken with the application context.
        if(!Utils.CheckToken(getApplicationContext())) {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this, token -> Utils.HandlerNewToken(getApplicationContext(), token));
        }

        ShowWebView(savedInstanceState != null, url);
    }

    void ShowWebView(boolean hasSavedState, String url){

        setContentView(R.layout.activity_main);

        // View the webview
        webView = findViewById(R.id.webView1);

        // Create own webview client in orden to adapt some URL
        MyAppWebViewClient webClient = new MyAppWebViewClient(findViewById(R.id.progressBar));

        AppSettings.ConfigWebViewSettings(webView, webClient, this, new MyWebChromeClient(this));

        // A load happens only when there is an explicit URL or no saved state. After a recreation
        // with no URL, nothing is loaded here and onRestoreInstanceState brings back the history
        // instead. A fresh plain launch has a null URL and opens LoginUrl.
        if(url != null || !hasSavedState) webView.loadUrl(url != null ? url : AppSettings.GetLoginUrl(this), Utils.GetMapHeaders(this));

        Utils.IsAppLive = true;
    }

    /**
     * An inner class, so that it can store the pending callback in the activity's
     * mFilePathCallback.
     */
    public class MyWebChromeClient extends WebChromeClient {

        MainActivity _activity;

        MyWebChromeClient(MainActivity activity) { _activity = activity; }

        @Override
        public boolean onShowFileChooser( WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Only one chooser can be pending. An older callback is answered with null first, so
            // that page's request is finished before the new one replaces it.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            MainActivityPermissionsDispatcher.onShowFileChooserWithPermissionCheck(_activity);

            // Returning true tells the WebView that the app will call filePathCallback itself.
            return true;
        }
    }

    /**
     * The file: URI of the photo the camera was asked to write; it becomes the result when the
     * chooser returns no data.
     */
    private String mCameraPhotoPath;
    private ValueCallback<Uri[]> mFilePathCallback;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == FILECHOOSER_RESULTCODE && mFilePathCallback != null) {
            Uri[] results = null;
            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                String dataString = null;
                // A camera app that writes to EXTRA_OUTPUT may return no Intent or no data, so the
                // stored photo path is used instead.
                if (data == null || data.getData() == null) {
                    // If there is not data, then we may have taken a photo
                    dataString = mCameraPhotoPath;
                } else {
                    dataString = data.getDataString();
                }
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
            // A cancelled or failed choice sends null. The field is then cleared so the next
            // chooser starts fresh.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and leaves the activity only when there is no
        // history.
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(webView != null) {
            // clearCache(false) clears only the in-memory cache and keeps disk files, before the
            // WebView history is written into the bundle.
            webView.clearCache(false);
            webView.saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if(webView != null)
            webView.restoreState(savedInstanceState);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

        // The file name is guessed from the URL, the Content-Disposition and the MIME type, and it
        // then serves as the notification title.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);

        String cookies = CookieManager.getInstance().getCookie(url);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!

        request.setTitle(fileName);

        // Pass the session cookies along with the download
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (dm != null) {
            // The download runs in the system DownloadManager outside the WebView, so it sees only
            // the headers attached here.
            request.addRequestHeader("Cookie", cookies);
            dm.enqueue(request);
        }

        ProgressBar progressBar = findViewById(R.id.progressBar);
        // Hides the progress bar that MyAppWebViewClient shows when a same-domain navigation
        // starts.
        if(progressBar != null) progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to the dispatcher
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Reached only once storage permission is granted. The camera intent gets an output file only
     * when a photo file was created and a camera app resolves the intent.
     */
    public void onShowFileChooser() {

        Intent takePictureIntent = null;
        File photoFile = createImageFileOrNull();
        if (photoFile != null) {
            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                // Stored before the chooser starts, so onActivityResult can report this file when
                // the camera returns no data.
                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            }
        }

        onShowFileChooserCommon(takePictureIntent);
    }

    /**
     * Called when storage permission is denied: only the content picker is offered, with no camera
     * option.
     */
    public void showDeniedForCameraFileChooser() {

        onShowFileChooserCommon(null);
    }

    void onShowFileChooserCommon(Intent takePictureIntent){

        Intent intentPick = new Intent(Intent.ACTION_GET_CONTENT);
        intentPick.addCategory(Intent.CATEGORY_OPENABLE);
        intentPick.setType("*/*");

        // Set up the intents for the file chooser
        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        // EXTRA_INTENT is the main picker for any openable file type. EXTRA_INITIAL_INTENTS adds
        // the camera entry, or nothing when the array is empty.
        chooserIntent.putExtra(Intent.EXTRA_INTENT, intentPick);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Selecciona una acción");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
    }

    public File createImageFileOrNull() {

        try {

            // Photos go to a subfolder of the public Pictures folder, named after the app name
            // with every non-alphanumeric character removed; for example, "Mi App!" becomes
            // "MiApp".
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES), getString(R.string.app_name).replaceAll("[^a-zA-Z0-9]", ""));

            if ( !mediaStorageDir.exists() ) {
                if ( !mediaStorageDir.mkdirs() ){
                    Utils.SendErrorToServer("No se puede crear direcctorio en el dispositivo", getBaseContext());
                    return null;
                }
            }

            // createTempFile adds generated characters to the prefix, so two calls in the same
            // millisecond still get distinct files.
            return File.createTempFile("IMG_" + System.currentTimeMillis(), ".jpg", mediaStorageDir);

        } catch ( IOException e ) {

            Utils.SendErrorToServer(e, getBaseContext());
            // Null makes onShowFileChooser offer no camera option.
            return null;
        }
    }
}
