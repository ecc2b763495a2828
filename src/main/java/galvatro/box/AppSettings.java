/*
 * Supplies app-wide values and the WebView setup that MainActivity applies before its first load.
 * Two identifiers are created once and then kept in shared preferences through Utils, two URLs are
 * read from string resources, and the WebView is configured here. The identifier getters read
 * first and write only when nothing is stored, so later calls return the same value until
 * preferences are cleared.
 */
package galvatro.box;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.UUID;

class AppSettings {

    static String GetAppGuid(Context context) {

        // A null read means no GUID has been stored yet; the random UUID written here is returned
        // by every later call.
        String guid = Utils.GetSharedPreferences(context, "Guid");
        if(guid == null){
            guid = UUID.randomUUID().toString();
            Utils.SetSharedPreferences(context, "Guid", guid);
        }
        return guid;
    }

    static String GetLoginUrl(Context context) {
        return context.getString(R.string.LoginUrl);
    }

    static String GetGeneralDomain(Context context) {
        return context.getString(R.string.GeneralDomain);
    }

    @SuppressLint("HardwareIds")
    static String GetAppId(Context context) {

        String _mySSAID = Utils.GetSharedPreferences(context, "HardwareId");
        if(_mySSAID == null) {
            // The system ANDROID_ID is preferred. When it is null, a random UUID with its dashes
            // removed (32 hex characters) is stored instead, so the returned value is never null.
            _mySSAID =  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(_mySSAID == null) _mySSAID = UUID.randomUUID().toString().replace("-", "");
            Utils.SetSharedPreferences(context, "HardwareId", _mySSAID);
        }
        return _mySSAID;
    }

    static void ConfigWebViewSettings(WebView webView, MyAppWebViewClient webViewClient, DownloadListener dl, MainActivity.MyWebChromeClient chromeClient) {

        WebSettings webSettings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(true);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // The two agent strings are appended to the platform's default user agent, with no
        // separator before the first one; HttpClient sends the same two strings joined by a space.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + webView.getContext().getString(R.string.SpecificAgent) + " " + webView.getContext().getString(R.string.GenericAgent));
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Route page loads, downloads and file choosers through the app's own handlers
        webView.setWebViewClient(webViewClient);
        webView.setDownloadListener(dl);
        webView.setWebChromeClient(chromeClient);
    }
}
