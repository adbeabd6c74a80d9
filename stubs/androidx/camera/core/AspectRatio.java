// A stand-in for CameraX's AspectRatio (androidx.camera:camera-core), because the real CameraX
// needs a device camera and cannot run on the JVM; only the constant the project uses.
package androidx.camera.core;

public final class AspectRatio {
    public static final int RATIO_4_3 = 0;
    public static final int RATIO_16_9 = 1;

    private AspectRatio() {
    }
}
