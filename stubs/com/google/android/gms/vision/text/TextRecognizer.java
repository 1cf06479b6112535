// Stand-in for Google vision text recognition: no OCR engine is served, so detect() reads the text of the scene in front
// of the camera, which the start console or a test sets with setScene.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class TextRecognizer {
    private static volatile String scene;

    private TextRecognizer() {
    }

    /** Puts a scene with this text in front of the camera; null or empty for a scene without text. */
    public static void setScene(String text) {
        scene = text;
    }

    /** The scene's text as blocks, one per paragraph (paragraphs are parted by blank lines). */
    public SparseArray<TextBlock> detect(Frame frame) {
        // Ignores the frame, even null; Mobile Vision's detect throws on a null frame.
        SparseArray<TextBlock> blocks = new SparseArray<>();
        String text = scene;
        if (text != null) {
            for (String paragraph : text.split("\\n\\s*\\n")) {
                if (!paragraph.trim().isEmpty()) {
                    blocks.append(blocks.size(), new TextBlock(paragraph.trim()));
                }
            }
        }
        return blocks;
    }

    /** Nothing native is held, so there is nothing to free. */
    public void release() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
