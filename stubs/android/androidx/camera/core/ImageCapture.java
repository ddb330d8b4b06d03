// Stand-in for CameraX (androidx.camera, not served here): the phone camera is a device, so this keeps only
// the members the app calls; taking a picture writes a solid-colour JPEG photo file.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Size;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

/**
 * Still capture. takePicture writes a JPEG of the target resolution (480x640 by default; width and height
 * swap for rotation 90/270) filled with one colour per shot, on the given executor, then calls back; when
 * the use case is not bound it reports an error, as the real camera does.
 */
public final class ImageCapture extends UseCase {
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;

    private static final int[] SHOT_COLORS = {0xFF3F7FBF, 0xFF7FBF3F, 0xFFBF3F7F, 0xFFBFA03F};
    private static int shots;

    /**
     * The flash mode is only stored in this stub and never changes the saved picture. CameraX uses
     * it to fire the flash when taking a picture.
     */
    private int flashMode;
    private int targetRotation;
    private final Size resolution;

    private ImageCapture(int flashMode, int targetRotation, Size resolution) {
        this.flashMode = flashMode;
        this.targetRotation = targetRotation;
        this.resolution = resolution;
    }

    public int getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
    }

    public int getTargetRotation() {
        return targetRotation;
    }

    public void setTargetRotation(int targetRotation) {
        this.targetRotation = targetRotation;
    }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        executor.execute(() -> {
            if (!bound) {
                callback.onError(new ImageCaptureException("Not bound to a valid Camera", null));
                return;
            }
            boolean landscape = targetRotation == Surface.ROTATION_90 || targetRotation == Surface.ROTATION_270;
            int w = landscape ? resolution.getHeight() : resolution.getWidth();
            int h = landscape ? resolution.getWidth() : resolution.getHeight();
            Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            photo.eraseColor(SHOT_COLORS[shots++ % SHOT_COLORS.length]);
            try (OutputStream out = new FileOutputStream(options.file)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (Exception e) {
                callback.onError(new ImageCaptureException("Cannot save capture result to " + options.file, e));
                return;
            } finally {
                photo.recycle();
            }
            callback.onImageSaved(new OutputFileResults(Uri.fromFile(options.file)));
        });
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileResults {
        private final Uri savedUri;

        OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() {
            return savedUri;
        }
    }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class Builder {
        private int flashMode = FLASH_MODE_OFF;
        private int targetRotation = Surface.ROTATION_0;
        private Size resolution = new Size(480, 640);

        /**
         * The capture mode is ignored in this stub, unlike CameraX, whose builder keeps it to
         * trade latency against quality.
         */
        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public Builder setFlashMode(int flashMode) {
            this.flashMode = flashMode;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            this.targetRotation = rotation;
            return this;
        }

        public Builder setTargetResolution(Size size) {
            this.resolution = size;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(flashMode, targetRotation, resolution);
        }
    }
}
