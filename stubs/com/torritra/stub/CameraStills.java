/*
 * Device stand-in, not app code: Robolectric's shadow camera session accepts still captures but
 * delivers no image, and its ImageReader images carry no planes. This shadow of the capture
 * session posts one image to each ImageReader that a capture targets, and Frame (below) gives that
 * image a single plane holding a plain grey JPEG of the reader's size, as a camera's JPEG stream
 * would. robolectric.properties registers both.
 */
package com.torritra.stub;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.view.Surface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false, minSdk = 21)
public class CameraStills extends ShadowCameraCaptureSessionImpl {
  @Implementation
  protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
    // An ImageReader's surface takes the frame; the preview's surface is left alone.
    for (Surface target : request.getTargets()) if (target.getClass().getName().endsWith("$FakeSurface")) target.unlockCanvasAndPost(target.lockCanvas(null));
    return 1;
  }

  @Implements(className = "android.media.ImageReader$SurfaceImage", minSdk = 19)
  public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject private Object image;

    @Implementation
    protected Object nativeCreatePlanes(int planes, int format, long usage) throws Exception {
      BufferedImage grey = new BufferedImage(Math.max(1, getWidth()), Math.max(1, getHeight()), BufferedImage.TYPE_INT_RGB);
      for (int x = 0; x < grey.getWidth(); x++) for (int y = 0; y < grey.getHeight(); y++) grey.setRGB(x, y, 0x808080);
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      ImageIO.write(grey, "jpg", jpeg);
      Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
      Constructor<?> make = plane.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
      make.setAccessible(true);
      Object result = Array.newInstance(plane, 1);
      Array.set(result, 0, make.newInstance(image, 0, 0, ByteBuffer.wrap(jpeg.toByteArray())));
      return result;
    }
  }
}
