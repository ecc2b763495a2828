/*
 * Gates the file chooser behind the write-external-storage permission, using request code 0.
 * MyWebChromeClient calls onShowFileChooserWithPermissionCheck, and if the permission is held the
 * chooser opens at once. Otherwise the system dialog is shown, and its answer comes back through
 * MainActivity.onRequestPermissionsResult to onRequestPermissionsResult here. That method then
 * opens either the full chooser or the one without the camera.
 */
package galvatro.box;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * Helper methods that request the storage permission needed by the file chooser of {@link MainActivity}.
 */
final class MainActivityPermissionsDispatcher {
    private static final String[] PERMISSION_ONSHOWFILECHOOSER = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final int REQUEST_ONSHOWFILECHOOSER = 0;

    private MainActivityPermissionsDispatcher() { }

    /**
     * Opens the file chooser if the permission is already granted, otherwise requests it.
     * @param target the current {@link MainActivity}
     */
    static void onShowFileChooserWithPermissionCheck(@NonNull MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONSHOWFILECHOOSER)) {
            target.onShowFileChooser();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ONSHOWFILECHOOSER, REQUEST_ONSHOWFILECHOOSER);
        }
    }

    /**
     * Handles the grant results of the permission request made by {@link MainActivity}. If the permission
     * has been granted, {@link MainActivity#onShowFileChooser()} is called, otherwise
     * {@link MainActivity#showDeniedForCameraFileChooser()}.
     * @param requestCode the request code, expected to be the valid one used by initiating the permission request
     * @param grantResults the results as given by the runtime permissions framework
     */
    static void onRequestPermissionsResult(@NonNull MainActivity target, int requestCode,
            @NonNull int[] grantResults) {
        // Any other request code is ignored, and the page's pending file callback then stays
        // unanswered.
        if (requestCode == REQUEST_ONSHOWFILECHOOSER) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.onShowFileChooser();
            } else {
                target.showDeniedForCameraFileChooser();
            }
        }
    }
}
