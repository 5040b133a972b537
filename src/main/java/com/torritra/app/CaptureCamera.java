/*
 * Drives a Camera2 preview into a TextureView and, while a recording is active, takes JPEG stills
 * no more often than every SAMPLE_INTERVAL_MS into an in-memory list capped at
 * MAX_CAPTURED_FRAMES. Opening runs from the texture listener through open() and the device
 * callback into configure(), which builds one session with the preview surface and an ImageReader.
 * The first preview frame after that marks READY. begin() starts sampling, and sampleNow() issues
 * one capture at a time, guarded by inFlight. receiveImage() stores the bytes and reschedules, and
 * finish() waits for any pending capture before handing an evenly spread subset to its callback.
 * Device, session, capture and image callbacks all run on the main-looper handler, so the shared
 * flags are touched from that one thread.
 */
package com.torritra.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/** Shows the camera preview and periodically samples JPEG frames while a recording runs. */
final class CaptureCamera {
    /**
     * Hard cap per recording: sampling stops scheduling and receiveImage stops storing once the
     * list holds this many frames.
     */
    static final int MAX_CAPTURED_FRAMES = 12;
    /**
     * Upper bound on how many of the captured frames completeFinish passes to the finish callback.
     */
    static final int MAX_REVIEW_FRAMES = 5;
    /**
     * Minimum gap between capture requests; it is also how long finish waits for an in-flight
     * image before finishing without it.
     */
    static final long SAMPLE_INTERVAL_MS = 1200L;

    enum State { OPENING, READY, FAILED, CLOSED }

    private final Activity activity;
    private final TextureView view;
    private final Consumer<String> error;
    private final Consumer<State> changed;
    /**
     * Every camera, session, capture and image callback is posted here, which keeps the flag
     * fields single-threaded.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * JPEG bytes for the current recording only; begin, cancel, completeFinish and close clear it.
     */
    private final List<byte[]> frames = new ArrayList<>();
    private CameraDevice device;
    private CameraCaptureSession session;
    private ImageReader reader;
    private Surface preview;
    private Size jpegSize;
    private Size previewSize;
    /**
     * Sensor orientation in degrees, defaulting to 90 until open reads the real value; used for
     * the preview matrix and JPEG_ORIENTATION.
     */
    private int orientation = 90;
    private boolean front;
    /**
     * Stays OFF unless open finds continuous-picture or auto focus among the camera's modes.
     */
    private int focusMode = CaptureRequest.CONTROL_AF_MODE_OFF;
    private State state = State.OPENING;
    private boolean opening;
    private boolean configured;
    private boolean closed;
    private boolean collecting;
    private boolean draining;
    private boolean inFlight;
    /**
     * Counts delayed reopen attempts after in-use errors; nothing in this class resets it, so an
     * object gets at most two such retries.
     */
    private int openRetries;
    /**
     * Incremented by begin and cancel so that an image arriving from an earlier recording can be
     * recognised and dropped.
     */
    private long recordingId;
    private long lastSampleAt;
    /**
     * The recordingId captured when the pending request was issued; receiveImage compares it with
     * the current id.
     */
    private long flightId;
    private Consumer<List<byte[]>> finishCallback;
    private final Runnable periodic = new Runnable() {
        @Override public void run() {
            if (collecting && !closed) sampleNow();
        }
    };
    /**
     * Posted by finish when a capture is still pending, so the callback fires even if the image
     * never arrives.
     */
    private final Runnable finishTimeout = CaptureCamera.this::completeFinish;

