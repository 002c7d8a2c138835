/*
 * Turns the text sources into up to 150 numbered byte entries and packs them back to back into one
 * file with an offset index. main fills the slots in a fixed order: string tables 0–5, the glyph
 * table at 8, glyph strips at 9–12, then palettes and PNGs from images.txt, the dancer animations,
 * the HUD animation at 99, and the dance tracks and MIDI tune at 134 and 133. Animations are
 * gathered in Anim, whose flat int tables are filled through nested begin/end calls from figure,
 * sprites and hud. The tables are written with DataOutputStream, so they are big-endian, and any
 * slot left null becomes a zero-length entry.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Builds the game's resource pack from the readable sources in src/pack: the string tables,
 * the fonts, the placeholder images, the dancers, the HUD, the dance tracks and the music. Writes /pak.idx (each entry's start, then the end),
 * /FILE (the pack files' names), /FILE_OFF (their starts) and the pack file, as AssetCache reads them.
 * Run by the build: java PackTool.java SOURCE_DIR OUTPUT_DIR
 */
public class PackTool {
    /**
     * Fixes the size of the slot array; any id read from a source must be below it, and pak.idx
     * gets ENTRIES + 1 offsets.
     */
    static final int ENTRIES = 150;
    static final int STRING_COUNT = 268;
    /**
     * A language's position here is also its entry index, so en goes to entry 0 and pt to entry 5.
     */
    static final String[] LANGUAGES = {"en", "de", "fr", "es", "it", "pt"};
    static final int GLYPHS = 8;
    // normal, dim, selected, digits
    static final int[] FONT_IMAGES = {9, 10, 11, 12};
    /**
     * Parallel to FONT_IMAGES: strip f is drawn in FONT_COLOURS[f] and stored at entry
     * FONT_IMAGES[f].
     */
    static final int[] FONT_COLOURS = {0xffffff, 0x707070, 0xffc000, 0xffffff};
    static final String PACK_FILE = "/pack.bin";
    static final int HUD = 99;
    static final int MUSIC = 133;
    static final int TRACKS = 134;

    /**
     * Expects the source and output directories as the first two arguments. Later steps replace
     * whatever an earlier step put at the same index, so the HUD, music and tracks win over an
     * image or sprite line given one of those ids.
     */
    public static void main(String[] args) throws IOException {
        Path source = Paths.get(args[0]);
        Path output = Paths.get(args[1]);
        byte[][] entries = new byte[ENTRIES][];
        for (int i = 0; i < LANGUAGES.length; i++) {
            entries[i] = strings(source.resolve("strings/" + LANGUAGES[i] + ".txt"));
        }
        fonts(entries);
        images(source.resolve("images.txt"), entries, output);
        sprites(source.resolve("dancer.txt"), entries);
        entries[HUD] = hud().toBytes();
        song(source.resolve("song.txt"), entries);
        write(output, entries);
    }

    static List<String> lines(Path file) throws IOException {
        return Files.readAllLines(file, StandardCharsets.UTF_8);
    }

    /**
     * Only a '#' in the first column marks a comment, since the check runs on the untrimmed line;
     * a blank or whitespace-only line is skipped.
     */
    static boolean isData(String line) {
        return !line.trim().isEmpty() && !line.startsWith("#");
    }

