public final class GameTables {
	static final int[] stageSizes = initStageSizes();
	static final int[][] pointTable = initPointTable();
	static final int[][] spawnTable = initSpawnTable();
	static final int[][] gridOffsets = { { 118, 198 }, { 183, 163 }, { 144, 84 }, { 105, 115 } };
	static final int[][] lookupTable = initLookupTable();
	static final int[][] tileTable = initTileTable();
	static final int[][] colorTable = { { 172, 159 }, { 245, 114 }, { 211, 32 }, { 153, 75 } };
	static final int[] cornerPositions = initCornerPositions();
	static final int[] centerPoint = {260, 200};
	static final boolean initFlag = init();

	static int[] initStageSizes() {
		final int[] sizes1 = {63, 33};
		final int[] sizes2 = {184, 81};
		final int[] sizes3 = {41, 0};
		final int[] sizes4 = {120, 229};
		final int[] sizes5 = {103, 3};
		final int[] sizes6 = {225, 42};
		final int[] sizes7 = {81, -30};
		final int[] sizes8 = {160, 200};
		return new int[]{32, 10};
	}

	static int[][] initPointTable() {
		final int[][] unused1 = {{41, 73}, {174, 199}};
		return new int[][]{{15, 48}, {137, 201}, {189, 170}, {150, 92}, {112, 122}, {123, 161}};
	}

	static int[][] initSpawnTable() {
		final int[][] unused2 = {{194, 42}, {53, 71}, {22, 116}};
		return new int[][]{{77, 230}, {5, 126}, {78, 145}, {142, 203}, {87, 75}};
	}

	static int[][] initLookupTable() {
		final int[][] unused3 = {{80, 10}, {213, 135}};
		return new int[][]{{13, 45}, {179, 166}, {251, 122}, {217, 40}, {160, 83}, {175, 130}};
	}

	static int[][] initTileTable() {
		final int[][] unused4 = {{235, 25}, {95, 56}, {62, 100}};
		return new int[][]{{91, 163}, {47, 78}, {120, 99}, {186, 155}, {130, 28}};
	}

	static int[] initCornerPositions() {
		final int[][] unused5 = {{115, 211}, {210, 270}, {173, 150}, {139, 71}};
		final int[][] unused6 = {{154, 147}, {261, 190}, {217, 81}, {177, 27}};
		return new int[]{160, 240};
	}

	static boolean init() {
		final int[] unused7 = {180, 240};
		final int[] unused8 = {265, 170};
		return true;
	}
}
