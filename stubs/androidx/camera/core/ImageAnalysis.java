// A stand-in for CameraX's ImageAnalysis (androidx.camera:camera-core), because the real CameraX
// needs a device camera and cannot run on the JVM: it keeps the analyzer, and frames that the
// camera (here: the caller of deliver) hands over reach it on the analyzer's executor.
package androidx.camera.core;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int STRATEGY_BLOCK_PRODUCER = 1;

    private final int backpressureStrategy;
    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis(int backpressureStrategy) {
        this.backpressureStrategy = backpressureStrategy;
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** What the camera does with each frame: passes it to the analyzer, if one is set. */
    public void deliver(ImageProxy frame) {
        if (analyzer == null) {
            frame.close();
            return;
        }
        final Analyzer a = analyzer;
        executor.execute(() -> a.analyze(frame));
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        private int backpressureStrategy = STRATEGY_KEEP_ONLY_LATEST;

        public Builder setBackpressureStrategy(int strategy) {
            this.backpressureStrategy = strategy;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(backpressureStrategy);
        }
    }
}
