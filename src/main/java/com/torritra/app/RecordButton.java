/*
 * Draws a white icon sized from the view width instead of the button's normal contents. When the
 * label is "■" it draws a filled rounded square, otherwise four rounded corner brackets forming a
 * frame. super.onDraw is not called, so the label is never painted and only chooses which shape
 * appears.
 */
package com.torritra.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.Button;

final class RecordButton extends Button {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path frame = new Path();
    RecordButton(Context context) { super(context); setMinHeight(0); setMinWidth(0); }

    @Override protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Half the frame's span; at width 200, side is 36 and the stroke is 8.
        float side = getWidth() * .18f;
        paint.setColor(Color.WHITE); paint.setStrokeWidth(getWidth() * .04f);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        if (getText().toString().equals("■")) {
            // At width 200 the square's half-side is 27, giving a 54-pixel square with corner
            // radius 2.8.
            paint.setStyle(Paint.Style.FILL); float s = side * .75f;
            float radius = getWidth() * .014f;
            canvas.drawRoundRect(cx - s, cy - s, cx + s, cy + s, radius, radius, paint); return;
        }
        // At width 200, arm is 19.8 and inner 10.8: each bracket runs 16.2 to 25.2 along one edge,
        // curves into the corner at 36, then runs back to 16.2 along the other edge.
        float arm = side * .55f, inner = side * .30f; frame.reset();
        for (int x : new int[]{-1, 1}) for (int y : new int[]{-1, 1}) {
            frame.moveTo(cx + x * (side - arm), cy + y * side); frame.lineTo(cx + x * (side - inner), cy + y * side);
            frame.quadTo(cx + x * side, cy + y * side, cx + x * side, cy + y * (side - inner));
            frame.lineTo(cx + x * side, cy + y * (side - arm));
        }
        canvas.drawPath(frame, paint);
    }
}
