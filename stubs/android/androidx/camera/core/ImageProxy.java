// Stand-in for CameraX (androidx.camera, not served here): the phone camera is a device, so this keeps only
// the members the app calls; taking a picture writes a solid-colour JPEG photo file.
package androidx.camera.core;

/** One camera frame; the analyzer must close it. */
public interface ImageProxy extends AutoCloseable {
    @Override
    void close();
}
