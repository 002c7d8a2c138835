/**
 * Holds fixed two-int tables and pairs for screen placement, each built once when the class loads,
 * either inline or by a factory method. All fields are static, final and package-visible, and they
 * are read directly without accessors.
 */
public final class GameTables {
	static final int[] frameInsets = initFrameInsets();
	static final int[][] pointTable = initPointTable();
	static final int[][] spawnTable = initSpawnTable();
	static final int[][] gridOffsets = { { 118, 198 }, { 183, 163 }, { 144, 84 }, { 105, 115 } };
	static final int[][] lookupTable = initLookupTable();
	static final int[][] tileTable = initTileTable();
	static final int[][] colorTable = { { 172, 159 }, { 245, 114 }, { 211, 32 }, { 153, 75 } };
	static final int[] cornerPositions = initCornerPositions();
	static final int[] centerPoint = {260, 200};
	/**
	 * Static initializers run in textual order, so this flag is set only after every table above
	 * exists.
	 */
	static final boolean initFlag = init();

	static int[] initFrameInsets() {
		return new int[]{32, 10};
	}

	static int[][] initPointTable() {
		return new int[][]{{15, 48}, {137, 201}, {189, 170}, {150, 92}, {112, 122}, {123, 161}};
	}

	static int[][] initSpawnTable() {
		return new int[][]{{77, 230}, {5, 126}, {78, 145}, {142, 203}, {87, 75}};
	}

	static int[][] initLookupTable() {
		return new int[][]{{13, 45}, {179, 166}, {251, 122}, {217, 40}, {160, 83}, {175, 130}};
	}

	static int[][] initTileTable() {
		return new int[][]{{91, 163}, {47, 78}, {120, 99}, {186, 155}, {130, 28}};
	}

	static int[] initCornerPositions() {
		return new int[]{160, 240};
	}

	static boolean init() {
		return true;
	}
}
