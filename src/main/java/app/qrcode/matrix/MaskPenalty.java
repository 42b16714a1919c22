/*
 * Scores a module grid for QR mask choice: four penalty functions each scan the ByteMatrix cells
 * and return a number, and isMaskSet tells whether a mask pattern applies at (i, j). Cells equal
 * to 1 count as dark, and any other value counts as light in the finder, balance and clear-range
 * checks.
 */
package app.qrcode.matrix;

final class MaskPenalty {
	static int calcRunPenalty(ByteMatrix matrix) {
		int numPenalties = 0;
		numPenalties += countRuns(matrix, true);
		numPenalties += countRuns(matrix, false);
		return numPenalties;
	}

	static int calcBlockPenalty(ByteMatrix matrix) {
		byte[][] array = matrix.getCells();
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int penalties = 0;
		// Stops one short of each edge so the 2x2 window at (x, y) stays inside the grid; each
		// uniform 2x2 block adds 3, and overlapping blocks each count.
		for (int y = 0; y < height - 1; y++) {
			byte[] arrayY = array[y];
			for (int x = 0; x < width - 1; x++) {
				int value = arrayY[x];
				if ((value == arrayY[(x + 1)]) && (value == array[(y + 1)][x]) && (value == array[(y + 1)][(x + 1)])) {
					penalties++;
				}
			}
		}
		return 3 * penalties;
	}

	static int calcFinderPenalty(ByteMatrix matrix) {
		int penalties = 0;
		byte[][] array = matrix.getCells();
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				byte[] arrayY;
				// Matches 1,0,1,1,1,0,1 starting at x and counts it when the four cells on either
				// side hold no 1; because isRangeClear clamps its bounds, a pattern at x = 0 gets
				// an empty left range, which passes.
				if ((x + 6 < width) && ((arrayY = array[y])[x] == 1) && (arrayY[(x + 1)] == 0) && (arrayY[(x + 2)] == 1) && (arrayY[(x + 3)] == 1) && (arrayY[(x + 4)] == 1) && (arrayY[(x + 5)] == 0) && (arrayY[(x + 6)] == 1) && ((isRangeClear(arrayY, x - 4, x)) || (isRangeClear(arrayY, x + 7, x + 11)))) {
					penalties++;
				}
				// Same test down column x, independent of the row test, so one cell can add up to
				// 80.
				if ((y + 6 < height) && (array[y][x] == 1) && (array[(y + 1)][x] == 0) && (array[(y + 2)][x] == 1) && (array[(y + 3)][x] == 1) && (array[(y + 4)][x] == 1) && (array[(y + 5)][x] == 0) && (array[(y + 6)][x] == 1) && ((isColumnRangeClear(array, x, y - 4, y)) || (isColumnRangeClear(array, x, y + 7, y + 11)))) {
					penalties++;
				}
			}
		}
		return penalties * 40;
	}

	static int calcBalancePenalty(ByteMatrix matrix) {
		byte[][] array = matrix.getCells();
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int blackCount = 0;
		for (int y = 0; y < height; y++) {
			byte[] arrayY = array[y];
			for (int x = 0; x < width; x++) {
				if (arrayY[x] == 1) {
					blackCount++;
				}
			}
		}
		int total = matrix.getHeight() * matrix.getWidth();
		// Deviation is twice the distance of the dark count from half; e.g. 441 cells with 250
		// dark give 59, then 59*10/441 = 1 by integer division, times 10, for a penalty of 10.
		int deviation = Math.abs((blackCount << 1) - total);
		return deviation * 10 / total * 10;
	}

	private static boolean isRangeClear(byte[] bits, int start, int end) {
		// Bounds are clamped to the array, and a range that is empty after clamping returns true.
		start = Math.max(start, 0);
		end = Math.min(end, bits.length);
		for (int x = start; x < end; x++) {
			if (bits[x] == 1) {
				return false;
			}
		}
		return true;
	}

	private static boolean isColumnRangeClear(byte[][] bits, int col, int start, int end) {
		start = Math.max(start, 0);
		end = Math.min(end, bits.length);
		for (int y = start; y < end; y++) {
			if (bits[y][col] == 1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true when the mask formula is zero; patterns outside 0..7 throw. In Java + binds
	 * tighter than &, so i + j & 1 means (i + j) & 1.
	 */
	static boolean isMaskSet(int maskPattern, int i, int j) {
		int base;
		int intermediate;
		switch (maskPattern) {
		case 0:
			intermediate = (i + j & 1);
			break;
		case 1:
			intermediate = j & 1;
			break;
		case 2:
			intermediate = i % 3;
			break;
		case 3:
			intermediate = (i + j) % 3;
			break;
		case 4:
			intermediate = (j / 2 + i / 3 & 1);
			break;
		case 5:
			base = i * j;
			intermediate = (base & 1) + base % 3;
			break;
		case 6:
			base = i * j;
			intermediate = (base & 1) + base % 3 & 1;
			break;
		case 7:
			intermediate = ((i * j) % 3 + (i + j & 1) & 1);
			break;
		default:
			throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
		}
		return intermediate == 0;
	}

	// isHorizontal true scans rows, false scans columns
	private static int countRuns(ByteMatrix matrix, boolean isHorizontal) {
		int penalties;
		int count;
		int cur;
		penalties = 0;
		count = isHorizontal ? matrix.getHeight() : matrix.getWidth();
		int len = isHorizontal ? matrix.getWidth() : matrix.getHeight();
		byte[][] array = matrix.getCells();
		for (int i = 0; i < count; i++) {
			int numSame = 0;
			int prevBit = -1;
			for (int j = 0; j < len; j++) {
				if (isHorizontal) {
					cur = array[i][j];
				} else {
					cur = array[j][i];
				}
				if (cur == prevBit) {
					numSame++;
				} else {
					if (numSame >= 5) {
						// A run of n >= 5 equal cells scores 3 + (n - 5); e.g. a run of 7 adds 5.
						penalties += 3 + (numSame - 5);
					}
					numSame = 1;
					prevBit = cur;
				}
			}
			// Scores the run that reaches the end of the line, which the loop itself never closes.
			if (numSame >= 5) {
				penalties += 3 + (numSame - 5);
			}
		}
		return penalties;
	}
}
