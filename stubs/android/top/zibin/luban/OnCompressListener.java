// Stand-in for Luban (top.zibin.luban, image compression library, not served here): compresses an image into a
// JPEG file for real (sampled decode + quality 60, as Luban does) and reports on the main thread.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
