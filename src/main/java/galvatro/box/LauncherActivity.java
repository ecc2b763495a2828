/*
 * Starts MainActivity with either no URL (plain launch) or the URL that a subclass such as
 * CatchUrlActivity passes to onCreateWithCustomUrl. Both paths call AppCompatActivity's onCreate
 * first and then send the URL as an extra under the INITURL key, which MainActivity reads back
 * with the same key.
 */
package galvatro.box;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class LauncherActivity extends AppCompatActivity {

    public static final String INITURL = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CreateWithUrl(INITURL);
    }

    protected void onCreateWithCustomUrl(Bundle savedInstanceState, String url) {
        super.onCreate(savedInstanceState);
        CreateWithUrl(url);
    }

    private void CreateWithUrl(String url) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(INITURL, url); // Añadimos url de entrada si el dato es nulo es que se tiene que cargar la por defecto
        startActivity(intent);
    }
}
