/*
 * Collects touch strokes into one Path drawn in black on white; result() scales the longer side of
 * the view to 1024 and renders the same path into a 1024×1024 bitmap, leaving the rest white.
 */
package com.torritra.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/** Free-hand drawing surface for the doodle dialog: black strokes on white, scaled into a 1024 square by result(). */
final class DoodleCanvas extends View {
  private final Path path = new Path();
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  DoodleCanvas(Context context) { super(context); setMinimumHeight(800); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(8); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); paint.setColor(Color.BLACK); }
  @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); canvas.drawColor(Color.WHITE); canvas.drawPath(path, paint); }
  @Override public boolean onTouchEvent(MotionEvent event) {
    // Each ACTION_DOWN starts a new subpath so separate strokes are not joined; up and cancel only
    // redraw.
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) path.moveTo(event.getX(), event.getY());
    else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) path.lineTo(event.getX(), event.getY());
    invalidate(); return true;
  }
  void clear() { path.reset(); invalidate(); }
  Bitmap result() {
    Bitmap output = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(output); canvas.drawColor(Color.WHITE);
    // Scaling by the longer side keeps the aspect ratio: a 512×800 view scales by 1.28, so the
    // drawing spans 655×1024; Math.max(1, …) avoids dividing by zero before layout. The stroke
    // width scales with it.
    float side = Math.max(1, Math.max(getWidth(), getHeight())); canvas.scale(1024 / side, 1024 / side); canvas.drawPath(path, paint); return output;
  }
}
