/*
 * Reads a window of a byte array, from start for length bytes, as either a byte stream or a bit
 * stream. The position counts from start, and every byte and multi-byte read goes through read(),
 * which adds start when it indexes the array. Bit reads take bits most significant first and keep
 * the position on the current byte until all eight of its bits are used; bitIndex tracks where
 * they are. Multi-byte values are big-endian and throw EOFException when any of their bytes lies
 * past length.
 */
package seltato;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class BitInputStream extends InputStream implements SeekableData {
  private byte[] data;
  /**
   * Index of the next bit to read in the current byte, from 7 for the top bit down to 0; 7 also
   * means no byte is partly read.
   */
  private int bitIndex;
  private long position;
  private long start;
  private long markPosition;
  private long length;

  public BitInputStream(byte[] data) {
    this(data, 0, data.length);
  }

  public BitInputStream(byte[] data, int start, int length) {
    this.data = data;
    this.start = start;
    position = 0;
    markPosition = 0;
    bitIndex = 7;
    this.length = length;
  }

  /**
   * Copies the entire backing array, including any bytes outside the start..length window.
   */
  public byte[] copyData() {
    byte[] newData = new byte[data.length];

    System.arraycopy(data, 0, newData, 0, data.length);

    return newData;
  }

  public byte[] getData(boolean raw) {
    if (raw) {
      return getRawData();
    }
    return copyData();
  }

  public byte[] getRawData() {
    return data;
  }

  @Override
  public int available() {
    return (int) (length - position);
  }

  @Override
  public synchronized void mark(int markLimit) {
    // Only the byte position is saved; markLimit is ignored because the whole array stays in
    // memory.
    markPosition = position;
  }

  @Override
  public synchronized void reset() {
    position = markPosition;
  }

  @Override
  public void close() throws IOException {
    super.close();
    // With length zero and data dropped, read() returns -1 and hasMore() is false.
    length = 0;
    data = null;
  }

  /**
   * Builds the result by shifting in one bit at a time, so the first bit read ends up highest; for
   * the byte 0xA5 read from its start, readBits(3) gives binary 101, that is 5.
   */
  public int readBits(int bits) throws IOException {
    int ret = 0;

    for (int i = 0; i < bits; ++i) {
      ret = ret << 1 | readBit();
    }

    return ret;
  }

  public int readBit() throws IOException {
    // readByte advances the position; the step below undoes that unless this was the byte's last
    // bit.
    short b = readByte();
    int r = (b & (1 << bitIndex)) >> bitIndex;
    --bitIndex;
    // stay on the current byte until all of its 8 bits have been read
    if (bitIndex == -1) {
      bitIndex = 7;
    } else {
      --position;
    }
    return r;
  }

  /**
   * Skips the bits left in a partly read byte; after three bits bitIndex is 4, so five more bits
   * are read and the position moves to the next byte.
   */
  public void alignToByte() throws IOException {
    if (bitIndex != 7) {
      readBits(bitIndex + 1);
    }
  }

  @Override
  public int read() {
    if (position < length) {
      // Masking with 0xFF gives 0..255, so -1 can only mean end of data.
      return data[(int) (position++ + start)] & 0xFF;
    }

    return -1;
  }

  @Override
  public void seek(long offset) {
    position = (int) offset;
  }

  @Override
  public long getPosition() {
    return position;
  }

  public long getAbsolutePosition() {
    return position + start;
  }

  @Override
  public long getLength() {
    return length;
  }

  @Override
  public void readFully(byte[] b) {
    readFully(b, 0, b.length);
  }

  @Override
  public void readFully(byte[] b, int off, int len) {
    if (b == null) {
      throw new NullPointerException();
    }

    if (off < 0 || len < 0 || off + len > b.length) {
      throw new IndexOutOfBoundsException();
    }

    if (len == 0) {
      return;
    }

    long beforePosition = position;
    // Clamped to length, so near the end fewer than len bytes are copied, no exception is thrown
    // and the rest of b is left as it was.
    position = Math.min(position + len, length);

    if (position != beforePosition) {
      System.arraycopy(data, (int) (beforePosition + start), b, off, (int) (position - beforePosition));
    }
  }

  public boolean hasMore() {
    return (position < length);
  }

  @Override
  public int skipBytes(int n) {
    long beforePosition = position;

    position = Math.min(position + n, length);

    return (int) (position - beforePosition);
  }

  @Override
  public boolean readBoolean() throws IOException {
    int ch = read();

    if (ch < 0) {
      throw new EOFException();
    }

    return (ch != 0);
  }

  @Override
  public byte readByte() throws IOException {
    int ch = read();

    if (ch < 0) {
      throw new EOFException("startPos=" + start + " curPos=" + position + " length=" + length);
    }

    return (byte) ch;
  }

  @Override
  public int readUnsignedByte() throws IOException {
    int ch = read();

    if (ch < 0) {
      throw new EOFException();
    }

    return ch;
  }

  @Override
  public short readShort() throws IOException {
    int ch1 = read();
    int ch2 = read();

    // A -1 from read() sets the sign bit, so the OR of the bytes is negative when any one of them
    // is missing.
    if ((ch1 | ch2) < 0) {
      throw new EOFException();
    }

    return (short) ((ch1 << 8) + ch2);
  }

  @Override
  public int readUnsignedShort() throws IOException {
    int ch1 = read();
    int ch2 = read();

    if ((ch1 | ch2) < 0) {
      throw new EOFException();
    }

    return (ch1 << 8) + ch2;
  }

  @Override
  public char readChar() throws IOException {
    int ch1 = read();
    int ch2 = read();

    if ((ch1 | ch2) < 0) {
      throw new EOFException();
    }

    return (char) ((ch1 << 8) + ch2);
  }

  @Override
  public int readInt() throws IOException {
    int ch1 = read();
    int ch2 = read();
    int ch3 = read();
    int ch4 = read();

    if ((ch1 | ch2 | ch3 | ch4) < 0) {
      throw new EOFException();
    }

    return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4;
  }

  @Override
  public long readLong() throws IOException {
    // The low int is masked to stop sign extension; a low word of -1 adds 0xFFFFFFFF, not -1.
    return ((long) (readInt()) << 32) + (readInt() & 0xFFFFFFFFL);
  }

  @Override
  public float readFloat() throws IOException {
    return Float.intBitsToFloat(readInt());
  }

  @Override
  public double readDouble() throws IOException {
    return Double.longBitsToDouble(readLong());
  }

  @Override
  public String readLine() {
    return "";
  }

  @Override
  public String readUTF() {
    return "";
  }
}
