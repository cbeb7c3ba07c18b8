/*
 * Shows a splash layout, waits about one second on a background thread, then opens Home and
 * finishes itself. The wait runs in LongOperation: two sleeps of 500 ms in doInBackground, then
 * onPostExecute on the main thread. While it is shown, an orientation change swaps the background
 * image to match.
 */
package anime.app.com.appnimu.Utilities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;

import anime.app.com.appnimu.R;
import anime.app.com.appnimu.TabHolders.Home;

public class SplashScreen extends Activity {
    ConstraintLayout bg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);
        bg = findViewById(R.id.bgLoading);
        startHeavyProcessing();

    }
    private void startHeavyProcessing(){
        new LongOperation().execute("");
    }
    private class LongOperation extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            // Two passes of 500 ms give a total wait of roughly 1000 ms.
            for(int i=0; i<2; i++)
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Clears the interrupt flag and continues the loop, so an interrupt cuts short
                    // only the current 500 ms sleep.
                    Thread.interrupted();
                }
            return "whatever result you have";
        }
        @Override
        protected void onPostExecute(String result) {
            // Left with Back during the wait: Home is not opened.
            if (SplashScreen.this.isFinishing()) return;
            Intent i = new Intent(SplashScreen.this, Home.class);
            // The fixed result string is passed to Home as the "data" extra.
            i.putExtra("data", result);
            startActivity(i);
            // Finishing the splash removes it from the back stack, so Back from Home does not
            // return here.
            SplashScreen.this.finish();
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(Void... values) {}
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
       // Landscape uses splash_land and portrait uses splash_port; any other orientation value
       // leaves the background unchanged.
       if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
           int apiVersion =  android.os.Build.VERSION.SDK_INT;
           // setBackground exists only from API 16 (JELLY_BEAN), so older devices fall back to
           // setBackgroundDrawable.
           if (apiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
               bg.setBackground(getResources().getDrawable(R.drawable.splash_land));
           } else {
               bg.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash_land));
           }
       } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
           int apiVersion =  android.os.Build.VERSION.SDK_INT;
           if (apiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
               bg.setBackground(getResources().getDrawable(R.drawable.splash_port));
           } else {
               bg.setBackgroundDrawable(getResources().getDrawable(R.drawable.splash_port));
           }
       }
    }
}
