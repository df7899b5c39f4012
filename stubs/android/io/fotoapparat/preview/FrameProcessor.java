// Small replacement for the Fotoapparat camera library: receives the preview frames off the main thread.
package io.fotoapparat.preview;

public interface FrameProcessor {
    void process(Frame frame);
}
