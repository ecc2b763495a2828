/*
 * Starts the launcher flow at the intent's "Url" extra when the activity was opened with extras,
 * otherwise runs the normal launcher startup.
 */
package galvatro.box;

import android.os.Bundle;

import androidx.annotation.Nullable;

public class NotificationActivity extends LauncherActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Bundle mBundle = getIntent().getExtras();
        if(mBundle != null){
            super.onCreateWithCustomUrl(savedInstanceState, mBundle.getString("Url"));
        }else{
            super.onCreate(savedInstanceState);
        }
    }
}
