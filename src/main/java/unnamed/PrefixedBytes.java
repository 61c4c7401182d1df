package unnamed;

public final class PrefixedBytes extends Message3 {
  byte[] data;
  
  public PrefixedBytes(byte[] data) {
    this.data = data;
  }
  
  public final byte[] toBytes() {
    byte[] out = new byte[data.length + 2];
    ByteUtil.putWord(out, 0, data.length, false);
    System.arraycopy(data, 0, out, 2, data.length);
    return out;
  }
  
  public static Message3 parse(byte[] payload, int offset, int length) {
    byte[] data = new byte[length];
    System.arraycopy(payload, offset, data, 0, length);
    return new PrefixedBytes(data);
  }
}
