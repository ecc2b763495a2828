/*
 * Drives the WebViewClient that MainActivity installed, calling its callbacks in the order a
 * WebView would. The tests cover navigation, load failures and SSL errors. Outcomes are read from
 * the WebView shadow's last loadUrl, from the activities the app starts, from view visibility and
 * from the local server's error log. Delayed work is released by advancing the paused main looper
 * with idleFor.
 */
package galvatro.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Jobs 4 to 6: MyAppWebViewClient driven as the WebView calls it. */
public class WebViewClientTest extends AppTest {

    private MainActivity main;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void openApp() throws Exception {
        main = launch(launcherIntent()).get();
        webView = main.findViewById(R.id.webView1);
        // Whatever client MainActivity set on webView1, taken from the shadow.
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * Minimal request in which only the URL and the main-frame flag vary, so the request-based
     * overloads of the callbacks are the ones exercised.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Replays a failed load in platform order: started, error, finished. The error code is always
     * ERROR_HOST_LOOKUP, so any difference in outcome comes from the description text.
     */
    private void failLoad(String url, boolean mainFrame, String description) {
        client.onPageStarted(webView, url, null);
        client.onReceivedError(webView, request(url, mainFrame), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return description; }
        });
        client.onPageFinished(webView, url);
    }

    @Test
    public void siteLinksStayInTheWebViewOthersGoOut() {
        String url = app.getString(R.string.GeneralDomain) + "/clases";
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A notification tagged with this URL is posted first, so the test can check that opening
        // the URL removes it.
        notifications.notify(url, 0, new Notification.Builder(app, "Avisos").build());
        View progressBar = main.findViewById(R.id.progressBar);
        // Hidden first so that VISIBLE afterwards proves the navigation showed the bar.
        progressBar.setVisibility(View.GONE);

        // A site URL is taken over (true) and loaded by the app itself with the headers, so every
        // navigation inside the site carries them.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(url, true)));
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertEquals(Utils.GetMapHeaders(app), shadowOf(webView).getLastAdditionalHttpHeaders());
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        // Opening the page cancels the notification tagged with it.
        assertEquals(0, shadowOf(notifications).size());

        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        assertEquals(View.GONE, progressBar.getVisibility());
        // Finishing a load hides the bar and leaves the WebView visible.
        assertEquals(View.VISIBLE, webView.getVisibility());

        // Other hosts are also taken over, but handed to an outside app as ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/a", true)));
        Intent outside = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/a", outside.getDataString());
        // The WebView keeps the page it had.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://notlocalhost/a", true)));
        // This host is sent out as well, like any host other than the site's.
        assertEquals("http://notlocalhost/a", shadowOf(main).getNextStartedActivity().getDataString());

        // From here on, startActivity throws ActivityNotFoundException when no activity resolves.
        shadowOf(app).checkActivities(true); // no app takes this scheme
        // Even then the client returns true without crashing, and the page stays as it was.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("nadie://a", true)));
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void failedMainFrameShowsTheErrorPageSubFrameDoesNot() throws Exception {
        // The two parameters must come back whole in the error page's "a" parameter, so the failed
        // URL is encoded inside it.
        String url = app.getString(R.string.GeneralDomain) + "/clases?d=1&h=2";
        failLoad(url, false, "net::ERR_INTERNET_DISCONNECTED");
        // A sub-frame failure changes nothing; the last load is still LoginUrl from launch.
        assertEquals(app.getString(R.string.LoginUrl), shadowOf(webView).getLastLoadedUrl());

        failLoad(url, true, "net::ERR_INTERNET_DISCONNECTED");
        Uri error = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        // Only a main-frame failure loads the error page from the app's assets, with the message
        // in "e" and the failed URL in "a".
        assertEquals("file:///android_asset/Error.html", error.buildUpon().clearQuery().toString());
        assertEquals("No tienes internet!!!<br />Cuando vuelva dale al botón", error.getQueryParameter("e"));
        assertEquals(url, error.getQueryParameter("a"));
        // The asset must be packaged, or the error page itself would fail to load.
        assertNotNull(app.getAssets().open("Error.html"));

        failLoad(url, true, "net::ERR_SSL_PROTOCOL_ERROR");
        // A protocol error gets a different message, chosen from the description alone.
        assertTrue(Uri.parse(shadowOf(webView).getLastLoadedUrl()).getQueryParameter("e").contains("adguard"));

        // "Reintentar" fails again: the error page comes back 3 s later, and the app does not freeze meanwhile
        client.shouldOverrideUrlLoading(webView, request(url, true));
        long start = System.nanoTime();
        failLoad(url, true, "net::ERR_INTERNET_DISCONNECTED");
        // The repeated failure must not block the main thread; a 3 s sleep would break this 1 s
        // bound.
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
        // Right after the second failure the error page has not been loaded yet.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After 3 s on the looper clock the same error page returns, with the same "e" and "a" as
        // the first failure.
        assertEquals(error.toString(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void sslErrorIsReportedAndShownInCrimson() {
        String url = app.getString(R.string.GeneralDomain) + "/pagos";
        SslError sslError = new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, url);
        client.onPageStarted(webView, url, null);
        // The handler is built directly; the test only checks what the client loads and reports.
        client.onReceivedSslError(webView, new SslErrorHandler(), sslError);
        client.onPageFinished(webView, url);

        Uri error = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        // The message is the error's primary error name, wrapped in a bold crimson paragraph.
        assertEquals("<p style=\"color:crimson;font-weight:bold\">SSL_UNTRUSTED</p>", error.getQueryParameter("e"));
        assertEquals(url, error.getQueryParameter("a"));
        // The error's toString is reported to the server once; no idle is needed, because the
        // request ran in place.
        assertEquals(List.of(sslError.toString()), site.errors.get(device()));
    }
}
