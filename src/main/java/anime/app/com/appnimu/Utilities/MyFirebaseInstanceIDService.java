package anime.app.com.appnimu.Utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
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
            } else {
                // A refusal is the server's answer to this token; it is logged, not resent.
                Log.e(TAG, "Token refused: " + resp.optString("msg"));
            }
        }
        catch (Throwable t) {
            // Any parse failure, including an empty reply, is logged, and this service is started
            // again a minute later, which sends the token once more.
            Log.e("My App", "Could not parse malformed JSON: \"" + rep + "\"");
            Intent again = new Intent(this, MyFirebaseInstanceIDService.class).setAction("com.google.firebase.INSTANCE_ID_EVENT");
            ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 60000, PendingIntent.getService(this, 0, again, 0));
        }

    }
}