    CaptureCamera(Activity activity, TextureView view, Consumer<String> error,
                  Consumer<State> changed) {
        this.activity = activity;
        this.view = view;
        this.error = error;
        this.changed = changed;
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                open();
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                transform();
            }
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                close();
                return true;
            }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // READY waits for an actual preview frame after the session is configured; if
                // begin ran before that, sampling starts here instead.
                if (configured && !closed && state != State.READY) {
                    setState(State.READY);
                    if (collecting) sampleNow();
                }
            }
        });
        // An already-available texture gets no onSurfaceTextureAvailable call, so the camera is
        // opened directly.
        if (view.isAvailable()) open();
    }

    boolean isReady() { return state == State.READY; }

    private void setState(State next) {
        // Listeners hear only real transitions, so repeated fail or close calls do not re-notify.
        if (state == next) return;
        state = next;
        changed.accept(next);
    }

    private void open() {
        // Keeps a single open attempt at a time and ignores calls after close or once a device is
        // held.
        if (closed || opening || device != null) return;
        if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            fail("请先允许相机权限，录音仍可单独使用");
            return;
        }
        opening = true;
        try {
            CameraManager cameras = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            String chosen = null;
            CameraCharacteristics characteristics = null;
            // Skips cameras lacking preview or JPEG outputs, takes the first eligible one, lets a
            // back camera replace it and stops at that back camera; for eligible ids [front, back]
            // the back one wins.
            for (String id : cameras.getCameraIdList()) {
                CameraCharacteristics current = cameras.getCameraCharacteristics(id);
                StreamConfigurationMap currentMap =
                        current.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (currentMap == null || currentMap.getOutputSizes(SurfaceTexture.class) == null
                        || currentMap.getOutputSizes(ImageFormat.JPEG) == null) continue;
                if (chosen == null || Objects.equals(current.get(CameraCharacteristics.LENS_FACING),
                        CameraCharacteristics.LENS_FACING_BACK)) {
                    chosen = id;
                    characteristics = current;
                    if (Objects.equals(current.get(CameraCharacteristics.LENS_FACING),
                            CameraCharacteristics.LENS_FACING_BACK)) break;
                }
            }
            // Thrown into the catch below, which reports it through fail.
            if (chosen == null) throw new IllegalStateException("No supported camera");
            StreamConfigurationMap outputs =
                    characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            jpegSize = chooseJpeg(outputs.getOutputSizes(ImageFormat.JPEG));
            previewSize = choosePreview(outputs.getOutputSizes(SurfaceTexture.class), jpegSize);
            Integer sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            orientation = sensor == null ? 90 : sensor;
            Integer lens = characteristics.get(CameraCharacteristics.LENS_FACING);
            front = Objects.equals(lens, CameraCharacteristics.LENS_FACING_FRONT);
            int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            // Continuous-picture is preferred and ends the scan; auto is remembered but the scan
            // keeps looking for continuous-picture.
            if (afModes != null) for (int current : afModes) {
                if (current == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                    focusMode = current;
                    break;
                }
                if (current == CaptureRequest.CONTROL_AF_MODE_AUTO) {
                    focusMode = current;
                }
            }
            cameras.openCamera(chosen, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice opened) {
                    opening = false;
                    // The object was closed while the open was pending, so the new device is
                    // released instead of kept.
                    if (closed) { opened.close(); return; }
                    device = opened;
                    configure();
                }
                @Override public void onDisconnected(CameraDevice disconnected) {
                    disconnected.close();
                    if (!closed) fail("相机连接已中断，可关闭后重新打开；录音仍在继续");
                }
                @Override public void onError(CameraDevice failed, int code) {
                    failed.close();
                    if (closed) return;
                    // For in-use errors, the post-increment allows retries while the count is 0
                    // and 1, each 250 ms later; the third such error fails. opening is cleared so
                    // the retried open() passes its guard.
                    if ((code == CameraDevice.StateCallback.ERROR_CAMERA_IN_USE
                            || code == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE)
                            && openRetries++ < 2) {
                        opening = false;
                        main.postDelayed(() -> open(), 250);
                    } else {
                        fail(code == CameraDevice.StateCallback.ERROR_CAMERA_DISABLED
                                ? "系统已关闭相机访问，请在系统设置中开启；录音仍可继续"
                                : "相机未能打开，可能正被其他应用占用；录音仍可继续");
                    }
                }
            }, main);
        } catch (Exception e) {
            fail("无法打开相机，请检查权限或相机占用；录音仍可继续");
        }
    }

    /** Picks the largest size within 1600x1600, or the smallest size if none fits. */
    static Size chooseJpeg(Size[] sizes) {
        if (sizes == null || sizes.length == 0) throw new IllegalArgumentException("No JPEG sizes");
        Size smallest = sizes[0];
        Size best = null;
        for (Size current : sizes) {
            // Smallest is tracked by area, and the strict comparisons keep the earlier size on
            // ties; for {4000x3000, 1600x1200, 640x480} the result is 1600x1200, and for
            // {4000x3000, 1920x1080} it falls back to 1920x1080.
            if (area(current) < area(smallest)) smallest = current;
            if (current.getWidth() <= 1600 && current.getHeight() <= 1600
                    && (best == null || area(current) > area(best))) best = current;
        }
        return best == null ? smallest : best;
    }

    /** Picks the size closest to the target aspect ratio with a long side near 1280, avoiding sizes above 1920x1080. */
    static Size choosePreview(Size[] sizes, Size target) {
        if (sizes == null || sizes.length == 0) throw new IllegalArgumentException("No preview sizes");
        Size best = null;
        double bestScore = Double.MAX_VALUE;
        for (Size current : sizes) {
            // Aspect mismatch dominates (x10000), then distance of the long side from 1280, with a
            // 100000 penalty above 1920x1080. For a 1600x1200 target, 1280x960 scores 0 and
            // 1280x720 about 4444, and ties keep the earlier size.
            double score = Math.abs(current.getWidth() / (double) current.getHeight()
                    - target.getWidth() / (double) target.getHeight()) * 10000;
            score += Math.abs(Math.max(current.getWidth(), current.getHeight()) - 1280);
            if (Math.max(current.getWidth(), current.getHeight()) > 1920
                    || Math.min(current.getWidth(), current.getHeight()) > 1080) score += 100000;
            if (score < bestScore) {
                bestScore = score;
                best = current;
            }
        }
        return best;
    }

    private static long area(Size size) {
        // Widened to long so large sizes cannot overflow int multiplication.
        return (long) size.getWidth() * size.getHeight();
    }

    private void configure() {
        if (closed) return;
        try {
            SurfaceTexture texture = view.getSurfaceTexture();
            // Without a texture there is nothing to draw into, so the open device is left unused
            // and the state goes to FAILED.
            if (texture == null) { fail("相机预览尚未就绪，请重新打开"); return; }
            // Sets the preview stream's buffer size to previewSize before the Surface is made from
            // it.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            preview = new Surface(texture);
            // JPEG reader at the chosen still size holding two images; receiveImage closes each
            // one so slots are freed.
            reader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(),
                    ImageFormat.JPEG, 2);
            reader.setOnImageAvailableListener(CaptureCamera.this::receiveImage, main);
            // Applied now because previewSize has just become known; earlier transform calls
            // returned early.
            transform();
            // Both surfaces must be in the session; the repeating request targets only the
            // preview, and stills target only the reader.
            List<Surface> outputs = Arrays.asList(preview, reader.getSurface());
            device.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession configuredSession) {
                    if (closed) { configuredSession.close(); return; }
                    session = configuredSession;
                    try {
                        CaptureRequest.Builder request =
                                device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        request.addTarget(preview);
                        request.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
                        session.setRepeatingRequest(request.build(), null, main);
                        // Set only after the repeating request starts; fail clears it, and READY
                        // then follows on the next preview frame.
                        configured = true;
                    } catch (Exception e) {
                        fail("相机预览无法启动，可关闭后重试；录音仍可继续");
                    }
                }
                @Override public void onConfigureFailed(CameraCaptureSession failed) {
                    failed.close();
                    if (!closed) fail("设备无法建立相机预览，可关闭后重试；录音仍可继续");
                }
            }, main);
        } catch (Exception e) {
            fail("相机预览无法启动，可关闭后重试；录音仍可继续");
        }
    }

    private int rotationDegrees() {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Indexes by the display's rotation constant, so ROTATION_90 becomes 90 degrees.
        return new int[] {0, 90, 180, 270}[rotation];
    }

    private void transform() {
        // Skipped until a preview size exists and the view has been laid out; a later size change
        // calls it again.
        if (previewSize == null || view.getWidth() == 0 || view.getHeight() == 0) return;
        view.setTransform(previewTransform(view.getWidth(), view.getHeight(), previewSize,
                orientation, front, rotationDegrees()));
    }

    /** Scales the preview to fill the view, rotates it against the display rotation and mirrors front cameras. */
    static Matrix previewTransform(int width, int height, Size cameraSize, int sensorOrientation,
                                   boolean frontFacing, int rotationDegrees) {
        // Back cameras add the display rotation and front cameras subtract it; back sensor 90 at
        // rotation 0 gives 90, which is sideways, while rotation 90 gives 180, which is not.
        boolean sideways = ((sensorOrientation - (frontFacing ? 1 : -1) * rotationDegrees)
                + 360) % 180 != 0;
        float scaleX;
        float scaleY;
        if (sensorOrientation % 180 == 0) {
            scaleX = width / (float) (sideways ? cameraSize.getWidth() : cameraSize.getHeight());
            scaleY = height / (float) (sideways ? cameraSize.getHeight() : cameraSize.getWidth());
        } else {
            scaleX = width / (float) (sideways ? cameraSize.getHeight() : cameraSize.getWidth());
            scaleY = height / (float) (sideways ? cameraSize.getWidth() : cameraSize.getHeight());
        }
        // The larger factor fills the view and crops the overflow rather than letterboxing.
        float scale = Math.max(scaleX, scaleY);
        float centerX = width / 2f;
        float centerY = height / 2f;
        Matrix matrix = new Matrix();
        // Example: a 1080x1920 view, 1280x960 preview and back sensor 90 at rotation 0 give scaleX
        // 1.125 and scaleY 1.5, so x is stretched by 1.333 and y by 1.
        if (sideways) {
            matrix.setScale(scale / scaleX, scale / scaleY, centerX, centerY);
        } else {
            // Example: a 1920x1080 view at rotation 90 with back sensor 90 gives scaleX 1.5 and
            // scaleY 1.125, so x is scaled by 0.75 and y by about 1.78 before the -90 rotation.
            matrix.setScale((height / (float) width) / scaleY * scale,
                    (width / (float) height) / scaleX * scale, centerX, centerY);
        }
        matrix.postRotate(-rotationDegrees, centerX, centerY);
        // Mirroring comes after the rotation, so it flips the already-rotated picture
        // horizontally.
        if (frontFacing) matrix.postScale(-1, 1, centerX, centerY);
        return matrix;
    }

    void begin() {
        // A finish still waiting for the previous recording's capture gets its frames now.
        if (draining) completeFinish();
        // Any capture still in flight from the previous recording now has a stale flightId and is
        // discarded on arrival.
        recordingId++;
        frames.clear();
        collecting = true;
        draining = false;
        // Zero disables the throttle in sampleNow, so the first sample is taken right away.
        lastSampleAt = 0;
        main.removeCallbacks(periodic);
        // Only starts immediately when READY; otherwise the texture-update listener starts
        // sampling.
        if (isReady()) sampleNow();
    }

    private void scheduleNextSample() {
        main.removeCallbacks(periodic);
        if (!collecting || closed || frames.size() >= MAX_CAPTURED_FRAMES) return;
        long elapsed = SystemClock.elapsedRealtime() - lastSampleAt;
        // The delay is measured from the last request; for a sample taken 300 ms ago the next runs
        // in 900 ms, and it is never under 1 ms.
        main.postDelayed(periodic, Math.max(1, SAMPLE_INTERVAL_MS - elapsed));
    }

    private void sampleNow() {
        if (closed || !configured || !isReady() || inFlight || session == null
                || frames.size() >= MAX_CAPTURED_FRAMES) return;
        long now = SystemClock.elapsedRealtime();
        // Calls that arrive too early, such as a READY callback right after a sample, only
        // reschedule.
        if (lastSampleAt != 0 && now - lastSampleAt < SAMPLE_INTERVAL_MS) {
            scheduleNextSample();
            return;
        }
        // Stamped before the request, so failed captures also count toward the interval.
        lastSampleAt = now;
        try {
            CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            request.addTarget(reader.getSurface());
            request.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
            int displayRotation = rotationDegrees();
            // Back cameras add the display rotation and front cameras subtract it; back sensor 90
            // at rotation 0 gives 90, and front sensor 270 at rotation 90 gives 0.
            request.set(CaptureRequest.JPEG_ORIENTATION,
                    (orientation + (front ? displayRotation : -displayRotation) + 360) % 360);
            request.setTag(recordingId);
            flightId = recordingId;
            // Blocks further requests until receiveImage sees an image or the capture fails.
            inFlight = true;
            session.capture(request.build(), new CameraCaptureSession.CaptureCallback() {
                @Override public void onCaptureFailed(CameraCaptureSession captureSession,
                                                      CaptureRequest failedRequest,
                                                      CaptureFailure failure) {
                    inFlight = false;
                    if (!closed) {
                        error.accept("本次画面未能拍摄，原音仍在继续保存");
                        // While finish is waiting, a failure ends the wait now instead of at the
                        // timeout.
                        if (draining) completeFinish(); else scheduleNextSample();
                    }
                }
            }, main);
            // If the image is still pending when the tick fires, sampleNow returns early and
            // receiveImage reschedules.
            scheduleNextSample();
        } catch (Exception e) {
            inFlight = false;
            error.accept("本次画面未能拍摄，原音仍在继续保存");
            // Synchronous failures follow the same path as asynchronous capture failures.
            if (draining) completeFinish(); else scheduleNextSample();
        }
    }

    private void receiveImage(ImageReader source) {
        if (closed) return;
        boolean received = false;
        // Try-with-resources closes the image, returning its slot to the two-image reader.
        try (Image image = source.acquireLatestImage()) {
            if (image == null) return;
            received = true;
            // draining counts because finish has already cleared collecting; a changed recordingId
            // or a full list drops the bytes.
            if ((collecting || draining) && flightId == recordingId
                    && frames.size() < MAX_CAPTURED_FRAMES) {
                // A JPEG image carries its encoded bytes in a single plane.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                frames.add(bytes);
            }
        } catch (IllegalStateException e) {
            if (!closed) error.accept("本次画面未能读取，原音已保留");
        } finally {
            // inFlight is released only when an image was actually acquired.
            if (received) {
                inFlight = false;
                if (draining) completeFinish(); else if (collecting) scheduleNextSample();
            }
        }
    }

    void finish(Consumer<List<byte[]>> callback) {
        main.removeCallbacks(periodic);
        // Gives a recording with no frames one last capture attempt. The periodic tick this posts
        // does nothing because collecting is false when it runs.
        if (frames.isEmpty() && collecting && !inFlight && isReady()) sampleNow();
        collecting = false;
        draining = true;
        finishCallback = callback;
        // Waits at most one interval for the pending image; receiveImage, a capture failure or
        // fail may complete sooner.
        if (inFlight) main.postDelayed(finishTimeout, SAMPLE_INTERVAL_MS);
        else completeFinish();
    }

    private void completeFinish() {
        // May be reached from the timeout, an image, a failure or close; nulling the callback
        // means only the first call delivers, and later calls just clear frames.
        main.removeCallbacks(finishTimeout);
        Consumer<List<byte[]>> callback = finishCallback;
        finishCallback = null;
        draining = false;
        // A new list built from the current frames, so clearing frames afterwards does not empty
        // what the callback receives.
        List<byte[]> review = evenlySelected(frames, MAX_REVIEW_FRAMES);
        frames.clear();
        if (callback != null) callback.accept(review);
    }

    /** Deterministically spreads selected frames from beginning to end. */
    static <T> List<T> evenlySelected(List<T> source, int limit) {
        // Example: 12 frames with limit 5 pick indices 11*i/4 = 0, 2, 5, 8, 11; limit 1 picks only
        // index 0, because the divisor is kept at least 1.
        if (limit <= 0) return new ArrayList<>();
        if (source.size() <= limit) return new ArrayList<>(source);
        List<T> selected = new ArrayList<>();
        for (int index = 0; index < limit; index++) {
            selected.add(source.get((source.size() - 1) * index / Math.max(1, limit - 1)));
        }
        return selected;
    }

    /**
     * Raising the id drops an in-flight image from this recording; a finish already waiting is
     * left to its own completion path.
     */
    void cancel() {
        collecting = false;
        recordingId++;
        frames.clear();
        main.removeCallbacks(periodic);
    }

    private void fail(String message) {
        Log.w("TorriTraCamera", message);
        // Clearing opening allows a later open() to pass its guard, and clearing configured stops
        // sampleNow from issuing requests.
        opening = false;
        configured = false;
        setState(State.FAILED);
        error.accept(message);
        // A finish waiting on a capture is delivered now with whatever frames exist.
        if (draining) completeFinish();
    }

    void close() {
        // Idempotent; after this, the closed flag turns pending callbacks and listener calls into
        // no-ops.
        if (closed) return;
        closed = true;
        collecting = false;
        configured = false;
        main.removeCallbacks(periodic);
        main.removeCallbacks(finishTimeout);
        // Session first, then device, then reader and preview surface, so no stream still targets
        // a released surface.
        if (session != null) session.close();
        if (device != null) device.close();
        if (reader != null) reader.close();
        if (preview != null) preview.release();
        session = null;
        device = null;
        reader = null;
        preview = null;
        setState(State.CLOSED);
        // A pending finish still receives the frames collected so far; otherwise they are
        // discarded.
        if (finishCallback != null) completeFinish();
        else frames.clear();
    }
}
