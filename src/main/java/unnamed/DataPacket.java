package unnamed;

/**
 * Layout: a 6-byte header, 10 more header bytes, optional length-prefixed master data, then a
 * 14-byte block before the client data.
 */
public final class DataPacket extends Message2 {
  public int requestSeq;
  private String uin;
  private int requestType;

  private DataPacket(int id, long userId, int requestSeq, String uin, int requestType, byte[] masterData, byte[] clientData) {
    super(id, 21, 2,userId, masterData, clientData);
    this.requestSeq = requestSeq;
    this.uin = uin;
    this.requestType = requestType;
  }
  public DataPacket(long userId, String uin, byte[] masterData, byte[] clientData) {
    this(-1, userId, 2, uin, 2000, masterData, clientData);
  }

  public DataPacket( String uin, int requestType, byte[] masterData, byte[] clientData) {
    this(-1, 0L, -1, uin, requestType, masterData, clientData);
  }
  public final byte[] toBytes() {
    // Size is 30 + client + (2 + master when master is non-empty). A 4-byte client body with no
    // master gives 34.
    byte[] data = new byte[30 + this.clientData.length + (this.masterData.length > 0 ? 2 + this.masterData.length : 0)];
    ByteUtil.putByte(data, 0, 42);
    ByteUtil.putByte(data, 1, 2);
    ByteUtil.putShort(data, 2, this.packetId);
    // The length field counts everything after the first 6 bytes, which is the array size minus 6.
    ByteUtil.putShort(data, 4, 24 + this.clientData.length + (this.masterData.length > 0 ? 2 + this.masterData.length : 0));
    ByteUtil.putShort(data, 6, this.family);
    ByteUtil.putShort(data, 8, this.subtype);
    // 32768 marks that master data is present. parse() accepts only this exact value as that
    // signal.
    ByteUtil.putShort(data, 10, this.masterData.length > 0 ? 32768 : 0);
    ByteUtil.putInt(data, 12, this.userId);
    // The body follows the optional length-prefixed master data
    int off = 16;
    if (this.masterData.length > 0) {
      ByteUtil.putShort(data, 16, this.masterData.length);
      System.arraycopy(this.masterData, 0, data, 16 + 2, this.masterData.length);
      off = 16 + 2 + this.masterData.length;
    }

    ByteUtil.putShort(data, off, 1);
    ByteUtil.putShort(data, off + 2, 10 + this.clientData.length);
    ByteUtil.putWord(data, off + 4, 8 + this.clientData.length, false);
    // uin must be a decimal number; otherwise parseLong throws NumberFormatException.
    ByteUtil.putDword(data, off + 6, Long.parseLong(this.uin), false);
    ByteUtil.putWord(data, off + 10, this.requestType, false);
    ByteUtil.putWord(data, off + 12, this.requestSeq, false);
    System.arraycopy(this.clientData, 0, data, off + 14, this.clientData.length);
    return data;
  }

  public static Message3 parse(byte[] data, int offset, int len) {
    int avail;
    // Rejects input shorter than the 6-byte header, a length field under 24, or a length larger
    // than the bytes that follow.
    if ((len < 6) || ((avail = ByteUtil.readShort(data, offset + 4)) < 24) || (avail > len - 6)) {
      throw sneakyThrow(new AppException(137, 3, (byte)0));
    }
    int packetId = ByteUtil.readShort(data, offset + 2);
    int flags = ByteUtil.readShort(data, offset + 10);
    long userId = ByteUtil.getInt(data, offset + 12);

    byte[] masterData = null;
    String uin = null;
    int requestType = 0;
    int requestSeq = 0;
    byte[] data2;
    if (flags == 32768) {
      if (avail < 24 + 2) {
        throw sneakyThrow(new AppException(137, 4, (byte)0));
      }
      int masterLength = ByteUtil.readShort(data, offset + 6 + 10);
      if (avail < 24 + 2 + masterLength) {
        throw sneakyThrow(new AppException(137, 5, (byte)0));
      }
      masterData = new byte[masterLength];
      System.arraycopy(data, offset + 6 + 10 + 2, masterData, 0, masterLength);
      uin = String.valueOf(ByteUtil.getDword(data, offset + 6 + 10 + 6 + 2 + masterLength, false));
      requestType = ByteUtil.getWord(data, offset + 6 + 10 + 10 + 2 + masterLength, false);
      requestSeq = ByteUtil.getWord(data, offset + 6 + 10 + 12 + 2 + masterLength, false);
      // Body length = avail − 24 − 2 − masterLength. For example, avail 40 with 4 master bytes
      // leaves 10.
      data2 = new byte[avail - 24 - 2 - masterLength];
      System.arraycopy(data, offset + 6 + 10 + 14 + 2 + masterLength, data2, 0, 
        avail - 24 - 2 - masterLength);
    } else {
    	masterData = new byte[0];
    	uin = String.valueOf(ByteUtil.getDword(data, offset + 6 + 10 + 6, false));
    	requestType = ByteUtil.getWord(data, offset + 6 + 10 + 10, false);
    	requestSeq = ByteUtil.getWord(data, offset + 6 + 10 + 12, false);
    	// Without master data the body is avail − 24 bytes, so avail 24 gives an empty body.
    	data2 = new byte[avail - 24];
    	System.arraycopy(data, offset + 6 + 10 + 14, data2, 0, avail - 24);
    }
    return new DataPacket(packetId, userId, requestSeq, uin, requestType, masterData, 
      data2);
  }

  // Throws a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The declared RuntimeException return lets callers write "throw sneakyThrow(...)" so the
    // compiler sees the path end.
    throw (T) thrown;
  }
}
