/*
 * Plays a local video file in landscape with BetterVideoPlayer, using the path given in the "Ruta"
 * extra, and hides the action bar and system bars. All timing goes through one Handler. hide()
 * drops the action bar at once and applies the immersive flags 300 ms later. show() restores the
 * layout flags and brings the action bar back 300 ms later. Each method cancels the other's
 * pending step, so the last call wins. delayedHide() holds back hide() by a given time, and
 * onPostCreate uses it to hide the bars 100 ms after start.
 */
package anime.app.com.appnimu.Fragments;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;

import anime.app.com.appnimu.R;

import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import java.io.File;

/**
 * Full-screen activity that plays a local video file and hides the system UI
 * (status bar and navigation/system bar).
 */
public class FullscreenActivity extends AppCompatActivity {

    /**
     * The player view; it also receives the system UI flags that hide and show the bars.
     */
    private BetterVideoPlayer mBetterVideoPlayer;
    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * Created with the activity, so every posted runnable runs on the thread that builds it.
     */
    private final Handler mHideHandler = new Handler();
    /**
     * Second half of hiding: sticky immersive mode hides the status and navigation bars, and they
     * come back only briefly when the user swipes from an edge.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            mBetterVideoPlayer.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Whether or not the system UI is currently visible.
     */
    private boolean mVisible;
    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };
    /**
     * Each touch pushes the automatic hide back to three seconds after the latest touch; returning
     * false lets the touch carry on to the view.
     */
    private final View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (AUTO_HIDE) {
                delayedHide(AUTO_HIDE_DELAY_MILLIS);
            }
            return false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Landscape is locked before the layout is set, so the video never lays out in portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.activity_fullscreen);
        mVisible = true;

        mBetterVideoPlayer = findViewById(R.id.bvp);

        // The "Ruta" extra must hold a file path; it is turned into a file Uri for the player.
        String ruta = getIntent().getExtras().getString("Ruta");

        mBetterVideoPlayer.setSource(Uri.fromFile(new File(ruta)));
        mBetterVideoPlayer.getToolbar().setTitle("Su perra madre");
        mBetterVideoPlayer.getToolbar().setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        mBetterVideoPlayer.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        delayedHide(100);
    }
    private void toggle() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }
    /**
     * The action bar goes at once; any pending show step is cancelled so that it cannot bring the
     * bar back after the bars are hidden.
     */
    private void hide() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        mVisible = false;

        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }
    /**
     * Keeps the layout flags, so content stays laid out full screen while the bars return, and
     * cancels a pending hide step.
     */
    @SuppressLint("InlinedApi")
    private void show() {
        // Show the system bar
        mBetterVideoPlayer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        mVisible = true;
        // Schedule a runnable to display UI elements after a delay
        mHideHandler.removeCallbacks(mHidePart2Runnable);
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);
    }
    /**
     * Cancels any pending hide before posting, so only the last call counts; calls at 0 ms and
     * 1000 ms with 3000 ms each hide once, at 4000 ms.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

}
