/*
 * Loads game assets from a pack split across several resource files, using a lazily read index of
 * entry start offsets, a list of pack file names and the global offset at which each file starts.
 * Entries are read as raw bytes and turned into images, animations, short tables or string tables.
 * Results live in a shared static array of 150 slots indexed by entry id. PNG entries can be
 * recoloured by swapping in another entry's palette chunk and recomputing its CRC before decoding.
 * An instance is a Runnable that performs one load on a background thread and then tells a
 * GameScreen to switch panel.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class AssetCache implements Runnable {
	/**
	 * Start offset of each entry across the whole pack; entry i spans offsets[i] up to offsets[i +
	 * 1]. Stays null until loadIndex finishes.
	 */
	private static int[] offsets;
	private static String[] fileNames;
	private static String indexPath = "/pak.idx";
	private static String dataPath = "/FILE";
	private static String offsetPath = "/FILE_OFF";
	/**
	 * Global offset where each pack file begins, parallel to fileNames; findFileIndex relies on
	 * these being ascending.
	 */
	private static int[] fileOffsets;
	/**
	 * One slot per entry id holding an Image, Animation or short[][]; the getters cast without
	 * checking, so using the wrong getter for a slot throws ClassCastException.
	 */
	private static Object[] cache = new Object[150];
	private Object[] args = null;
	private GameScreen listener = null;
	private int listenerId = -1;
	private int taskType = -1;
	private static int[] crcTable = null;

	/**
	 * Reads the three index resources only while offsets is null; offsets is assigned last, so a
	 * failure partway leaves it null and the next call retries.
	 */
	private static void loadIndex() {
		if (AssetCache.offsets == null) {
			try {
				Thread.yield();
				DataInputStream indexStream = new DataInputStream(new Object().getClass().getResourceAsStream(AssetCache.indexPath));
				// Holds one more value than there are slots so the end of the last entry is known.
				int[] index = new int[AssetCache.cache.length + 1];

				for(int i = 0; i <= AssetCache.cache.length; ++i) {
					index[i] = indexStream.readInt();
				}

				indexStream.close();

				DataInputStream namesStream = new DataInputStream(new Object().getClass().getResourceAsStream(AssetCache.dataPath));
				AssetCache.fileNames = new String[namesStream.readShort()];

				for(int i = 0; i < AssetCache.fileNames.length; ++i) {
					AssetCache.fileNames[i] = namesStream.readUTF();
				}

				namesStream.close();

				DataInputStream offsetStream = new DataInputStream(new Object().getClass().getResourceAsStream(AssetCache.offsetPath));
				AssetCache.fileOffsets = new int[offsetStream.readShort()];

				for(int i = 0; i < AssetCache.fileOffsets.length; ++i) {
					AssetCache.fileOffsets[i] = offsetStream.readInt();
				}

				offsetStream.close();
				AssetCache.offsets = index;

				Thread.yield();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	// Returns the index of the pack file that holds the given entry
	private static int findFileIndex(int index) {
		int offset = AssetCache.offsets[index];
		int fileIndex = 0;

		// Keeps the last file whose start is at or below the entry offset; with starts {0, 1000,
		// 5000} and offset 1200, i = 0 and i = 1 pass and i = 2 breaks, giving 1. An offset below
		// every start yields 0.
		for(int i = 0; i < AssetCache.fileOffsets.length; ++i) {
			if(offset < AssetCache.fileOffsets[i]) {
				break;
			}

			fileIndex = i;
		}

		return fileIndex;
	}

	public static byte[] readEntryBytes(int index) {
		DataInputStream stream;
		byte[] data = null;
		loadIndex();
		int offset = AssetCache.offsets[index];
		int fileIndex = findFileIndex(index);
		// Position of the entry inside its own pack file.
		int skip = offset - AssetCache.fileOffsets[fileIndex];

		try {
			// The length is the next entry's start minus this one; a zero-length entry returns an
			// empty array without opening any file.
			if((data = new byte[AssetCache.offsets[index + 1] - AssetCache.offsets[index]]).length > 0) {
				stream = new DataInputStream(new Object().getClass().getResourceAsStream(AssetCache.fileNames[fileIndex]));
				if(skip > 0) {
					// Skips to the entry by reading the leading bytes into a throwaway buffer.
					stream.readFully(new byte[skip]);
				}

				stream.readFully(data);
				stream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return data;
	}

	public static InputStream openEntry(int index) {
		byte[] data = AssetCache.readEntryBytes(index);
		return new ByteArrayInputStream(data);
	}

	public static void loadImages(int[] ids, boolean clearOthers) {
		AssetCache.loadImages(ids, null, clearOthers);
	}

	/**
	 * With clearOthers, every slot not listed in ids is emptied first. Listed slots that already
	 * hold something are kept, and only empty ones are loaded.
	 */
	public static void loadImages(int[] ids, int[] paletteIds, boolean clearOthers) {
		int slot;
		if(clearOthers) {
			for(slot = 0; slot < AssetCache.cache.length; ++slot) {
				boolean requested = false;

				for(int i = 0; i < ids.length; ++i) {
					if(slot == ids[i]) {
						requested = true;
						break;
					}
				}

				if(!requested) {
					AssetCache.cache[slot] = null;
				}
			}
		}

		for(slot = 0; slot < AssetCache.cache.length; ++slot) {
			for(int i = 0; i < ids.length; ++i) {
				if(slot == ids[i] && AssetCache.cache[slot] == null) {
					Thread.yield();
					// Palettes pair with ids by position: ids {4, 7} with paletteIds {12} loads
					// slot 4 with palette 12 and slot 7 plain.
					if(paletteIds != null && i < paletteIds.length) {
						AssetCache.cache[slot] = AssetCache.loadImage(slot, paletteIds[i]);
					} else {
						AssetCache.cache[slot] = AssetCache.loadImage(slot);
					}
				}
			}
		}

	}

	public static void clearCache() {
		int i;
		for(i = AssetCache.cache.length - 1; i >= 0; --i) {
			AssetCache.cache[i] = null;
		}

	}

	public static void releaseEntries(int[] ids) {
		for(int i = 0; i < ids.length; ++i) {
			AssetCache.cache[ids[i]] = null;
		}

	}

	public static Image getImage(int id) {
		return (Image)AssetCache.cache[id];
	}

	private static Image loadImage(int id) {
		return AssetCache.loadImage(id, -1);
	}

	/**
	 * A negative paletteId means a plain decode; if decoding fails the slot stays null, so a later
	 * loadImages call tries again.
	 */
	private static Image loadImage(int id, int paletteId) {
		Image image = null;
		AssetCache.loadIndex();
		Thread.yield();
		byte[] data;
		if(paletteId >= 0) {
			image = AssetCache.loadPaletteImage(id, paletteId);
		} else if((data = AssetCache.readEntryBytes(id)).length != 0) {
			try {
				image = Image.createImage(data, 0, data.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Thread.yield();
		return image;
	}

	public static String[] readStringTable(int id) {
		// Always returns 268 slots; if the entry holds fewer strings, the EOFException ends the
		// loop and the remaining slots stay null.
		String[] strings = new String[268];

		try {
			DataInputStream stream = new DataInputStream(AssetCache.openEntry(id));

			for(int i = 0; i < 268; ++i) {
				Thread.yield();
				strings[i] = stream.readUTF();
			}

			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return strings;
	}

	// Replaces the PLTE chunk data of a PNG with another entry's data and recomputes the chunk CRC
	private static Image loadPaletteImage(int id, int paletteId) {
		try {
			byte[] png = AssetCache.readEntryBytes(id);
			byte[] palette = AssetCache.readEntryBytes(paletteId);
			int pos = AssetCache.findPaletteOffset(png);
			// Big-endian chunk length read from the four bytes at pos.
			int chunkLength = ((png[pos] & 0xff) << 24) + ((png[pos + 1] & 0xff) << 16) + ((png[pos + 2] & 0xff) << 8) + (png[pos + 3] & 0xff);
			// The palette entry starts with the 4-byte chunk type and then its data; at most
			// chunkLength data bytes are copied so the chunk size never changes, and any old bytes
			// beyond a shorter palette remain.
			int copyLength = Math.min(chunkLength, palette.length - 4);
			pos += 4;
			System.arraycopy(palette, 0, png, pos, copyLength + 4);
			pos += 4;
			// The CRC covers type plus data and goes right after the data: with pos 33 and
			// chunkLength 48, the type is at 37, the data runs from 41 to 88, and the CRC is
			// written at 89 over 52 bytes from 37.
			AssetCache.writeCrc(png, pos + chunkLength, AssetCache.crc32(png, pos - 4, chunkLength + 4));
			Image image = null;
			if(png.length != 0) {
				image = Image.createImage(png, 0, png.length);
			}

			return image;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// Finds the length field of the "PLTE" chunk
	private static int findPaletteOffset(byte[] data) {
		// Offset 33 is right after the 8-byte PNG signature and the 25-byte header chunk, where
		// the palette chunk usually sits.
		if(data[33 + 4] == 80 && data[34 + 4] == 76 && data[35 + 4] == 84 && data[36 + 4] == 69) {
			return 33;
		} else {
			// Fallback linear scan for the chunk type; returns -1 when it is absent, which makes
			// loadPaletteImage fail and return null.
			int i = 0;

			do {
				if(data[i] == 80 && data[i + 1] == 76 && data[i + 2] == 84 && data[i + 3] == 69) {
					return i - 4;
				}

				++i;
			} while(i < data.length - 3);

			return -1;
		}
	}

	/**
	 * Table-driven CRC-32 as used in PNG chunks: start from all ones, fold in each byte, invert,
	 * and mask to an unsigned 32-bit value held in a long.
	 */
	private static long crc32(byte[] data, int start, int length) {
		if(AssetCache.crcTable == null) {
			AssetCache.buildCrcTable();
		}

		int crc;
		for(crc = -1; --length >= 0; crc = AssetCache.crcTable[(crc ^ data[start++]) & 255] ^ crc >>> 8) {
			;
		}

		return ~crc & 4294967295L;
	}

	private static int[] buildCrcTable() {
		int[] table = new int[256];

		for(int n = 0; n < 256; ++n) {
			int value = n;

			// Eight shift steps per byte, xoring in the polynomial constant whenever the low bit
			// is set.
			for(int bit = 8; --bit >= 0; ) {
				if((value & 1) != 0) {
					value = -306674912 ^ value >>> 1;
				} else {
					value >>>= 1;
				}
			}

			table[n] = value;
		}

		AssetCache.crcTable = table;
		return table;
	}

	/**
	 * Writes the low 32 bits big-endian, the byte order PNG uses for CRCs.
	 */
	private static void writeCrc(byte[] data, int pos, long crc) {
		data[pos++] = (byte)(crc >>> 24);
		data[pos++] = (byte)(crc >>> 16);
		data[pos++] = (byte)(crc >>> 8);
		data[pos] = (byte)crc;
	}

	public static void loadAnimation(int id, int[] frameIds) {
		AssetCache.loadAnimation(id, frameIds, 0);
	}

	private static void loadAnimation(int id, int[] frameIds, int mode) {
		AssetCache.loadAnimation(id, frameIds, mode, false);
	}

	private static void loadAnimation(int id, int[] frameIds, int mode, boolean flag) {
		AssetCache.loadAnimation(id, frameIds, null, mode, flag);
	}

	/**
	 * Does nothing if the slot is already filled. Frames are decoded first, then AnimationFactory
	 * parses the animation's own entry together with them. Any failure on any frame aborts the
	 * whole load and leaves the slot null.
	 */
	public static void loadAnimation(int id, int[] frameIds, int[] paletteIds, int mode, boolean flag) {
		try {
			if(AssetCache.cache[id] != null) {
				return;
			}

			Image[] frames = new Image[frameIds.length];
			byte[] data;
			// Palettes are used only when there is exactly one per frame; -1 marks a frame to
			// decode plain.
			if(paletteIds != null && paletteIds.length == frameIds.length) {
				for(int i = 0; i < frames.length; ++i) {
					Thread.yield();
					if(paletteIds[i] != -1) {
						frames[i] = AssetCache.loadPaletteImage(frameIds[i], paletteIds[i]);
					} else {
						data = AssetCache.readEntryBytes(frameIds[i]);
						frames[i] = Image.createImage(data, 0, data.length);
					}
				}
			} else {
				for(int i = 0; i < frames.length; ++i) {
					Thread.yield();
					if((data = AssetCache.readEntryBytes(frameIds[i])) != null) {
						frames[i] = Image.createImage(data, 0, data.length);
					}
				}
			}

			Thread.yield();
			AssetCache.cache[id] = AnimationFactory.create(AssetCache.openEntry(id), frames, frameIds, flag, mode);
			// Empties the cache slots numbered by the frame ids, so anything cached under those
			// ids is dropped as well.
			AssetCache.releaseEntries(frameIds);
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	public static Animation getAnimation(int id) {
		return (Animation)AssetCache.cache[id];
	}

	public static void releaseEntry(int id) {
		if(AssetCache.cache[id] != null) {
			AssetCache.cache[id] = null;
		}

	}

	public static void loadFont(int id) {
		try {
			if(AssetCache.cache[id] != null) {
				return;
			}

			Thread.yield();
			// The parsed result is stored as the short[][] that getFont later casts.
			AssetCache.cache[id] = ShortTableReader.readShortTable(AssetCache.openEntry(id));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static short[][] getFont(int id) {
		return (short[][])AssetCache.cache[id];
	}

	/**
	 * Packs the arguments in the order case 0 of run unpacks them; the thread starts at once and
	 * reports back through listener.switchPanel.
	 */
	public static void loadAsync(int id, int[] frameIds, int[] paletteIds, int mode, boolean flag, GameScreen listener, int listenerId) {
		(new Thread(new AssetCache(0, new Object[]{new Integer(id), frameIds, paletteIds, new Integer(mode), new Boolean(flag)}, listener, listenerId))).start();
	}

	private AssetCache(int taskType, Object[] args, GameScreen listener, int listenerId) {
		this.taskType = taskType;
		this.args = args;
		this.listener = listener;
		this.listenerId = listenerId;
	}

	public final void run() {
		try {
			switch(this.taskType) {
			case 0:
				// Each task type expects a fixed argument layout; a mismatch throws before the
				// listener is called.
				if(this.args == null || this.args.length != 5) {
					throw new IllegalArgumentException("Wrong parameters for animation loading callback!");
				}

				AssetCache.loadAnimation(((Integer)this.args[0]).intValue(), (int[])this.args[1], (int[])this.args[2], ((Integer)this.args[3]).intValue(), ((Boolean)this.args[4]).booleanValue());
				break;
			case 1:
				if(this.args == null || this.args.length != 3) {
					throw new IllegalArgumentException("Wrong parameters for Image loading callback!");
				}

				AssetCache.loadImages((int[])this.args[0], (int[])this.args[1], ((Boolean)this.args[2]).booleanValue());
				break;
			case 2:
				if(this.args == null || this.args.length != 1) {
					throw new IllegalArgumentException("Wrong parameters for font loading callback!");
				}

				AssetCache.loadFont(((Integer)this.args[0]).intValue());
			}

			// Runs on the worker thread, and also after a failed animation load, because
			// loadAnimation catches its own errors; callers should check getAnimation for null.
			if(this.listener != null) {
				this.listener.switchPanel(this.listenerId);
			}

			// Drops the references to the arguments and listener once the task has finished.
			this.args = null;
			this.taskType = -1;
			this.listener = null;
			this.listenerId = -1;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
