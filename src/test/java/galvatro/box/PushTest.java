/*
 * Exercises the push service and Utils' network calls against the local server that AppTest
 * starts. Requests reach the server as soon as they are made, because AsyncTask work runs in
 * place; only the replies, and anything the app posts with a delay, wait on the main looper.
 * Results are read from the server's tokens, delivered and errors maps under device(), and from
 * the NotificationManager shadow.
 */
package galvatro.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

/** Jobs 11 to 13: the app and the site's stand-in over loopback. */
public class PushTest extends AppTest {

    private MyFirebaseMessagingService service;
    private NotificationManager notifications;
    private String url;

    @Before
    public void startService() {
        // Creates the service and runs its onCreate, as Android does before delivering messages.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = app.getSystemService(NotificationManager.class);
        // A page under GeneralDomain, so the push targets the site itself.
        url = app.getString(R.string.GeneralDomain) + "/clases/5";
    }

    /**
     * Builds a message in the bundle layout FCM delivers. "gcm.n.e" set to "1" marks a
     * notification message, and the gcm.n keys fill its title, body, tag and colour; without them
     * the message is data-only. The tag is the URL, and tests look up the shown notification by
     * that tag with id 0. wb-t and wb-i are what the app reports back as delivered.
     */
    private static RemoteMessage push(String url, boolean withNotification, String color) {
        Bundle bundle = new Bundle();
        if (withNotification) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "Clase cancelada");
            bundle.putString("gcm.n.body", "Hoy no hay spinning");
            bundle.putString("gcm.n.tag", url);
            bundle.putString("gcm.n.color", color);
        }
        bundle.putString("google.message_id", "m-42");
        bundle.putString("wb-t", "tok-1");
        bundle.putString("wb-i", "42");
        bundle.putString("Url", url);
        return new RemoteMessage(bundle);
    }

    @Test
    public void newTokenIsRegisteredOnceConfirmed() {
        service.onNewToken("tok-1");
        // The reply that confirms the token is queued on the looper and only handled here.
        idle();
        assertEquals("tok-1", site.tokens.get(device()));

        site.tokens.clear();
        // Once the token is confirmed, CheckToken returns true, and after idling the server has
        // received no token again.
        assertTrue(Utils.CheckToken(app));
        idle();
        assertNull(site.tokens.get(device()));
    }

    @Test
    public void unconfirmedTokenIsSentAgainAfterTwoSeconds() throws Exception {
        // With the server down, the first send fails.
        site.stop();
        service.onNewToken("tok-2");
        idle();
        // Restarted on the same port before the retry is due.
        startSite();

        // 1900 ms after the failure nothing has been sent again; 100 ms more, reaching 2000 ms,
        // fires the retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(site.tokens.get(device()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("tok-2", site.tokens.get(device()));

        site.tokens.clear();
        // Checked without idling: a resend would already have reached the server, because requests
        // run in place.
        Utils.CheckToken(app);
        assertNull(site.tokens.get(device()));
    }

    @Test
    public void pushIsReportedAndShownWithATapThatOpensItsUrl() {
        service.onMessageReceived(push(url, true, "#FF8800"));
        // The delivery report is sent from onMessageReceived, and idling handles its reply.
        idle();

        // Recorded as "t i", here "tok-1" and "42" from wb-t and wb-i.
        assertEquals(List.of("tok-1 42"), site.delivered.get(device()));
        Notification notification = shadowOf(notifications).getNotification(url, 0);
        assertEquals("Clase cancelada", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hoy no hay spinning", notification.extras.getString(Notification.EXTRA_TEXT));
        // The colour string is parsed into the notification's colour.
        assertEquals(Color.parseColor("#FF8800"), notification.color);
        // Tapping the notification starts NotificationActivity, which LaunchTest shows opening the
        // "Url" extra.
        assertEquals(NotificationActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(url, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("Url"));

        String other = app.getString(R.string.GeneralDomain) + "/clases/6";
        service.onMessageReceived(push(other, true, null));
        // Read without idling: the notification is posted inside onMessageReceived.
        Notification second = shadowOf(notifications).getNotification(other, 0);
        // A push with no colour keeps the default colour.
        assertEquals(Notification.COLOR_DEFAULT, second.color);
        assertEquals(other, shadowOf(second.contentIntent).getSavedIntent().getStringExtra("Url"));
        // The first notification still opens its own URL, so the second push did not overwrite the
        // extras of the first one's PendingIntent.
        assertEquals(url, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("Url"));
    }

    @Test
    public void pushForThePageOnScreenIsOnlyReported() throws Exception {
        MainActivity main = launch(launcherIntent()).get();
        WebView webView = main.findViewById(R.id.webView1);
        // Loads the push's URL through the client, so MainActivity is showing that page.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);

        service.onMessageReceived(push(url, true, "#FF8800"));
        idle();

        assertEquals(List.of("tok-1 42"), site.delivered.get(device()));
        // The delivery is still reported, but no notification is shown for the page already on
        // screen.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void dataOnlyPushShowsNothing() {
        service.onMessageReceived(push(url, false, null));
        idle();

        // A data-only message is neither reported nor shown.
        assertNull(site.delivered.get(device()));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void errorReportReachesTheSite() {
        Utils.SendErrorToServer("fallo en pago & reserva", app);
        // The spaces and "&" arrive intact, so the app must encode the text; the server splits the
        // query on "&" before decoding each value. No idle is needed, because the request ran in
        // place.
        assertEquals(List.of("fallo en pago & reserva"), site.errors.get(device()));
    }
}
