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
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Builds the game's resource pack from the readable sources in src/pack: the string tables,
 * the fonts and the placeholder images. Writes /pak.idx (each entry's start, then the end),
 * /FILE (the pack files' names), /FILE_OFF (their starts) and the pack file, as AssetCache reads them.
 * Run by the build: java PackTool.java SOURCE_DIR OUTPUT_DIR
 */
public class PackTool {
    static final int ENTRIES = 150;
    static final int STRING_COUNT = 268;
    static final String[] LANGUAGES = {"en", "de", "fr", "es", "it", "pt"};
    static final int GLYPHS = 8;
    // normal, dim, selected, digits
    static final int[] FONT_IMAGES = {9, 10, 11, 12};
    static final int[] FONT_COLOURS = {0xffffff, 0x707070, 0xffc000, 0xffffff};
    static final String PACK_FILE = "/pack.bin";

    public static void main(String[] args) throws IOException {
        Path source = Paths.get(args[0]);
        Path output = Paths.get(args[1]);
        byte[][] entries = new byte[ENTRIES][];
        for (int i = 0; i < LANGUAGES.length; i++) {
            entries[i] = strings(source.resolve("strings/" + LANGUAGES[i] + ".txt"));
        }
        fonts(entries);
        images(source.resolve("images.txt"), entries);
        write(output, entries);
    }

    static List<String> lines(Path file) throws IOException {
        return Files.readAllLines(file, StandardCharsets.UTF_8);
    }

    static boolean isData(String line) {
        return !line.trim().isEmpty() && !line.startsWith("#");
    }

    // 268 writeUTF strings; a line is id=text
    static byte[] strings(Path file) throws IOException {
        String[] table = new String[STRING_COUNT];
        for (String line : lines(file)) {
            if (isData(line)) {
                int eq = line.indexOf('=');
                table[Integer.parseInt(line.substring(0, eq).trim())] = line.substring(eq + 1);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String text : table) {
            out.writeUTF(text == null ? "" : text);
        }
        return bytes.toByteArray();
    }

    // one glyph strip per colour, and the glyph table (x, y, w, h per character code) they share
    static void fonts(byte[][] entries) throws IOException {
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics metrics = probe.getFontMetrics(font);
        int height = metrics.getAscent() + metrics.getDescent();
        int[] x = new int[256];
        int[] width = new int[256];
        int total = 0;
        for (int c = 0; c < 256; c++) {
            boolean printable = c > 32 && c < 127 || c > 160;
            x[c] = total;
            width[c] = printable ? metrics.charWidth((char) c) : 0;
            total += width[c];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeByte(0x0f);
        out.writeShort(256);
        for (int c = 0; c < 256; c++) {
            out.writeShort(x[c]);
            out.writeShort(0);
            out.writeShort(width[c]);
            out.writeShort(height);
        }
        entries[GLYPHS] = bytes.toByteArray();
        for (int f = 0; f < FONT_IMAGES.length; f++) {
            BufferedImage strip = new BufferedImage(total, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = strip.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(font);
            g.setColor(new Color(FONT_COLOURS[f]));
            for (int c = 0; c < 256; c++) {
                if (width[c] > 0) {
                    g.drawString(String.valueOf((char) c), x[c], metrics.getAscent());
                }
            }
            g.dispose();
            entries[FONT_IMAGES[f]] = png(strip);
        }
    }

    // a line is: id width height rrggbb [indexed] ..., or: id palette rrggbb rrggbb ...
    static void images(Path file, byte[][] entries) throws IOException {
        for (String line : lines(file)) {
            if (!isData(line)) {
                continue;
            }
            String[] f = line.trim().split("\\s+");
            int id = Integer.parseInt(f[0]);
            if (f[1].equals("palette")) {
                ByteArrayOutputStream palette = new ByteArrayOutputStream();
                palette.write("PLTE".getBytes(StandardCharsets.US_ASCII));
                for (int i = 2; i < f.length && f[i].matches("[0-9a-fA-F]{6}"); i++) {
                    int rgb = Integer.parseInt(f[i], 16);
                    palette.write(rgb >> 16);
                    palette.write(rgb >> 8 & 0xff);
                    palette.write(rgb & 0xff);
                }
                entries[id] = palette.toByteArray();
                continue;
            }
            int w = Integer.parseInt(f[1]);
            int h = Integer.parseInt(f[2]);
            int rgb = Integer.parseInt(f[3], 16);
            BufferedImage image;
            if (f.length > 4 && f[4].equals("indexed")) {
                byte[] r = {(byte) (rgb >> 16), (byte) 0xff};
                byte[] gr = {(byte) (rgb >> 8), (byte) 0xff};
                byte[] b = {(byte) rgb, (byte) 0xff};
                image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 2, r, gr, b));
                // the lower half in the second colour
                Graphics2D g = image.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, h / 2, w, h - h / 2);
                g.dispose();
            } else {
                image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(rgb));
                g.fillRect(0, 0, w, h);
                g.dispose();
            }
            entries[id] = png(image);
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
        for (byte[] entry : entries) {
            indexOut.writeInt(pack.size());
            if (entry != null) {
                pack.write(entry);
            }
        }
        indexOut.writeInt(pack.size());
        Files.write(output.resolve("pak.idx"), index.toByteArray());
        Files.write(output.resolve(PACK_FILE.substring(1)), pack.toByteArray());
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        DataOutputStream namesOut = new DataOutputStream(names);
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
