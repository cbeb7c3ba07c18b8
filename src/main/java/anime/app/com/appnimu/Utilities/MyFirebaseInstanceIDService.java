package anime.app.com.appnimu.Utilities;

import android.provider.Settings;
import android.util.Log;

import anime.app.com.appnimu.Clases.Config;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.json.JSONObject;

/**
 * Sends each refreshed messaging token to the server, keyed by the device's ANDROID_ID.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        //Noting the refresh on logcat
        Log.d(TAG, "Refreshed token");

        sendRegistrationToServer(refreshedToken);
    }
    private void sendRegistrationToServer(String token){
        String androidID = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String rep = "";
        HttpRequests req = new HttpRequests();
        req.setURL(Config.endpoint+"ActToken.php?user="+androidID+"&fbid="+token);
        // Synchronous call. It returns "" on network failure, which the JSON parse below rejects.
        rep = req.generateRequest();
        try {
            JSONObject resp = new JSONObject(rep);

            if (resp.getString("status").equals("OK")) {
            }
        }
        catch (Throwable t) {
            // Any parse failure, including an empty reply, is only logged. The token is not
            // resent.
            Log.e("My App", "Could not parse malformed JSON: \"" + rep + "\"");
        }

    }
}
