// A stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle), because the
// real one needs a camera implementation (camera-camera2) and a device camera, neither of which
// runs on the JVM. It keeps the use cases bound to a lifecycle owner, one provider per process.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<UseCase> bound = new ArrayList<>();
    private CameraSelector selector;
    private LifecycleOwner owner;

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    /**
     * Records the call and opens no camera; CameraX returns a Camera and throws when a use case is
     * already bound to another lifecycle.
     */
    public synchronized void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        this.owner = owner;
        this.selector = selector;
        bound.addAll(Arrays.asList(useCases));
    }

    public synchronized void unbindAll() {
        bound.clear();
        owner = null;
        selector = null;
    }
}
