/*
 * A button drawn as left-aligned text with a circular LED near its right edge. setLedState(true)
 * starts a Timer that flips ledOn every second and posts a redraw to the UI thread, while
 * setLedState(false) stops the timer and redraws. Detaching from the window turns the LED off the
 * same way. onDraw draws the LED outlined when off and filled red when on, and each draw while the
 * button is pressed also flips ledOn.
 */
package com.welmeto.sigtrax.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.widget.Button;

import com.welmeto.sigtrax.classes.MapConstants;

import java.util.Timer;
import java.util.TimerTask;

public class RecordButton extends Button {
    private Paint textPaint;
    private Paint strokePaint;
    private Rect textBounds = new Rect();
    private RectF circleBounds = new RectF();
    private Paint fillPaint;
    private RectF glowBounds = new RectF();
    private Context hostContext;
    /**
     * Written by the timer thread and read in onDraw on the UI thread.
     */
    private Boolean ledOn = false;
    private Timer blinkTimer;
    private TimerTask blinkTask;

    private TypefaceHelper typefaceHelper;

    public RecordButton(Context context) {
        super(context);
        initPaints(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        typefaceHelper = TypefaceHelper.getInstance();
        setTypeface(typefaceHelper.apply(context, attrs));

        initPaints(context);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        typefaceHelper = TypefaceHelper.getInstance();
        setTypeface(typefaceHelper.apply(context, attrs));

        initPaints(context);
    }

    private void initPaints(Context context) {
        hostContext = context;

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(getCurrentTextColor());
        // The text is drawn in MapConstants.BLUE, which replaces the current text color set on the
        // line before.
        textPaint.setColor(MapConstants.BLUE);
        //To the current size
        textPaint.setTextSize(getTextSize());
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);


        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.DKGRAY);
        strokePaint.setStrokeWidth(1);
        strokePaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setDither(true);

        ShapeDrawable shape = new ShapeDrawable();
        shape.setShape(new RectShape());
        shape.getPaint().setColor(Color.RED);
        shape.getPaint().setStrokeWidth(10f);
        shape.getPaint().setStyle(Paint.Style.STROKE);
    }

    /**
     * super.onDraw is not called, so the label is painted here from getText() in place of the
     * framework's own text.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (isPressed()) {
            ledOn = !ledOn;
        }

        float canvasHeight = canvas.getHeight();

        float canvasWidth = canvas.getWidth();
        // The radius is half the canvas height. For example, a height of 48 gives a radius of 24,
        // so the LED box spans x from width-40 to width-16 and y from 12 to 36, a 24-pixel circle.
        float radius = canvasHeight / 2;


        String buttonText = this.getText().toString();
        textPaint.getTextBounds(buttonText, 0, buttonText.length(), textBounds);

        // The text starts 8 px from the left and is centred vertically by placing its baseline
        // half the text height below the middle.
        canvas.drawText(buttonText, 8, (radius + (textBounds.height() / 2)), textPaint);

        radius = canvasHeight / 2;

        circleBounds.left = canvasWidth - radius - 16;
        circleBounds.top = radius - radius / 2;
        circleBounds.right = canvasWidth - 16;
        circleBounds.bottom = radius + radius / 2;

        if (ledOn)
            strokePaint.setStyle(Paint.Style.FILL);
        else
            strokePaint.setStyle(Paint.Style.STROKE);

        canvas.drawArc(circleBounds, 0, 360, false, strokePaint);

        float glowStart = 0;
        float glowEnd = 0;

        // With glowStart and glowEnd at 0, glowBounds equals circleBounds, and a red-to-red
        // gradient paints a solid red disc over the dark gray one.
        if (ledOn) {
            glowBounds.left = circleBounds.left - glowStart;
            glowBounds.top = circleBounds.top - glowStart;
            glowBounds.right = circleBounds.right + glowEnd;
            glowBounds.bottom = circleBounds.bottom + glowEnd;

            RadialGradient gradient = new RadialGradient(glowBounds.centerX(), glowBounds.centerY(), radius, new int[]{Color.RED, Color.RED}, new float[]{0, 1}, Shader.TileMode.CLAMP);
            fillPaint.setShader(gradient);

            canvas.drawArc(glowBounds, 0, 360, false, fillPaint);
        }
    }

    /**
     * true starts a timer that toggles the LED every 1000 ms, beginning immediately, in place of
     * any running one. The runOnUiThread call needs hostContext to be an Activity.
     */
    public void setLedState(boolean state) {
        if (state) {
            // Cancelling first keeps only one timer thread running when this is called repeatedly.
            if (blinkTimer != null) {
                blinkTimer.cancel();
            }
            blinkTimer = new Timer();

            blinkTask = new TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer thread, so the invalidate call is posted to the UI
                    // thread.
                    ledOn = !ledOn;
                    ((Activity) hostContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            invalidate();
                        }
                    });
                }
            };
            blinkTimer.schedule(blinkTask, 0, 1000);
        } else //Turning off the LED
        {
            // ledOn is cleared only if a timer was running, so an on state left by press toggling
            // stays on.
            if (blinkTimer != null) {
                blinkTimer.cancel();
                blinkTimer = null;
                ledOn = false;
            }
            invalidate();
        }
    }

    /** The blink timer stops with the view, so its thread does not hold the activity. */
    @Override
    protected void onDetachedFromWindow() {
        setLedState(false);
        super.onDetachedFromWindow();
    }
}
