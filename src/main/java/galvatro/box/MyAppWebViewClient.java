/*
 * Decides where each link tapped in the WebView opens and turns load failures into a local error
 * page. Links on the configured domain, its subdomains or one further fixed domain load in the
 * same WebView with the Utils headers; every other link is handed to an external app.
 * onReceivedError and onReceivedSslError record errors in LastError and LastSslError, which stay
 * set until onPageFinished builds Error.html from them. _cargada tracks whether a page actually
 * started, so the progress bar is hidden once per load.
 */
package galvatro.box;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.net.URLEncoder;

public class MyAppWebViewClient extends WebViewClient {

    private String LastError = null;
    private String LastSslError = null;
    private boolean IsInPreviousError = false;
    private boolean _cargada = false;
    private final ProgressBar _progressBar;

    MyAppWebViewClient(ProgressBar progressBar) { _progressBar = progressBar; }

    /**
     * Both overloads funnel into the private Uri version, so old and new API levels follow the
     * same rules.
     */
    @SuppressWarnings("deprecation") // Keep support for deprecated method for API levels < 24
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return shouldOverrideUrlLoading(view, Uri.parse(url));
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl());
    }

    private boolean shouldOverrideUrlLoading(WebView view, Uri url) {

        // Not start again after error
        IsInPreviousError = view.getUrl().startsWith("file:///android_asset/Error.html");

        String stringUrl = url.toString();

        // Errors belong to one navigation, so each new one starts with both fields cleared.
        LastError = null;
        LastSslError = null;

        Context context = view.getContext();

        boolean sameDomain = false;

        String generalPage = AppSettings.GetGeneralDomain(context);
        Uri uriPage = Uri.parse(generalPage);
        String pageHost = uriPage.getHost();
        if (pageHost != null) {
            // With a GeneralDomain host of example.com, both example.com and shop.example.com stay
            // in the app. notexample.com does not, because the suffix check includes the leading
            // dot.
            if (url.getHost() != null && (url.getHost().equals(pageHost) || url.getHost().endsWith("." + pageHost) || url.getHost().endsWith(".gocardless.com")))
                sameDomain = true;
        }

        if (sameDomain) {

            // Cleared here and set again by onPageStarted, so the bar is hidden only after a page
            // has actually started.
            _cargada = false;
            Utils.LastUrlLoaded = stringUrl;

            // Force to close notifications after click in the app
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.cancel(stringUrl, 0);

            view.loadUrl(stringUrl, Utils.GetMapHeaders(context));
            if(_progressBar != null) _progressBar.setVisibility(View.VISIBLE);

            // Returning true after loading manually keeps the WebView from loading the URL a
            // second time on its own without the custom headers.
            return true;

        } else {

            try {
                // Other domains open in whatever app handles ACTION_VIEW. With no such app, the
                // error is reported and the tap does nothing, since true is returned either way.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(stringUrl)));
            } catch (ActivityNotFoundException e) {
                Utils.SendErrorToServer(e, context);
            }
            return true;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        _cargada = true;
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        super.onPageFinished(view, url);

        // Both rewrites apply only to network errors with no SSL error recorded, and they match
        // the raw description text; for example, net::ERR_NAME_NOT_RESOLVED becomes the
        // no-internet message.
        if(LastError != null && LastSslError == null && LastError.equals("net::ERR_SSL_PROTOCOL_ERROR")) // Adguard Case
            LastError = "Alguna aplicación que tienes instalada, tipo adguard o similar, está bloqueando la comunicación, por favor crea una regla en la app para que no supervise está aplicación.";

        if(LastError != null && LastSslError == null && (LastError.equals("net::ERR_NAME_NOT_RESOLVED") || LastError.equals("net::ERR_INTERNET_DISCONNECTED")))
            LastError = "No tienes internet!!!<br />Cuando vuelva dale al botón";

        if(LastError != null || LastSslError != null){

            // Any network message comes first, followed by the SSL label in a bold red paragraph;
            // a load that fails only with SSL_EXPIRED yields just that styled paragraph.
            String data = (LastError == null ? "" : LastError) + (LastSslError != null ? "<p style=\"color:crimson;font-weight:bold\">" + LastSslError  + "</p>" : "");

            try {
                // Both values go into the error page's query string, so they are URL-encoded. If
                // encoding fails, the raw strings are used.
                data = URLEncoder.encode(data, "UTF-8");
                url = URLEncoder.encode(url, "UTF-8");
            } catch (Exception e) {
                Utils.SendErrorToServer(e, view.getContext());
            }

            String errorPage = "file:///android_asset/Error.html?e=" + data + "&a=" + url;
            if(IsInPreviousError) { // failed again after the error page: show it again 3 s later, without blocking the app
                _cargada = false;
                view.postDelayed(() -> view.loadUrl(errorPage), 3000);
            } else
                view.loadUrl(errorPage);
        }

        // Cleared after use, so the next page starts without stale errors even when no
        // shouldOverrideUrlLoading call precedes it.
        LastError = null;
        LastSslError = null;

        // Show page when is finished
        if(_cargada) {

            // _cargada is true only if a page started since the last in-app navigation or delayed
            // error reload. This way the bar is hidden and the WebView made visible once per
            // finished load.
            _cargada = false;
            if(_progressBar != null) _progressBar.setVisibility(View.GONE);
            if(view.getVisibility() != View.VISIBLE) view.setVisibility(View.VISIBLE);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError (WebView view, WebResourceRequest req, WebResourceError rerr) {

        super.onReceivedError(view, req, rerr);
        // Failed subresources such as images are ignored; only a failed main document produces the
        // error page.
        if(req.isForMainFrame()) { // Only for main frame
            LastError = rerr.getDescription().toString();
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every SSL error is reported to the server before it is classified.
        Utils.SendErrorToServer(error.toString(), view.getContext());

        // The primary error is mapped to a fixed label for the error page, and an unlisted code
        // keeps its number, as in "Unknown (n)".
        switch (error.getPrimaryError()) {
            case SslError.SSL_IDMISMATCH:
                LastSslError = "SSL_IDMISMATCH";
                break;
            case SslError.SSL_INVALID:
                LastSslError = "SSL_INVALID";
                break;
            case SslError.SSL_DATE_INVALID:
                LastSslError = "SSL_DATE_INVALID";
                break;
            case SslError.SSL_EXPIRED:
                LastSslError = "SSL_EXPIRED";
                break;
            case SslError.SSL_NOTYETVALID:
                LastSslError = "SSL_NOTYETVALID";
                break;
            case SslError.SSL_UNTRUSTED:
                LastSslError = "SSL_UNTRUSTED";
                break;
            default:
                LastSslError = "Unknown (" + error.getPrimaryError() + ")";
        }

        // The base implementation cancels the request, so the certificate is never accepted;
        // LastSslError is left for onPageFinished to display.
        super.onReceivedSslError(view, handler, error);
    }
}
