// A stand-in for ML Kit's TextRecognizerOptions (com.google.mlkit:text-recognition, not on Maven
// Central), because ML Kit cannot run here: the Latin script options.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
