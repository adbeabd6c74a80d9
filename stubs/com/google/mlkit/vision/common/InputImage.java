// A stand-in for ML Kit's InputImage (com.google.mlkit:vision-common, not on Maven Central),
// because ML Kit cannot run here: it wraps a camera frame and its rotation.
package com.google.mlkit.vision.common;

import android.media.Image;

public class InputImage {
    private final Image mediaImage;
    private final int rotationDegrees;

    private InputImage(Image mediaImage, int rotationDegrees) {
        this.mediaImage = mediaImage;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        // Takes any rotation; ML Kit rejects rotations other than 0, 90, 180 and 270.
        return new InputImage(image, rotationDegrees);
    }

    /** Width and height as the recogniser sees them, i.e. after the rotation. */
    public int getWidth() {
        return rotationDegrees % 180 == 0 ? mediaImage.getWidth() : mediaImage.getHeight();
    }

    public int getHeight() {
        return rotationDegrees % 180 == 0 ? mediaImage.getHeight() : mediaImage.getWidth();
    }
}
