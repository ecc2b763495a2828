/*
 * Checks the three ways into the app (launcher, an outside link, a tapped notification). Each test
 * starts through launch() and then reads webView1's shadow to see which URL MainActivity loaded
 * and with which extra headers.
 */
package galvatro.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1 to 3: each way in ends in MainActivity loading its page with the device's headers. */
public class LaunchTest extends AppTest {

    /**
     * The shadow records the last loadUrl call, so tests see the URL and headers the app passed,
     * not what a real page would render.
     */
    private ShadowWebView webOf(MainActivity main) {
        return shadowOf((WebView) main.findViewById(R.id.webView1));
    }

    @Test
    public void launcherOpensTheLoginPageWithHeadersAndAgent() throws Exception {
        // The launcher intent reaches MainActivity only through whatever activity the manifest
        // puts under the launcher category.
        MainActivity main = launch(launcherIntent()).get();

        ShadowWebView web = webOf(main);
        assertEquals(app.getString(R.string.LoginUrl), web.getLastLoadedUrl());
        // The whole header map must equal what Utils builds, so one missing or extra header fails;
        // trf then pins one value.
        assertEquals(Utils.GetMapHeaders(app), web.getLastAdditionalHttpHeaders());
        assertEquals("galvatro-box", web.getLastAdditionalHttpHeaders().get("trf"));
        // Only the suffix is fixed, because the agent's prefix comes from the WebView itself.
        assertTrue(((WebView) main.findViewById(R.id.webView1)).getSettings().getUserAgentString().endsWith(" GalvaTroApp/1.2 AndroidWebView"));
        // The "Avisos" channel must exist once the app has started, before any push arrives.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("Avisos"));
    }

    @Test
    public void linkFromOutsideOpensThatUrl() throws Exception {
        String url = app.getString(R.string.GeneralDomain) + "/reservas?d=1";
        // The BROWSABLE view intent has to pass the manifest's filter for GeneralDomain, and the
        // query string must reach the WebView unchanged.
        MainActivity main = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)).get();

        assertEquals(url, webOf(main).getLastLoadedUrl());
        assertEquals(Utils.GetMapHeaders(app), webOf(main).getLastAdditionalHttpHeaders());

        // another app names the activity itself, past the manifest's filter
        Intent file = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///data/data/galvatro.box/shared_prefs/galvatro.box_preferences.xml"));
        // setClass makes resolution pick CatchUrlActivity whatever the data is. A file URL into
        // the app's own preferences must then end on LoginUrl, not be loaded.
        assertEquals(app.getString(R.string.LoginUrl), webOf(launch(file.setClass(app, CatchUrlActivity.class)).get()).getLastLoadedUrl());
    }

    @Test
    public void notificationOpensItsUrl() throws Exception {
        String url = app.getString(R.string.GeneralDomain) + "/mensajes/7";
        // These are the extras a push puts on its notification's intent; "Url" decides which page
        // opens.
        MainActivity main = launch(new Intent(app, NotificationActivity.class).putExtra("Url", url).putExtra("wb-i", "7")).get();

        assertEquals(url, webOf(main).getLastLoadedUrl());
    }
}
