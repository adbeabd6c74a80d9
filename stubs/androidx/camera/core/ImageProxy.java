// A stand-in for CameraX's ImageProxy (androidx.camera:camera-core), because the real CameraX
// needs a device camera and cannot run on the JVM: one camera frame handed to an analyzer.
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}
