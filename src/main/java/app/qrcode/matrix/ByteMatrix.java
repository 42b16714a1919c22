/*
 * Stores a width-by-height grid of byte cells addressed as (x, y), with x the column and y the
 * row. Cells are written by set, setBit or fill and read by get or, in bulk, through getCells,
 * which returns the live backing rows rather than a copy.
 */
package app.qrcode.matrix;

import java.util.Arrays;

public final class ByteMatrix {
  private final byte[][] bytes;
  
  private final int width;
  
  private final int height;
  
  public ByteMatrix(int width, int height) {
    // Rows come first, so bytes[y] is one row of width cells, and every accessor indexes [y][x].
    this.bytes = new byte[height][width];
    this.width = width;
    this.height = height;
  }
  
  public byte get(int x, int y) {
    return this.bytes[y][x];
  }
  
  public int getHeight() {
    return this.height;
  }
  
  public int getWidth() {
    return this.width;
  }
  
  public String toString() {
    StringBuilder result = new StringBuilder(2 * this.width * this.height + 2);
    for (int y = 0; y < this.height; y++) {
      byte[] bytesY = this.bytes[y];
      for (int x = 0; x < this.width; x++) {
        int b = bytesY[x];
        // Cells holding neither 0 nor 1 print as two spaces.
        switch (b) {
          case 0:
            result.append(" 0");
            continue;
          case 1:
            result.append(" 1");
            continue;
        } 
        result.append("  ");
      } 
      result.append('\n');
    } 
    return result.toString();
  }
  
  public byte[][] getCells() {
    return this.bytes;
  }
  
  public void set(int x, int y, int value) {
    this.bytes[y][x] = (byte)value;
  }
  
  public void setBit(int x, int y, boolean bit) {
    this.bytes[y][x] = (byte) (bit ? 1 : 0);
  }
  
  public void fill(byte value) {
    byte[][] bytes = this.bytes;
    int length = bytes.length;
    for (int j = 0; j < length; j++) {
      byte[] row = bytes[j];
      Arrays.fill(row, value);
    } 
  }
}
