/*
 * Custom view that draws one of five small line icons, chosen by an integer type, in a fixed
 * color. Shapes are laid out in a 28×28 logical space scaled to the view's real size, so they
 * stretch with non-square views. A type outside 0–4 draws nothing.
 */
package com.torritra.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class TabGlyph extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final int type, color;
    TabGlyph(Context context, int type, int color) { super(context); this.type = type; this.color = color; }
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Scaling by width/28 and height/28 maps all coordinates below onto the view, and the 1.6
        // stroke width scales with them. Style and cap are reset on every draw because type 1
        // leaves the shared paint in fill mode.
        canvas.scale(getWidth() / 28f, getHeight() / 28f); paint.setColor(color); paint.setStrokeWidth(1.6f); paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND);
        switch (type) {
            // Circle enclosing five vertical bars 3 units apart from x=7, with half-heights 3, 6,
            // 8, 5 and 2 around the centre line.
            case 0: canvas.drawCircle(14, 14, 11, paint); int[] heights = {3, 6, 8, 5, 2}; for (int i = 0; i < 5; i++) canvas.drawLine(7 + i * 3, 14 - heights[i], 7 + i * 3, 14 + heights[i], paint); break;
            case 1: paint.setStyle(Paint.Style.FILL); for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) canvas.drawRoundRect(4 + x * 12, 4 + y * 12, 12 + x * 12, 12 + y * 12, 2, 2, paint); break;
            // Three ellipses at 0, 60 and -60 degrees about the centre, each rotation undone by
            // its own save/restore, followed by a filled centre dot.
            case 2: canvas.drawOval(2, 8, 26, 20, paint); canvas.save(); canvas.rotate(60, 14, 14); canvas.drawOval(2, 8, 26, 20, paint); canvas.restore(); canvas.save(); canvas.rotate(-60, 14, 14); canvas.drawOval(2, 8, 26, 20, paint); canvas.restore(); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(14, 14, 2, paint); break;
            case 3: canvas.drawRoundRect(3, 5, 25, 23, 3, 3, paint); canvas.drawCircle(19, 10, 2, paint); Path mountains = new Path(); mountains.moveTo(4, 22); mountains.lineTo(11, 13); mountains.lineTo(16, 19); mountains.lineTo(20, 15); mountains.lineTo(25, 21); canvas.drawPath(mountains, paint); break;
            case 4: canvas.drawCircle(14, 14, 11, paint); canvas.drawCircle(14, 10, 3.5f, paint); Path body = new Path(); body.moveTo(6.5f, 22); body.cubicTo(7, 14, 21, 14, 21.5f, 22); canvas.drawPath(body, paint); break;
        }
        // Undoes the scale so later drawing on this canvas is unaffected.
        canvas.restore();
    }
}
