package app.qrcode.matrix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MaskPenaltyTest {

    @Test
    public void eachRuleScoresAKnownMatrix() {
        // A run of 7 same-colour modules scores 3 + (7 - 5) = 5.
        assertEquals(5, MaskPenalty.calcRunPenalty(row("0000000")));
        ByteMatrix block = new ByteMatrix(3, 3);
        block.fill((byte) 1);
        // A 3x3 block holds four 2x2 blocks at 3 each: 12.
        assertEquals(12, MaskPenalty.calcBlockPenalty(block));
        // 1011101 next to four light modules scores 40.
        assertEquals(40, MaskPenalty.calcFinderPenalty(row("10111010000")));
        // 6 of 10 dark is 60%, which is two 5% steps off half: 2 * 10 = 20.
        assertEquals(20, MaskPenalty.calcBalancePenalty(row("1111110000")));
    }

    private static ByteMatrix row(String bits) {
        ByteMatrix matrix = new ByteMatrix(bits.length(), 1);
        for (int x = 0; x < bits.length(); x++) {
            matrix.setBit(x, 0, bits.charAt(x) == '1');
        }
        return matrix;
    }
}
