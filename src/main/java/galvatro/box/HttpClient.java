/*
 * Performs one HTTP request on a background thread and hands the response body to an AsyncResponse
 * delegate on the main thread. doInBackground takes its arguments by position, picks GET or POST
 * from whether a body is given, adds the headers from Utils and reads the whole body.
 * onPostExecute then passes that string, or null, to Delegate. Failures are reported to the server
 * through Utils unless the request was itself an error report, so a failing report never triggers
 * another report.
 */
package galvatro.box;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClient extends AsyncTask<Object, Void, String> {

    AsyncResponse Delegate;

    // devuelve el resultado al delegado en el hilo principal
    @Override
    protected void onPostExecute(String result) {
        if(Delegate != null)
            Delegate.ProcessFinish(result);
    }

    @Override
    protected String doInBackground(Object... params) {

        String result = null;

        Context context;
        Boolean isErrorReport, isPost;
        String urlString; // URL to call
        String data = null ; //data to post

        // Expected params are the URL string, a Context, a Boolean isErrorReport and optionally
        // the POST body; any other count returns null without making a request.
        if ( params.length != 3 && params.length != 4) {
            return null;
        }
        urlString = (String) params[0] ; // URL to call
        context = (Context) params[1]  ;
        isErrorReport = (Boolean) params[2] ;
        if ( params.length > 3) {
            data = (String) params[3] ;  // data to post
        }
        isPost = data != null ;

        HttpURLConnection urlConnection;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();

            // This sets a process-wide system property rather than a header on this one
            // connection.
            System.setProperty("http.agent", context.getString(R.string.SpecificAgent) + " " + context.getString(R.string.GenericAgent));

            for (Map.Entry<String, String> entry : Utils.GetMapHeaders(context).entrySet()) {
                urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            if (!isPost) {
                urlConnection.setRequestMethod("GET");
            } else {
                urlConnection.setInstanceFollowRedirects( false );
                urlConnection.setUseCaches( false );
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; utf-8");
                try( OutputStream os = urlConnection.getOutputStream(); ) {
                    byte[] input = data.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }
            }

            try {
                // An error report only needs to reach the server, so its body is never read and
                // result stays null.
                if (isErrorReport) {
                    urlConnection.getResponseCode(); // send the request. Do nothing with the result.
                } else {
                    try (
                            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8))
                    ) {
                        StringBuilder response = new StringBuilder();
                        String line;
                        // readLine strips line breaks, so a multi-line body comes back joined with
                        // no separators.
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        result = response.toString();
                    }
                }
            } finally {
                urlConnection.disconnect();
            }
        }catch (Exception e) {
            if(!isErrorReport)
                Utils.SendErrorToServer(e.toString(), context);
            // The delegate receives this prefixed message instead of null, so it can tell a
            // failure from an empty body by the prefix.
            return "GalvaTroHttpClientreturn:" + e.getMessage();
        }
        return result;
    }
}
