// Stand-in for Google vision text recognition: an image frame handed to a detector, with its metadata.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {
    private final Metadata metadata = new Metadata();
    private ByteBuffer imageData;

    private Frame() {
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public static class Metadata {
        private int width;
        private int height;
        private int format;
        private int rotation;
        private int id;
        private long timestampMillis;

        public int getId() {
            return id;
        }

        public long getTimestampMillis() {
            return timestampMillis;
        }
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.imageData = data;
            frame.metadata.width = width;
            frame.metadata.height = height;
            frame.metadata.format = format;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            frame.metadata.timestampMillis = timestampMillis;
            return this;
        }

        public Builder setId(int id) {
            frame.metadata.id = id;
            return this;
        }

        /** Quarter turns, 0 to 3. */
        public Builder setRotation(int rotation) {
            frame.metadata.rotation = rotation;
            return this;
        }

        /**
         * Returns the frame even when no image data was set, whereas Google's Frame.Builder.build
         * throws IllegalStateException.
         */
        public Frame build() {
            return frame;
        }
    }
}
