import java.util.Vector;

// The animation data that AnimationPlayer reads, built by AnimationFactory from a pack entry
public final class Animation {
    public int width;
    public int height;
    // per animation: its first and last frame
    public int[] animFrames;
    // per frame: frame id, duration in ticks, dx, dy
    public short[] frames;
    // per frame id: start and end in frameParts
    public int[] framePartRanges;
    // per part: index, x, y, type
    public int[] frameParts;
    public int[] markerSizes;
    public int[] modules;
    public int[] lines;
    public int[] arcs;
    public int[] rects;
    public int[] roundRects;
    public boolean splitImages = false;
    public Vector images;
    public int[] moduleOffsets;
}
