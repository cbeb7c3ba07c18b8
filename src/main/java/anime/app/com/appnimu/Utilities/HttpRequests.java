package anime.app.com.appnimu.Utilities;

import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Blocking HTTP GET that returns the response body as one string.
 */
public class HttpRequests {

    // This represents link which has to be called to get data.
    private String urlSent;
    HttpURLConnection connection ;
    BufferedReader reader ;
    private static final String TAG = "HttpRequests";
    public String getURL () {
        return urlSent;
    }
    public void setURL (String url) {
        urlSent = url;
    }

    //Master function to get server datas.
    public String generateRequest () {
        URL url ;
        // This string represents the data sent from server.
        String returnString = "";

        try {
            url = new URL(getURL()) ;

            // Relaxes the calling thread's policy so the network call below is not rejected when
            // made from the main thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            connection = (HttpURLConnection) url.openConnection ();

            // Connecting our server.
            connection.connect () ;

            // Gaining the encoded stream from server.
            InputStream ins = connection.getInputStream () ;

            // The arranged stream to read all datas from the connection using buffers.
            reader = new BufferedReader (new InputStreamReader (ins)) ;

            StringBuffer buffer = new StringBuffer () ;

            // readLine drops line breaks, so the returned body has its lines joined with no
            // separators.
            while ((returnString = reader.readLine ()) != null) {
                buffer.append (returnString) ;
            }

            // Converting our all datas to string from stringbuffer for the manipulation and display to us.
            returnString = buffer.toString () ;

        } catch (MalformedURLException e) {
            e.printStackTrace () ;
        } catch (IOException e) {
            e.printStackTrace () ;
            // A body cut off part way is no body: the caller gets the empty string.
            returnString = "" ;

        } finally {
            if (connection != null) {
                connection.disconnect () ;
            }

            try {
                if (reader != null) {
                    reader.close () ;
                }

            } catch (IOException ex) {
                ex.printStackTrace () ;
            }

        }
        // On a bad URL or an I/O error, this is the empty string.
        return returnString;
    }
}
