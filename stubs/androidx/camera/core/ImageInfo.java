// A stand-in for CameraX's ImageInfo (androidx.camera:camera-core), because the real CameraX needs
// a device camera and cannot run on the JVM: the rotation of a frame.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
