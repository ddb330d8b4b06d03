// Stand-in for CameraX (androidx.camera, not served here): the phone camera is a device, so this keeps only
// the members the app calls; taking a picture writes a solid-colour JPEG photo file.
package androidx.camera.core;

/** A camera use case; bound while a ProcessCameraProvider has it bound to a lifecycle. */
public abstract class UseCase {
    boolean bound;

    public void setBound(boolean bound) {
        this.bound = bound;
    }
}
