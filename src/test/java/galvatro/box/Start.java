/*
 * Test class whose single test starts MainActivity through AppTest.launch and prints what it ended
 * with: activity class, title, last loaded URL and headers, and user agent. It asserts nothing.
 */
package galvatro.box;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;

/**
 * Starts the app as a user does: from the launcher or, given -Durl=..., as a link opened from
 * outside; then prints what the screen holds. Run as the README says.
 */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        String url = System.getProperty("url");
        // Without -Durl the launcher path is used. Otherwise a plain view intent is sent, and a
        // URL that no activity resolves makes launch fail.
        MainActivity main = launch(url == null ? launcherIntent() : new Intent(Intent.ACTION_VIEW, Uri.parse(url))).get();
        WebView webView = main.findViewById(R.id.webView1);
        // URL and headers come from the shadow's record of the last loadUrl call.
        System.out.println("activity: " + main.getClass().getName() + "\ntitle: " + main.getTitle()
                + "\nurl: " + shadowOf(webView).getLastLoadedUrl() + "\nheaders: " + shadowOf(webView).getLastAdditionalHttpHeaders()
                + "\nuser agent: " + webView.getSettings().getUserAgentString());
    }
}
