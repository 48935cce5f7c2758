/*
 * Colour picker dialog. It splits the initial colour into a full-brightness hue and a separate
 * brightness value. The hue goes to a ring view and the brightness to a seek bar. Touching the
 * ring picks a new hue, and the seek bar scales the centre swatch. Lifting a finger inside the
 * centre reports the scaled colour through selectColor, which passes it to the caller's listener
 * and closes the dialog. onCreate must call setup on the view before any touch, because the view's
 * listener is set only there.
 */
package com.selrevan.RichTextEditor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

    private ColorSelectionListener listener;
    private ColorPickerView pickerView;
    private int selectedColor;

    /**
     * The caller is notified before dismiss, so the dialog is still showing while the listener
     * runs.
     */
    private void selectColor(int color) {
        listener.onColorSelected(color);
        dismiss();
    }

    public ColorPickerDialog(Context context, ColorSelectionListener listener, int color) {
        super(context);
        this.listener = listener;
        selectedColor = color;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This local listener shadows the field so that the view's choice goes through selectColor
        // and the dialog is dismissed.
        ColorSelectionListener listener = this::selectColor;
        int red = Color.red(selectedColor);
        int green = Color.green(selectedColor);
        int blue = Color.blue(selectedColor);
        // Brightness is the largest channel, from 0 to 255.
        int brightness = Math.max(red, Math.max(green, blue));
        if (brightness == 0) {
            // Black has no hue, so the picker starts on white at brightness 0, and the swatch
            // shows black until the seek bar moves.
            selectedColor = Color.WHITE;
        } else {
            // This scales the largest channel to about 255. For example, (100, 50, 0) gives f =
            // 65280 / 100 = 652, so red is 65200 >> 8 = 254 and green is 32600 >> 8 = 127.
            int f = brightness == 0 ? 256 : 0xFF00 / brightness;
            selectedColor = Color.argb(0xff,
                    (red * f) >> 8, (green * f) >> 8, (blue * f) >> 8);
        }

        setContentView(R.layout.color_picker);
        pickerView = findViewById(R.id.color);
        pickerView.setup(listener, selectedColor, brightness);
        SeekBar seekBar = findViewById(R.id.brightness);
        // A maximum of 256 makes full progress return each channel unchanged, since (c * 256) >> 8
        // = c.
        seekBar.setMax(256);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(brightness);

        setTitle(R.string.color_picker_title);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        pickerView.setBrightness(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public static class ColorPickerView extends View {
        /**
         * There are seven stops over six equal segments, and red appears at both ends so the swept
         * ring closes without a seam.
         */
        private static final int[] GRADIENT_COLORS = new int[]{Color.RED, 0xffff00ff,
                Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};

        private static int lerp(int a, int b, float t) {
            // The result is rounded, so lerp(0, 255, 0.5) gives 128.
            return a + Math.round(t * (b - a));
        }

        /**
         * A position of 0.75 scales to 4.5, giving index 4 (green) with f = 0.5, which is halfway
         * to yellow: (128, 255, 0).
         */
        private static int interpolateGradient(float position) {
            if (position <= 0) {
                return GRADIENT_COLORS[0];
            }
            // Clamping at 1 also keeps index + 1 inside the array.
            if (position >= 1) {
                return GRADIENT_COLORS[GRADIENT_COLORS.length - 1];
            }

            position = position * (GRADIENT_COLORS.length - 1);
            int oldColorIndex = (int) position;
            float f = position - oldColorIndex;
            int oldColor = GRADIENT_COLORS[oldColorIndex];
            int newColro = GRADIENT_COLORS[oldColorIndex + 1];
            return Color.argb(lerp(Color.alpha(oldColor), Color.alpha(newColro), f), lerp(Color.red(oldColor),
                    Color.red(newColro), f), lerp(Color.green(oldColor), Color.green(newColro), f),
                    lerp(Color.blue(oldColor), Color.blue(newColro), f));
        }

        private final int radius;
        private final int centerY;
        private final int centerX;
        private int brightness;
        /**
         * tracking is true while a touch that began on the centre swatch is active, and
         * highlighted is true while that finger is still inside the swatch.
         */
        private boolean tracking;
        private boolean highlighted;
        private RectF oval = new RectF();
        private int color;
        private Paint ringPaint;
        private Paint centerPaint;
        private ColorSelectionListener listener;

        public ColorPickerView(Context context, AttributeSet attrs) {
            super(context, attrs);
            float density = context.getResources().getDisplayMetrics().density;
            ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The gradient is centred at the origin because onDraw moves the canvas origin to the
            // view centre.
            ringPaint.setShader(new SweepGradient(0, 0, GRADIENT_COLORS, null));
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(32 * density);

            centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            centerPaint.setStrokeWidth(5 * density);

            // Sizes scale with density. At density 2 the swatch radius is 64 and the centre is at
            // 200, so the view is 400 by 400.
            radius = (int) (32 * density);
            centerX = (int) (100 * density);
            centerY = centerX;
        }

        void setBrightness(int brightness) {
            this.brightness = brightness;
            centerPaint.setColor(computeColor());
            invalidate();
        }

        void setup(ColorSelectionListener listener, int color, int brightness) {
            this.listener = listener;
            this.color = color;
            this.brightness = brightness;
            centerPaint.setColor(computeColor());
        }

        /**
         * Each channel is multiplied by brightness / 256, so a red of 200 at brightness 128
         * becomes 100.
         */
        int computeColor() {
            int fraction = brightness;
            return Color.argb(255, (Color.red(color) * fraction) >> 8, (Color.green(color) * fraction) >> 8,
                    (Color.blue(color) * fraction) >> 8);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The ring is inset by half its stroke width so the stroke ends at the view edge. At
            // density 1 this gives 100 - 16 = 84.
            float r = centerX - ringPaint.getStrokeWidth() * .5f;
            canvas.translate(centerX, centerX);
            oval.set(-r, -r, r, r);
            canvas.drawOval(oval, ringPaint);
            canvas.drawCircle(0, 0, radius, centerPaint);

            // While tracking, an outline ring is drawn around the swatch, solid when the finger is
            // inside and half-transparent when it is outside.
            if (tracking) {
                int c = centerPaint.getColor();
                centerPaint.setStyle(Paint.Style.STROKE);

                if (highlighted) {
                    centerPaint.setAlpha(0xFF);
                } else {
                    centerPaint.setAlpha(0x80);
                }

                canvas.drawCircle(0, 0, radius + centerPaint.getStrokeWidth(), centerPaint);

                centerPaint.setStyle(Paint.Style.FILL);
                // setAlpha changed the stored colour, so the colour is restored here along with
                // the fill style.
                centerPaint.setColor(c);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(centerX * 2, centerY * 2);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX() - centerX;
            float y = event.getY() - centerY;
            boolean inCenter = Math.sqrt(x * x + y * y) <= radius;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    tracking = inCenter;
                    if (inCenter) {
                        highlighted = true;
                        invalidate();
                        break;
                    }
                    // A touch outside the center picks a color from the ring right away.
                case MotionEvent.ACTION_MOVE:
                    if (tracking) {
                        if (highlighted != inCenter) {
                            highlighted = inCenter;
                            invalidate();
                        }
                    } else {
                        // atan2 divided by 2π gives a value from -0.5 to 0.5, which is wrapped
                        // into 0 to 1. A touch straight below the centre gives π/2, which becomes
                        // 0.25.
                        float angle = (float) Math.atan2(y, x) / 6.283185F;
                        if (angle < 0) {
                            angle = angle + 1;
                        }
                        color = interpolateGradient(angle);
                        centerPaint.setColor(computeColor());
                        invalidate();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (tracking) {
                        // A cancel, or a release outside the swatch, only ends tracking and
                        // reports nothing.
                        if (inCenter && event.getAction() == MotionEvent.ACTION_UP) {
                            listener.onColorSelected(computeColor());
                        }
                        tracking = false;
                        invalidate();
                    }
                    break;
            }

            // Every event is consumed so that the later move and up events keep arriving.
            return true;
        }
    }

    /**
     * Receives the chosen colour as an opaque ARGB int.
     */
    public interface ColorSelectionListener {

        void onColorSelected(int color);
    }
}
