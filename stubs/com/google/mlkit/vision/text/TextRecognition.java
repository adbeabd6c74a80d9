// A stand-in for ML Kit's TextRecognition (com.google.mlkit:text-recognition, not on Maven
// Central), because ML Kit cannot run here: hands out a recogniser.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