    // 268 writeUTF strings; a line is id=text
    static byte[] strings(Path file) throws IOException {
        // Indexed by string id. An id outside 0..267 throws, and a line with no '=' makes
        // substring throw. A duplicate id keeps the later line.
        String[] table = new String[STRING_COUNT];
        for (String line : lines(file)) {
            if (isData(line)) {
                int eq = line.indexOf('=');
                // The text after '=' is kept untrimmed, so spaces after the equals sign stay in
                // the string.
                table[Integer.parseInt(line.substring(0, eq).trim())] = line.substring(eq + 1);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String text : table) {
            // Ids with no line are written as empty strings, so the entry always holds exactly 268
            // strings in id order.
            out.writeUTF(text == null ? "" : text);
        }
        return bytes.toByteArray();
    }

    // one glyph strip per colour, and the glyph table (x, y, w, h per character code) they share
    static void fonts(byte[][] entries) throws IOException {
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics metrics = probe.getFontMetrics(font);
        // Every glyph uses this full line height, so glyphs of one strip line up on a single
        // baseline.
        int height = metrics.getAscent() + metrics.getDescent();
        int[] x = new int[256];
        int[] width = new int[256];
        int total = 0;
        for (int c = 0; c < 256; c++) {
            // Control codes, space, DEL and 127–160 get width 0, so they take no room in the strip
            // and are not drawn.
            boolean printable = c > 32 && c < 127 || c > 160;
            // x is the running sum of earlier widths. For example, if codes 33 and 34 were 3 and 4
            // pixels wide, code 33 starts at 0, code 34 at 3 and code 35 at 7.
            x[c] = total;
            width[c] = printable ? metrics.charWidth((char) c) : 0;
            total += width[c];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A fixed header is written before the 256 records, each of which is four shorts.
        out.writeInt(0);
        out.writeByte(0x0f);
        out.writeShort(256);
        for (int c = 0; c < 256; c++) {
            out.writeShort(x[c]);
            // y is always 0 because all glyphs sit in one row.
            out.writeShort(0);
            out.writeShort(width[c]);
            out.writeShort(height);
        }
        entries[GLYPHS] = bytes.toByteArray();
        for (int f = 0; f < FONT_IMAGES.length; f++) {
            // Each colour gets a fresh transparent strip total pixels wide, so all four strips
            // share the one glyph table.
            BufferedImage strip = new BufferedImage(total, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = strip.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(font);
            g.setColor(new Color(FONT_COLOURS[f]));
            for (int c = 0; c < 256; c++) {
                if (width[c] > 0) {
                    // Drawing at the ascent puts each glyph's top at y 0 and its descent inside
                    // the height.
                    g.drawString(String.valueOf((char) c), x[c], metrics.getAscent());
                }
            }
            g.dispose();
            entries[FONT_IMAGES[f]] = png(strip);
        }
    }

    // a line is: id width height rrggbb [indexed rrggbb] ..., or: id palette rrggbb rrggbb ...;
    // an id that is a path names a file of its own
    static void images(Path file, byte[][] entries, Path output) throws IOException {
        for (String line : lines(file)) {
            if (!isData(line)) {
                continue;
            }
            String[] f = line.trim().split("\\s+");
            // The palette entry is the ASCII tag followed by three bytes per colour, so "40
            // palette ff0000 00ff00" stores 10 bytes at entry 40.
            if (f[1].equals("palette")) {
                ByteArrayOutputStream palette = new ByteArrayOutputStream();
                palette.write("PLTE".getBytes(StandardCharsets.US_ASCII));
                // Stops at the first token that is not six hex digits, so anything after that
                // token is ignored.
                for (int i = 2; i < f.length && f[i].matches("[0-9a-fA-F]{6}"); i++) {
                    int rgb = Integer.parseInt(f[i], 16);
                    palette.write(rgb >> 16);
                    palette.write(rgb >> 8 & 0xff);
                    palette.write(rgb & 0xff);
                }
                entries[Integer.parseInt(f[0])] = palette.toByteArray();
                continue;
            }
            int w = Integer.parseInt(f[1]);
            int h = Integer.parseInt(f[2]);
            int rgb = Integer.parseInt(f[3], 16);
            BufferedImage image;
            // A two-colour image with 1 bit per pixel: index 0 is the first colour and index 1 the
            // second. A new image is all zeros, so the upper half already shows the first colour
            // without drawing.
            if (f.length > 4 && f[4].equals("indexed")) {
                int second = Integer.parseInt(f[5], 16);
                byte[] r = {(byte) (rgb >> 16), (byte) (second >> 16)};
                byte[] gr = {(byte) (rgb >> 8), (byte) (second >> 8)};
                byte[] b = {(byte) rgb, (byte) second};
                image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 2, r, gr, b));
                // the lower half in the second colour
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(second));
                // The fill starts at h / 2 and covers the rounded-up half, so for h = 5 rows 2 to
                // 4 take the second colour.
                g.fillRect(0, h / 2, w, h - h / 2);
                g.dispose();
            } else {
                image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(rgb));
                g.fillRect(0, 0, w, h);
                g.dispose();
            }
            // Such an image goes to a file under the output directory instead of the pack, with
            // its folders created first.
            if (f[0].contains("/")) {
                Files.createDirectories(output.resolve(f[0]).getParent());
                Files.write(output.resolve(f[0]), png(image));
            } else {
                entries[Integer.parseInt(f[0])] = png(image);
            }
        }
    }

    // Animation data in AnimationFactory's format: shapes only, each frame its own parts
    static class Anim {
        final int width;
        final int height;
        /**
         * One pair per animation: its first and last frame index, counted in four-int frames.
         */
        final List<Integer> animFrames = new ArrayList<>();
        /**
         * Four ints per frame: the index of its part range, its ticks, dx and dy.
         */
        final List<Integer> frames = new ArrayList<>();
        /**
         * Pairs of start and end positions in parts, counted in ints, with the end exclusive.
         */
        final List<Integer> partRanges = new ArrayList<>();
        /**
         * Four ints per part: the index of its shape record in the table its type selects, then x,
         * y and the type.
         */
        final List<Integer> parts = new ArrayList<>();
        /**
         * Shape tables whose record sizes are three ints for lines, five for arcs and three for
         * rectangles; a part's index counts records, not ints.
         */
        final List<Integer> lines = new ArrayList<>();
        final List<Integer> arcs = new ArrayList<>();
        final List<Integer> rects = new ArrayList<>();
        /**
         * Where in parts the frame under construction began; it is set by beginFrame and read by
         * endFrame.
         */
        int partStart;

        Anim(int width, int height) {
            this.width = width;
            this.height = height;
        }

        void beginAnimation() {
            // The next frame's index becomes the animation's first. For example, an animation
            // begun after 20 frames and given 4 more is stored as 20 and 23.
            animFrames.add(frames.size() / 4);
        }

        void endAnimation() {
            // Records the last frame added. With no frames in between, the pair comes out as first
            // and first - 1.
            animFrames.add(frames.size() / 4 - 1);
        }

        void beginFrame() {
            partStart = parts.size();
        }

        void endFrame(int ticks, int dx, int dy) {
            // Adding this index before the pair is appended makes it the index of the range this
            // frame is about to get.
            frames.add(partRanges.size() / 2);
            frames.add(ticks);
            frames.add(dx);
            frames.add(dy);
            partRanges.add(partStart);
            partRanges.add(parts.size());
        }

        void part(int index, int x, int y, int type) {
            parts.add(index);
            parts.add(x);
            parts.add(y);
            parts.add(type);
        }

        void line(int x1, int y1, int x2, int y2, int rgb) {
            // The record index is taken before the record is appended, so it is the new record's
            // position; 5 marks a line part.
            part(lines.size() / 3, x1, y1, 5);
            lines.add(x2);
            lines.add(y2);
            lines.add(rgb);
        }

        void disc(int x, int y, int w, int h, int rgb) {
            // A full 0 to 360 sweep, so every disc is a closed filled-in ellipse; 3 marks an arc
            // part.
            part(arcs.size() / 5, x, y, 3);
            arcs.add(w);
            arcs.add(h);
            arcs.add(0);
            arcs.add(360);
            arcs.add(rgb);
        }

        void rect(int x, int y, int w, int h, int rgb, boolean filled) {
            // 9 marks a filled rectangle and 7 an outline.
            part(rects.size() / 3, x, y, filled ? 9 : 7);
            rects.add(w);
            rects.add(h);
            rects.add(rgb);
        }

        byte[] toBytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(width);
            out.writeInt(height);
            List<Integer> none = new ArrayList<>();
            // Ten tables each prefixed by their int count, not their record count. The empty list
            // fills the slots no shape here uses, so they are written as count 0.
            for (List<Integer> table : List.of(animFrames, frames, partRanges, parts, none, none, lines, arcs, rects, none)) {
                out.writeInt(table.size());
                for (int value : table) {
                    out.writeInt(value);
                }
            }
            return bytes.toByteArray();
        }
    }

    static int[] point(String text) {
        String[] xy = text.split(",");
        return new int[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
    }

    // the stick figure of a pose: head, body, arms and legs, the limbs two pixels wide
    static void figure(Anim anim, String[] pose, int body, int limbs) {
        // pose[0] is the pose's name and 1–4 the limb end points "x,y". A sixth token moves the
        // hip from its default of -20.
        int hip = pose.length > 5 ? Integer.parseInt(pose[5]) : -20;
        // With the default hip the neck is at -38, and the head disc spans y -50 to -38, sitting
        // on the neck.
        int neck = hip - 18;
        anim.disc(-6, neck - 12, 12, 12, body);
        anim.line(0, neck, 0, hip, body);
        anim.line(1, neck, 1, hip, body);
        for (int i = 1; i <= 4; i++) {
            int[] end = point(pose[i]);
            // Limbs 1 and 2 are arms hung three pixels below the neck; limbs 3 and 4 are legs from
            // the hip.
            int fromY = i <= 2 ? neck + 3 : hip;
            anim.line(0, fromY, end[0], end[1], limbs);
            // Each stroke is doubled one pixel to the right, which gives the two-pixel width; the
            // body is drawn the same way.
            anim.line(1, fromY, end[0] + 1, end[1], limbs);
        }
    }

    static void sprites(Path file, byte[][] entries) throws IOException {
        // Poses and animation sets are gathered from the whole file before any sprite is built, so
        // their lines may come before or after the sprite lines that use them.
        Map<String, String[]> poses = new HashMap<>();
        Map<String, TreeMap<Integer, String[]>> sets = new HashMap<>();
        List<String[]> sprites = new ArrayList<>();
        for (String line : lines(file)) {
            if (!isData(line)) {
                continue;
            }
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("pose")) {
                poses.put(f[1], java.util.Arrays.copyOfRange(f, 1, f.length));
            } else if (f[0].equals("sprite")) {
                sprites.add(f);
            } else if (f[0].equals("anim")) {
                // An "anim SET N frames..." line adds animation N to a set. The TreeMap emits them
                // in ascending N, and a repeated N replaces the earlier line.
                sets.computeIfAbsent(f[1], k -> new TreeMap<>()).put(Integer.parseInt(f[2]), java.util.Arrays.copyOfRange(f, 3, f.length));
            }
        }
        for (String[] sprite : sprites) {
            int body = Integer.parseInt(sprite[2], 16);
            Anim anim = new Anim(48, 60);
            // sprite[1] is the entry id, sprite[2] the body colour and sprite[3] the set name; an
            // unknown set name fails with a NullPointerException.
            for (String[] frames : sets.get(sprite[3]).values()) {
                anim.beginAnimation();
                for (String frame : frames) {
                    int limbs = body;
                    // A frame token is POSE:TICKS with optional +dx,dy and ~rrggbb suffixes. The
                    // colour suffix is stripped first and so must come last, as in
                    // kick:3+2,0~ff0000.
                    if (frame.contains("~")) {
                        limbs = Integer.parseInt(frame.substring(frame.indexOf('~') + 1), 16);
                        frame = frame.substring(0, frame.indexOf('~'));
                    }
                    int[] move = {0, 0};
                    if (frame.contains("+")) {
                        move = point(frame.substring(frame.indexOf('+') + 1));
                        frame = frame.substring(0, frame.indexOf('+'));
                    }
                    String[] pose = frame.split(":");
                    anim.beginFrame();
                    // An unknown pose name reaches figure as null and fails there.
                    figure(anim, poses.get(pose[0]), body, limbs);
                    anim.endFrame(Integer.parseInt(pose[1]), move[0], move[1]);
                }
                anim.endAnimation();
            }
            entries[Integer.parseInt(sprite[1])] = anim.toBytes();
        }
    }

    // The HUD, from its top left corner: a cell animation per grid cell (row * 4 + column), frames
    // for the cell states idle, note, miss, hit; 20 the intro's two keys; 21 the frame, the outro on frame 6
    static Anim hud() {
        // Two pairs of columns 27 pixels wide, one pair on each side of the HUD.
        int[] columnX = {2, 32, 100, 130};
        int[] stateColours = {0x405080, 0xffd000, 0xff3030, 0x30ff60};
        Anim anim = new Anim(160, 44);
        for (int cell = 0; cell < 20; cell++) {
            int x = columnX[cell % 4];
            // Five rows 8 pixels apart; for example, cell 7 is column 3 of row 1 and is drawn at x
            // 130, y 10.
            int y = 2 + cell / 4 * 8;
            anim.beginAnimation();
            for (int state = 0; state < 4; state++) {
                anim.beginFrame();
                // Frame index equals the state, with idle as an outline and the other three states
                // filled.
                anim.rect(x, y, 27, 6, stateColours[state], state > 0);
                anim.endFrame(1, 0, 0);
            }
            anim.endAnimation();
        }
        anim.beginAnimation();
        for (int lit = 0; lit < 3; lit++) {
            anim.beginFrame();
            // Frame 0 shows both halves idle, and frames 1 and 2 light the left or the right half.
            anim.rect(2, 2, 57, 38, lit == 1 ? stateColours[1] : stateColours[0], lit == 1);
            anim.rect(100, 2, 57, 38, lit == 2 ? stateColours[1] : stateColours[0], lit == 2);
            anim.endFrame(1, 0, 0);
        }
        anim.endAnimation();
        anim.beginAnimation();
        for (int frame = 0; frame < 7; frame++) {
            anim.beginFrame();
            // The outline is one pixel narrower and shorter than the 160 by 44 area.
            anim.rect(0, 0, 159, 43, frame == 6 ? 0xffc000 : 0x2b488d, false);
            anim.endFrame(1, 0, 0);
        }
        anim.endAnimation();
        return anim;
    }

    // the dance tracks (times in microseconds: key tracks left, down, up, right, the sections, the beats)
    // and the tune with a drum beat as a MIDI file
    static void song(Path file, byte[][] entries) throws IOException {
        Map<String, String> song = new HashMap<>();
        for (String line : lines(file)) {
            if (isData(line)) {
                int space = line.indexOf(' ');
                song.put(line.substring(0, space), line.substring(space + 1).trim());
            }
        }
        // Microseconds per beat; at 120 bpm this is 500000.
        int beat = 60000000 / Integer.parseInt(song.get("bpm"));
        // The window is given in milliseconds and converted to microseconds.
        int window = Integer.parseInt(song.get("window")) * 1000;
        String[] sections = song.get("sections").split("\\s+");
        // The last section start is taken as the song's length in beats.
        int beats = Integer.parseInt(sections[sections.length - 1]);
        String keys = song.get("keys");
        List<List<int[]>> tracks = new ArrayList<>();
        for (int t = 0; t < 6; t++) {
            tracks.add(new ArrayList<>());
        }
        for (int b = 0; b < keys.length(); b++) {
            // Each character of keys is one beat. L, D, U and R go to tracks 0–3, and any other
            // character is a beat without a key.
            int track = "LDUR".indexOf(keys.charAt(b));
            if (track >= 0) {
                // The window is centred on the beat. At 120 bpm with a 200 ms window, a key on
                // beat 2 starts at 900000 and lasts 200000.
                tracks.get(track).add(new int[] {b * beat - window / 2, window});
            }
        }
        for (String section : sections) {
            // Each section mark lasts a fixed 100000 microseconds from the start of its beat.
            tracks.get(4).add(new int[] {Integer.parseInt(section) * beat, 100000});
        }
        // Starts from 1 and stops before the last beat, so beat 0 and the final beat get no mark.
        for (int b = 1; b < beats; b++) {
            tracks.get(5).add(new int[] {b * beat - window / 2, window});
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(tracks.size());
        // After the track count, a fixed int is written ahead of the tracks, each of which is a
        // count followed by start and length pairs.
        out.writeInt(0);
        for (List<int[]> track : tracks) {
            out.writeInt(track.size());
            for (int[] note : track) {
                out.writeInt(note[0]);
                out.writeInt(note[1]);
            }
        }
        entries[TRACKS] = bytes.toByteArray();

        String[] melody = song.get("melody").split("\\s+");
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        // A standard MIDI set-tempo meta event whose three bytes are the microseconds per quarter
        // note, so one beat is one quarter note.
        int[] tempo = {0xff, 0x51, 3, beat >> 16, beat >> 8 & 0xff, beat & 0xff};
        event(events, 0, tempo);
        // A program change on channel 0 selects the tune's instrument.
        event(events, 0, new int[] {0xc0, 81});
        int delta = 0;
        // Each beat plays a channel 10 drum: General MIDI 36, a bass drum, on even beats and 38, a
        // snare, on odd ones. The melody token is reused cyclically, and "-" is a rest.
        for (int b = 0; b < beats; b++) {
            String note = melody[b % melody.length];
            int drum = b % 2 == 0 ? 36 : 38;
            event(events, delta, new int[] {0x99, drum, 100});
            if (!note.equals("-")) {
                event(events, 0, new int[] {0x90, Integer.parseInt(note), 90});
            }
            // Notes sound for 240 ticks, half of the 480 ticks per quarter.
            event(events, 240, new int[] {0x89, drum, 0});
            if (!note.equals("-")) {
                event(events, 0, new int[] {0x80, Integer.parseInt(note), 0});
            }
            // The first beat starts at delta 0. Every later one waits 240 ticks after the previous
            // note-offs, so each beat spans 480 ticks.
            delta = 240;
        }
        // Ends the track 240 ticks after the last note-off.
        event(events, delta, new int[] {0xff, 0x2f, 0});
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        DataOutputStream midiOut = new DataOutputStream(midi);
        midiOut.writeBytes("MThd");
        midiOut.writeInt(6);
        // Format 0 with one track, the event block built above.
        midiOut.writeShort(0);
        midiOut.writeShort(1);
        midiOut.writeShort(480);
        midiOut.writeBytes("MTrk");
        midiOut.writeInt(events.size());
        events.writeTo(midiOut);
        entries[MUSIC] = midi.toByteArray();
    }

    // a delta time (a variable length number) and the event
    static void event(ByteArrayOutputStream out, int delta, int[] data) {
        // Builds the variable-length bytes backwards, lowest byte first, setting the continuation
        // bit on all but the final one. The int holds at most four bytes, which is enough for
        // deltas up to 28 bits.
        int buffer = delta & 0x7f;
        while ((delta >>= 7) > 0) {
            buffer = buffer << 8 | 0x80 | delta & 0x7f;
        }
        while (true) {
            // Writes the most significant group first. For example, 240 becomes 0x7081 in the
            // buffer and is written as 81 70, while 0 is a single 00 byte.
            out.write(buffer & 0xff);
            if ((buffer & 0x80) == 0) {
                break;
            }
            buffer >>= 8;
        }
        for (int b : data) {
            out.write(b);
        }
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void write(Path output, byte[][] entries) throws IOException {
        Files.createDirectories(output);
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream indexOut = new DataOutputStream(index);
        // Each slot's offset is written whether or not it holds data, so a null slot's start
        // equals the next one's. Sizes 10, null and 4 give offsets 0, 10, 10 and 14.
        for (byte[] entry : entries) {
            indexOut.writeInt(pack.size());
            if (entry != null) {
                pack.write(entry);
            }
        }
        // The final end offset lets a reader take each entry's length as the next offset minus its
        // own.
        indexOut.writeInt(pack.size());
        Files.write(output.resolve("pak.idx"), index.toByteArray());
        // Dropping the leading slash keeps the file inside the output directory; resolving
        // "/pack.bin" would give an absolute path.
        Files.write(output.resolve(PACK_FILE.substring(1)), pack.toByteArray());
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        DataOutputStream namesOut = new DataOutputStream(names);
        // The name list and the start list each hold one file, and the pack starts at offset 0.
        namesOut.writeShort(1);
        namesOut.writeUTF(PACK_FILE);
        Files.write(output.resolve("FILE"), names.toByteArray());
        ByteArrayOutputStream starts = new ByteArrayOutputStream();
        DataOutputStream startsOut = new DataOutputStream(starts);
        startsOut.writeShort(1);
        startsOut.writeInt(0);
        Files.write(output.resolve("FILE_OFF"), starts.toByteArray());
    }
}
