// A stand-in for CameraX's Preview (androidx.camera:camera-core), because the real CameraX needs a
// device camera and cannot run on the JVM: it keeps the aspect ratio and the surface provider.
package androidx.camera.core;

public final class Preview extends UseCase {
    private final int targetAspectRatio;
    private SurfaceProvider surfaceProvider;

    private Preview(int targetAspectRatio) {
        this.targetAspectRatio = targetAspectRatio;
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        // Only stores the provider; with CameraX the provider is then asked for a surface and the
        // preview starts streaming into it.
        this.surfaceProvider = surfaceProvider;
    }

    /** Where the preview frames are drawn (a PreviewView). */
    public interface SurfaceProvider {
    }

    public static final class Builder {
        private int targetAspectRatio = AspectRatio.RATIO_4_3;

        public Builder setTargetAspectRatio(int aspectRatio) {
            this.targetAspectRatio = aspectRatio;
            return this;
        }

        public Preview build() {
            return new Preview(targetAspectRatio);
        }
    }
}
