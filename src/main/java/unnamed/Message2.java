package unnamed;

public class Message2 extends Message3 {
  protected int packetId;
  public int family;
  public int subtype;
  public long userId;
  public byte[] masterData;
  public byte[] clientData;

  public Message2(int seq, int family, int subtype, long ref, byte[] extData, byte[] data) {
    this.packetId = seq;
    this.family = family;
    this.subtype = subtype;
    this.userId = ref;
    this.masterData = extData;
    this.clientData = data;
  }

  public Message2(int family, int subtype, long ref, byte[] extData, byte[] data) {
    this(0, family, subtype, ref, extData, data);
  }

  public final int getFamily() {
    return this.family;
  }

  public final int getSubtype() {
    return this.subtype;
  }

  public byte[] getData() {
    return this.clientData;
  }

  public byte[] toBytes() {
    int extra = this.masterData.length > 0 ? 2 + this.masterData.length : 0;
    byte[] data = new byte[16 + extra + this.clientData.length];
    ByteUtil.putByte(data, 0, 42);
    ByteUtil.putByte(data, 1, 2);
    ByteUtil.putShort(data, 2, this.packetId);
    ByteUtil.putShort(data, 4, data.length - 6);
    ByteUtil.putShort(data, 6, this.family);
    ByteUtil.putShort(data, 8, this.subtype);
    ByteUtil.putShort(data, 10, extra > 0 ? 32768 : 0);
    ByteUtil.putInt(data, 12, this.userId);
    if (extra > 0) {
      ByteUtil.putShort(data, 16, this.masterData.length);
      System.arraycopy(this.masterData, 0, data, 18, this.masterData.length);
    }
    System.arraycopy(this.clientData, 0, data, 16 + extra, this.clientData.length);
    return data;
  }

  public static Message3 parse(byte[] buf, int off, int len) {
    if (len < 16) {
      throw sneakyThrow(new AppException(137, 0, (byte) 0));
    }
    int family = ByteUtil.readShort(buf, off + 6);
    int subtype = ByteUtil.readShort(buf, off + 8);
    long ref = ByteUtil.getInt(buf, off + 12);
    int pos = off + 16;
    byte[] extData = new byte[0];
    if (ByteUtil.readShort(buf, off + 10) == 32768) {
      extData = new byte[ByteUtil.readShort(buf, pos)];
      System.arraycopy(buf, pos + 2, extData, 0, extData.length);
      pos += 2 + extData.length;
    }
    byte[] data = new byte[off + len - pos];
    System.arraycopy(buf, pos, data, 0, data.length);
    int seq = ByteUtil.readShort(buf, off + 2);
    if (family == 0x15 && subtype == 0x03) {
      return new ServerMessage(seq, ref, extData, data);
    }
    return new Message2(seq, family, subtype, ref, extData, data);
  }

  // Throws a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
