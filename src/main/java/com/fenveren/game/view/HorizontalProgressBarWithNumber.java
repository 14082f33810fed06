/*
 * Draws a horizontal progress bar without calling the superclass drawing: a thin reached bar, the
 * percentage text where it ends, then the remaining bar after the text, clamped so the text never
 * passes the right edge.
 */
package com.fenveren.game.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 水平进度条，进度处显示百分比数字
 */
public class HorizontalProgressBarWithNumber extends ProgressBar {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HorizontalProgressBarWithNumber(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        String text = getProgress() + "%";
        float textWidth = paint.measureText(text);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float reached = width * getProgress() / getMax();
        // Example: width 200, progress 50 of 100, text 20 wide: textX = min(100, 180) = 100, so
        // the bar covers 0-100, text 100-120, rest 120-200; at 100% textX is 180.
        float textX = Math.min(reached, width - textWidth);
        float y = getHeight() / 2f;
        canvas.save();
        canvas.translate(getPaddingLeft(), 0);
        paint.setColor(Color.rgb(0x19, 0x76, 0xD2));
        canvas.drawRect(0, y - 2, textX, y + 2, paint);
        // Subtracting half of ascent plus descent centres the glyphs on the bar's midline.
        canvas.drawText(text, textX, y - (paint.descent() + paint.ascent()) / 2, paint);
        paint.setColor(Color.rgb(0xCC, 0xCC, 0xCC));
        canvas.drawRect(textX + textWidth, y - 2, width, y + 2, paint);
        canvas.restore();
    }
}
