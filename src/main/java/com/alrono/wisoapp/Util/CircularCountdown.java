/*
 * A custom view that draws a white ring arc which grows clockwise from near the top until it
 * closes after a set number of milliseconds. start() records the start time and posts a runnable
 * on this view's Handler that recomputes progress and calls invalidate() every 10 ms, and onDraw
 * turns that progress into the arc's sweep. setRadius must run before the first draw because it
 * creates the Paint, and setMaxTime must be given a non-zero value before start() because each
 * tick divides by it. stop() cancels pending ticks and clears the arc.
 */
package com.alrono.wisoapp.Util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class CircularCountdown extends View {

    private Paint paint;
    private RectF arcBounds;
    private long maxTime;
    private long startTime;
    private long currentTime;
    private long elapsedTime;
    private long elapsedInCycle;
    private double progress;
    private float radius;
    private Handler handler = new Handler();

    public CircularCountdown(Context context) {
        super(context);
        init(context);
    }

    public CircularCountdown(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircularCountdown(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        arcBounds = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float cx = canvas.getWidth()/2;
        float cy = canvas.getHeight()/2;
        // The square uses the height for both sides, inset 10 px on each edge; a view 200 px tall
        // gives bounds from 10 to 190.
        arcBounds.set(10, 10, cy * 2 - 10, cy * 2 - 10);

        // Android measures angles from 3 o'clock, so -85 starts the arc 5 degrees clockwise of 12
        // o'clock; progress 0.25 sweeps 90 degrees.
        canvas.drawArc(arcBounds, -85f, (float) (progress*360), false, paint);
    }

    public void setMaxTime(long milis) {
        maxTime = milis;
    }

    public void setRadius(float cRadius) {
        radius = cRadius;

        // The cast applies to the radius before the integer division, so a radius of 85 gives a
        // stroke 10 px wide.
        int width = (int) cRadius / 8;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setColor(Color.parseColor("#FFFFFF"));
    }

    public void start() {
        startTime = System.currentTimeMillis();
        currentTime = startTime;
        handler.post(tickRunnable);
    }


    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            currentTime = System.currentTimeMillis();
            elapsedTime = currentTime - startTime;
            // Modulo keeps progress below 1; with maxTime 3000 and 1500 ms elapsed, progress is
            // 0.5.
            elapsedInCycle = elapsedTime % maxTime;
            progress = (double)elapsedInCycle / maxTime;

            // Past maxTime, the modulo would wrap (3005 ms gives about 0.002), so ticking stops
            // and progress is pinned to a full circle.
            if (elapsedTime <= maxTime) {
                handler.postDelayed(tickRunnable, 10);
            } else {
                progress = 1d;
            }

            invalidate();
        }
    };

    public void stop() {
        handler.removeCallbacks(tickRunnable);
        progress = 0d;
        invalidate();
    }
}
