/*
 * Receives a link from another app and passes it to LauncherActivity's custom-URL path only when
 * it is http or https on the FilterApp host; a missing or foreign link falls back to the plain
 * launch with no URL.
 */
package galvatro.box;

import android.net.Uri;
import android.os.Bundle;

// Entry point for URLs opened from outside the app
public class CatchUrlActivity extends LauncherActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Uri input = getIntent().getData(); // Url de entrada
        String scheme = input == null ? null : input.getScheme();

        // Only the site's http(s) links, as the manifest's filter takes them; anything else opens the start page
        if(("http".equals(scheme) || "https".equals(scheme)) && getString(R.string.FilterApp).equals(input.getHost()))
            super.onCreateWithCustomUrl(savedInstanceState, input.toString()); // Url de entrada como parametro
        else
            super.onCreate(savedInstanceState);
    }
}
