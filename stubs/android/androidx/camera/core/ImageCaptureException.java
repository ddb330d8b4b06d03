// Stand-in for CameraX (androidx.camera, not served here): the phone camera is a device, so this keeps only
// the members the app calls; taking a picture writes a solid-colour JPEG photo file.
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    public ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
