// A stand-in for ML Kit's TextRecognizer (com.google.mlkit:text-recognition, not on Maven
// Central), because ML Kit's model cannot run here. It cannot read pixels: it "sees" the text
// blocks placed in front of the camera with place(), and answers each frame with them.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextRecognizer {
    private static final List<Text.TextBlock> inView = new ArrayList<>();

    TextRecognizer() {
    }

    /** Puts these blocks in front of the camera, in place of what was there. */
    public static synchronized void place(Text.TextBlock... blocks) {
        inView.clear();
        inView.addAll(Arrays.asList(blocks));
    }

    public Task<Text> process(InputImage image) {
        // The task is complete before process returns, whereas ML Kit recognises in the
        // background.
        Task<Text> task = new Task<>();
        if (image == null) {
            task.setException(new IllegalArgumentException("No image"));
        } else {
            synchronized (TextRecognizer.class) {
                task.setResult(new Text(inView));
            }
        }
        return task;
    }
}
