// A stand-in for ML Kit's Text (com.google.mlkit:text-recognition, not on Maven Central), because
// ML Kit cannot run here: the recognised text as blocks, each with its box in the image.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Text {
    private final List<TextBlock> textBlocks;

    public Text(List<TextBlock> textBlocks) {
        this.textBlocks = new ArrayList<>(textBlocks);
    }

    /** All blocks, one a line. */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (TextBlock b : textBlocks) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(b.getText());
        }
        return sb.toString();
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static class TextBlock {
        private final String text;
        private final Rect boundingBox;

        public TextBlock(String text, Rect boundingBox) {
            this.text = text;
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }
    }
}
