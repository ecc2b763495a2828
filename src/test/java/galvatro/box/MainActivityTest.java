/*
 * Tests MainActivity's own handlers (file chooser, downloads, back key and recreation) by calling
 * the callbacks the WebView shadow holds, as the platform would. Results are read back from the
 * activity shadow, the DownloadManager shadow and the WebView shadow. Every test starts from the
 * launcher-launched activity that openApp prepares.
 */
package galvatro.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

/** Jobs 7 to 10: MainActivity as Android runs it. */
public class MainActivityTest extends AppTest {

    /**
     * Kept so that turningTheDeviceKeepsThePage can recreate the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WebView webView;
    /**
     * Written only by the file chooser callback; null means the app cancelled the pick.
     */
    private Uri[] chosen;

    @Before
    public void openApp() throws Exception {
        controller = launch(launcherIntent());
        main = controller.get();
        // Same view instance the activity configured, so its shadow holds the clients the app
        // installed.
        webView = main.findViewById(R.id.webView1);
    }

    /** The page's file input: returns the chooser that the app started. */
    private Intent showFileChooser() {
        // Stores whatever array the app hands back, including null.
        ValueCallback<Uri[]> callback = uris -> chosen = uris;
        // Reset to an empty array before each chooser, so a later null can only come from the app.
        chosen = new Uri[0];
        // Null FileChooserParams: the app must not need them to build its chooser.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        // Consumes the started intent, so each call sees the chooser that its own
        // onShowFileChooser started.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    @Test
    public void fileChooserOffersPickerAndCameraAndHandsBackTheResult() {
        // With storage permission already granted, the camera option is offered without asking
        // first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        // Makes the package manager report an app for ACTION_IMAGE_CAPTURE; without it the capture
        // intent would have no taker.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        Intent chooser = showFileChooser();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a GET_CONTENT picker and adds exactly one initial intent, the camera.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, initial.length);

        Uri file = Uri.parse("content://docs/horario.pdf");
        // A picker result comes back as the result's data Uri wrapped in a one-element array.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen);

        chooser = showFileChooser();
        // The camera intent carries in EXTRA_OUTPUT the file the app created for the photo.
        Intent takePicture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // RESULT_OK with no data intent means the camera wrote the photo; the app must then return
        // its own output file.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        // Compared by path only, so the Uri's scheme or authority may differ from EXTRA_OUTPUT.
        assertEquals(((Uri) takePicture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), chosen[0].getPath());

        // Cancelling must pass null rather than an empty array, which the earlier reset lets the
        // test tell apart.
        shadowOf(main).receiveResult(showFileChooser(), Activity.RESULT_CANCELED, null);
        assertNull(chosen);
    }

    @Test
    public void fileChooserWithoutPermissionAsksAndOffersOnlyThePicker() {
        showFileChooser();
        // No permission is granted in this test, so the app asks for storage access.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);

        // The denial comes back through the activity's own callback with the request code it used.
        // The chooser then started must offer only the picker, with no initial intents.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    @Test
    public void downloadIsQueuedWithItsNameAndCookies() {
        String url = app.getString(R.string.GeneralDomain) + "/descargas?f=7";
        // The cookie stored for this URL must be copied into the download request.
        CookieManager.getInstance().setCookie(url, "sesion=abc");
        // The file name comes from the quoted filename in Content-Disposition, not from the URL's
        // path or query.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=\"horario.pdf\"", "application/pdf", 100);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(DownloadManager.class));
        // Exactly one request is queued per download.
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("horario.pdf", request.getTitle());
        assertEquals(Uri.parse(url), request.getUri());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "sesion=abc")));
        // The progress bar is hidden once the download is handed off.
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void backGoesBackInTheWebViewElseLeaves() {
        shadowOf(webView).setCanGoBack(true);
        main.onBackPressed();
        // goBack runs only when the history allows it, and the activity stays open.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(main.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        main.onBackPressed();
        // The count is still 1: with no history, back finishes the activity instead of calling
        // goBack.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(main.isFinishing());
    }

    @Test
    public void turningTheDeviceKeepsThePage() {
        String url = app.getString(R.string.GeneralDomain) + "/clases";
        // Navigating through the client loads the page into the current WebView.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        // The shadow keeps a history only when entries are pushed, so getUrl after restore has
        // something to return.
        shadowOf(webView).pushEntryToHistory(url); // as the WebView does once the page loads

        // Destroys and rebuilds the activity, passing its saved state, as a rotation does.
        controller.recreate();
        WebView restored = controller.get().findViewById(R.id.webView1);

        assertFalse(restored == webView);
        assertEquals(url, restored.getUrl());
        // No headers were recorded, so the new WebView restored its saved state instead of loading
        // LoginUrl again.
        assertNull(shadowOf(restored).getLastAdditionalHttpHeaders()); // restored, not loaded with the headers
    }
}
