// Stand-in for the battery-meter library (eo.view.batterymeter), which is not served. It draws a
// battery outline filled to the charge level, or an empty outline with "?" when the level is unknown.
package eo.view.batterymeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BatteryMeter extends View {

    private Integer chargeLevel;
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BatteryMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.DKGRAY);
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Sets the level in percent (0 to 100); null means unknown.
     */
    public void setChargeLevel(Integer chargeLevel) {
        this.chargeLevel = chargeLevel == null ? null : Math.max(0, Math.min(100, chargeLevel));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float stroke = Math.max(2f, h / 10f);
        float tip = w / 10f;
        float bodyRight = left + w - tip;
        outlinePaint.setStrokeWidth(stroke);

        // Body and terminal.
        canvas.drawRect(left + stroke / 2, top + stroke / 2, bodyRight - stroke / 2, top + h - stroke / 2, outlinePaint);
        fillPaint.setColor(Color.DKGRAY);
        canvas.drawRect(bodyRight, top + h / 3, left + w, top + h * 2 / 3, fillPaint);

        if (chargeLevel == null) {
            textPaint.setTextSize(h * 0.7f);
            canvas.drawText("?", (left + bodyRight) / 2, top + h / 2 - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
            return;
        }

        float innerLeft = left + stroke * 1.5f;
        float innerRight = bodyRight - stroke * 1.5f;
        float level = (innerRight - innerLeft) * chargeLevel / 100f;
        fillPaint.setColor(chargeLevel <= 20 ? Color.RED : Color.rgb(0x2E, 0x7D, 0x32));
        canvas.drawRect(innerLeft, top + stroke * 1.5f, innerLeft + level, top + h - stroke * 1.5f, fillPaint);
    }
}
