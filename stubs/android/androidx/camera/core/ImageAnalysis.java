// Stand-in for CameraX (androidx.camera, not served here): the phone camera is a device, so this keeps only
// the members the app calls; taking a picture writes a solid-colour JPEG photo file.
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

/** Frame analysis use case. The stand-in camera delivers no frames, so the analyzer is only kept. */
public final class ImageAnalysis extends UseCase {
    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Analyzer analyzer;
    private Executor executor;

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public static final class Builder {
        public Builder setTargetResolution(Size size) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
