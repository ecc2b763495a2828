package galvatro.box;

import android.net.Uri;
import android.os.Bundle;

// Entry point for URLs opened from outside the app
public class CatchUrlActivity extends LauncherActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Uri input = getIntent().getData(); // Url de entrada

        if(input != null)
            super.onCreateWithCustomUrl(savedInstanceState, input.toString()); // Url de entrada como parametro
        else
            super.onCreate(savedInstanceState);
    }
}
