package com.torritra.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

final class CropCanvas extends View {
  private final Bitmap source;
  private final ScaleGestureDetector scale;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private float zoom = 1, dx = 0, dy = 0, lastX, lastY, side, left, top;
  CropCanvas(Context context, Bitmap bitmap) { super(context); source = bitmap; setMinimumHeight(800); scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() { public boolean onScale(ScaleGestureDetector g) { zoom = Math.max(1, Math.min(6, zoom * g.getScaleFactor())); clamp(); invalidate(); return true; }});
  }
  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas); canvas.drawColor(Color.BLACK); side = Math.min(getWidth(), getHeight()) * .92F; left = (getWidth() - side) / 2; top = (getHeight() - side) / 2; clamp();
    float fit = side / Math.min(source.getWidth(), source.getHeight()) * zoom;
    canvas.save(); canvas.clipRect(left, top, left + side, top + side); canvas.translate(getWidth() / 2F + dx, getHeight() / 2F + dy); canvas.scale(fit, fit); canvas.drawBitmap(source, -source.getWidth() / 2F, -source.getHeight() / 2F, paint); canvas.restore();
    paint.setStyle(Paint.Style.STROKE); paint.setColor(Color.WHITE); paint.setStrokeWidth(2); canvas.drawRect(left, top, left + side, top + side, paint); paint.setStyle(Paint.Style.FILL);
  }
  private void clamp() { float fit = side / Math.min(source.getWidth(), source.getHeight()) * zoom; float limitX = Math.max(0, (source.getWidth() * fit - side) / 2), limitY = Math.max(0, (source.getHeight() * fit - side) / 2); dx = Math.max(-limitX, Math.min(limitX, dx)); dy = Math.max(-limitY, Math.min(limitY, dy)); }
  @Override public boolean onTouchEvent(MotionEvent event) { scale.onTouchEvent(event); switch (event.getActionMasked()) { case MotionEvent.ACTION_DOWN: break; case MotionEvent.ACTION_MOVE: if (!scale.isInProgress()) { dx += event.getX() - lastX; dy += event.getY() - lastY; clamp(); invalidate(); } break; default: return true; } lastX = event.getX(); lastY = event.getY(); return true; }
  Bitmap result() {
    Bitmap output = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(output); float ratio = 1024 / side, fit = side / Math.min(source.getWidth(), source.getHeight()) * zoom;
    canvas.translate(1024 / 2F + dx * ratio, 1024 / 2F + dy * ratio); canvas.scale(fit * ratio, fit * ratio); canvas.drawBitmap(source, -source.getWidth() / 2F, -source.getHeight() / 2F, paint); return output;
  }
}
