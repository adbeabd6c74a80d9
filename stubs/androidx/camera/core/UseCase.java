// A stand-in for CameraX's UseCase (androidx.camera:camera-core), because the real CameraX needs a
// device camera and cannot run on the JVM: the common type of Preview and ImageAnalysis.
package androidx.camera.core;

public abstract class UseCase {
}
