/*
 * Base class that every app test extends: each test gets a fresh Firebase setup and a local Site
 * server on the port that GeneralDomain names. HttpClient work runs synchronously, and its replies
 * queue on the paused main looper until a test calls idle(). launch() copies Android's two-step
 * start: the activity that resolves the intent starts MainActivity, and the test receives that
 * MainActivity already set up. device() builds the same key the server stores records under, so
 * tests can look up what the app sent.
 */
package galvatro.box;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.util.Map;

import site.Site;

/** Runs the app on Robolectric as Android starts it, with the site's stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Robolectric gives each test a new Application, so this field is read again per test
     * instance.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced whenever startSite runs again, as PushTest does after stopping it.
     */
    protected Site site;

    @Before
    public void startHost() throws Exception {
        // Android creates the manifest's content providers at start; Robolectric leaves it to us
        FirebaseApp.clearInstancesForTest();
        // FirebaseApp keeps its instances in static state that outlives a test, so it is cleared
        // before the provider initialises Firebase again for this test's Application.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "galvatro.box.firebaseinitprovider");
        // HttpClient's requests run in place, their replies come on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These Utils fields are static and would otherwise carry over from the previous test in
        // the same JVM.
        Utils.IsAppLive = false;
        Utils.LastUrlLoaded = null;
        // Runs last, after the looper and executor setup, so the server is up before any test body
        // starts.
        startSite();
    }

    /** The site's stand-in listens where GeneralDomain points. */
    protected void startSite() throws IOException {
        // GeneralDomain must carry an explicit port, because Uri.getPort returns -1 otherwise and
        // InetSocketAddress rejects that.
        site = new Site(Uri.parse(AppSettings.GetGeneralDomain(app)).getPort());
    }

    @After
    public void stopSite() {
        // Frees the port so the next test's server can bind it.
        site.stop();
    }

    /** Starts the activity that Android picks for the intent and follows the intent that it starts. */
    protected ActivityController<MainActivity> launch(Intent intent) throws Exception {
        // Resolution follows the manifest's filters, or the explicit component if the intent names
        // one; if nothing matches, info is null and this throws.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        Activity first = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        // Whatever the first activity started is replayed into MainActivity, so a wrong extra or
        // URL there shows up as the wrong page loaded.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(first).getNextStartedActivity()).setup();
    }

    protected Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    protected String device() {
        // These are the same headers the app attaches to its requests, so tri and trg match what
        // the server reads.
        Map<String, String> headers = Utils.GetMapHeaders(app);
        return Site.device(headers.get("tri"), headers.get("trg"));
    }

    protected void idle() {
        // Runs only tasks already due; delayed posts such as retries need idleFor to advance the
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
