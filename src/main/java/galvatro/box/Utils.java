/*
 * Shared helpers for preferences, URL encoding, error reporting and registering the Firebase token
 * with the server. HandlerNewToken stores the token, then CheckToken sends it whenever it differs
 * from the last token the server confirmed. A Utils instance made for each request receives the
 * reply in ProcessFinish, which either saves the confirmed token or schedules another CheckToken
 * after a growing delay. LastUrlLoaded and IsAppLive are static state that the messaging service
 * reads to decide whether to suppress a notification.
 */
package galvatro.box;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class Utils implements AsyncResponse {

    static String LastUrlLoaded;
    static Boolean IsAppLive = false;
    /**
     * Counts consecutive failed confirmations across all instances. A success resets it, and its
     * value sets the retry delay.
     */
    private static int ServerTokenErrors = 0;

    static String GetSharedPreferences(Context context, String key){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when the key has never been stored.
        return pref.getString(key, null);
    }

    static void SetSharedPreferences(Context context, String key, String value){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(key, value).apply(); //commit -> wait confirmation / apply -> not wait confirmation better performance
    }

    static String ToUrl(String value) {
        if(value == null){
            return null;
        }
        try {
            // Spaces become '+' and reserved characters are percent-encoded, for example "a b&c"
            // becomes "a+b%26c".
            value = URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException ignored) {
            //Impossible
        }

        return value;
    }

    static void SendErrorToServer(Exception exception, Context context){
        SendErrorToServer(exception.toString(), context);
    }

    static void SendErrorToServer(String err, Context context){
        new HttpClient().execute(AppSettings.GetGeneralDomain(context) + "/handlers/mobileapperror.ashx?e=" + ToUrl(err), context, true);
    }

    // region -> Utils
    static HashMap<String, String> GetMapHeaders(Context context)
    {
        // The map is built fresh on each call from app settings and the Firebase id resource.
        HashMap<String, String> map = new HashMap<>();
        map.put("tri", AppSettings.GetAppId(context));
        map.put("trg", AppSettings.GetAppGuid(context));
        map.put("trf", context.getString(R.string.IdFireBase));
        return map;
    }

    static void HandlerNewToken(Context context, String currentToken){
        Utils.SetCurrentToken(context, currentToken);
        Utils.CheckToken(context);
    }

    static boolean CheckToken(Context context){
        String currentToken = Utils.GetCurrentToken(context);
        // A false result means no token is stored yet. A true result only means a token exists,
        // not that the server has confirmed it.
        if(currentToken == null || currentToken.isEmpty()){
            return false;
        }
        // register the token with the server unless the server has already confirmed it
        if(!currentToken.equals(Utils.GetServerOkToken(context))){

            String url = AppSettings.GetGeneralDomain(context) + "/handlers/mobileapptoken.ashx?t=" + Utils.ToUrl(currentToken);

            HttpClient httpClient = new HttpClient();
            // The delegate holds the token that was sent, so the reply is compared against that
            // token even if a newer one arrives later.
            httpClient.Delegate = new Utils(context, currentToken);
            httpClient.execute(url, context, false);
        }

        return true;

    }

    // endregion

    private static final String  _KeyServerToken = "ServerOkToken";
    private static String GetServerOkToken(Context context){
        return Utils.GetSharedPreferences(context, _KeyServerToken);
    }

    private static void SetServerOkToken(Context context, String token){
        Utils.SetSharedPreferences(context, _KeyServerToken, token);
    }

    private static final String _KeyCurrentToken = "CurrentToken";

    private static String GetCurrentToken(Context context){
        return Utils.GetSharedPreferences(context, _KeyCurrentToken);
    }
    private static void SetCurrentToken(Context context, String token){
        Utils.SetSharedPreferences(context, _KeyCurrentToken, token);
    }

    private final Context _context;
    private final String _token;
    private Utils(Context context, String token){
        _context = context;
        _token = token;
    }

    /// <summary>
    /// Handle Token service in response (OK or other value).
    /// </summary>
    /// <param name="serverToken">Server Token in server response</param>
    @Override
    public void ProcessFinish(String serverToken){
        // The server must echo the exact token that was sent. Any other reply, including null,
        // counts as a failure.
        if(_token != null && _token.equals(serverToken)){
            // token from firebase synchronized with token save in server
            Utils.SetServerOkToken(_context, _token);
            Utils.ServerTokenErrors = 0;
        }else{
            // is unexpected return in service for check token
            Utils.ServerTokenErrors++;
            // The no-argument Handler posts to the looper of the thread running this callback.
            Handler handler = new Handler();
            // The retry calls CheckToken again, which reads the stored token anew, so a newer
            // token replaces the one that failed.
            handler.postDelayed(() -> {
                Utils.CheckToken(_context);
            }, (long) Math.pow(2, Utils.ServerTokenErrors) * 1000); //add delay
        }
    }
}
