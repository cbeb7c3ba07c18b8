// Stand-in for the BetterVideoPlayer library view: keeps the source Uri and shows only its
// toolbar; it plays no video.
package com.halilibo.bettervideoplayer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.Toolbar;

public class BetterVideoPlayer extends FrameLayout {
    private final Toolbar toolbar;
    private Uri source;

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        toolbar = new Toolbar(context);
        addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setSource(Uri source) {
        this.source = source;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }
}
