/*
 * Stand-in for Google Play Services' ad view (com.google.android.gms.ads.AdView): a plain view
 * that shows a solid placeholder box with the word "Ad". No ad is fetched; loadAd, pause, resume
 * and destroy change only its state.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public enum State { CREATED, LOADED, PAUSED, RESUMED, DESTROYED }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private State state = State.CREATED;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(20 * context.getResources().getDisplayMetrics().density);
    }

    public State getState() {
        return state;
    }

    public void loadAd(AdRequest request) {
        state = State.LOADED;
    }

    public void pause() {
        state = State.PAUSED;
    }

    public void resume() {
        state = State.RESUMED;
    }

    public void destroy() {
        state = State.DESTROYED;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.LTGRAY);
        paint.setColor(Color.BLACK);
        canvas.drawText("Ad", getWidth() / 2f, (getHeight() + paint.getTextSize()) / 2f, paint);
    }
}
