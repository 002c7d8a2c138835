/*
 * Builds an Animation from a binary pack entry read through a DataInputStream. It reads the width
 * and height, then ten length-prefixed int tables in field order, narrowing the frame table to
 * shorts. It then attaches each given frame image as its own image set, one per module offset.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Reads an animation entry: width and height, then each table as an int count and its ints,
// in the order of Animation's fields; modules refer to the frame images by their order
public final class AnimationFactory {

    public static Animation create(InputStream in, Image[] frames, int[] frameIds, boolean flag, int mode) throws IOException {
        DataInputStream stream = new DataInputStream(in);
        Animation animation = new Animation();
        try {
            animation.width = stream.readInt();
            animation.height = stream.readInt();
            animation.animFrames = readTable(stream);
            // Each frame value is cast to short, so any value outside the 16-bit signed range
            // wraps.
            int[] frameTable = readTable(stream);
            animation.frames = new short[frameTable.length];
            for (int i = 0; i < frameTable.length; i++) {
                animation.frames[i] = (short) frameTable[i];
            }
            animation.framePartRanges = readTable(stream);
            animation.frameParts = readTable(stream);
            animation.markerSizes = readTable(stream);
            animation.modules = readTable(stream);
            animation.lines = readTable(stream);
            animation.arcs = readTable(stream);
            animation.rects = readTable(stream);
            animation.roundRects = readTable(stream);
        } finally {
            stream.close();
        }
        animation.images = new Vector();
        // Starts at all zeros, one offset per supplied image.
        animation.moduleOffsets = new int[frames.length];
        for (int i = 0; i < frames.length; i++) {
            // One single-image array per frame keeps images in the order modules refer to them.
            animation.images.addElement(new Image[] {frames[i]});
        }
        return animation;
    }

    private static int[] readTable(DataInputStream stream) throws IOException {
        // Reads an int count, then that many ints. A negative count throws
        // NegativeArraySizeException, and a short stream throws EOFException.
        int[] table = new int[stream.readInt()];
        for (int i = 0; i < table.length; i++) {
            table[i] = stream.readInt();
        }
        return table;
    }
}
