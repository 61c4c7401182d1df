package unnamed;

public final class DataPacket extends Message2 {
  public int channel;
  private String timestamp;
  private int sequence;

  private DataPacket(int id, long userId, int channel, String timestamp, int sequence, byte[] masterData, byte[] clientData) {
    super(id, 21, 2,userId, masterData, clientData);
    this.channel = channel;
    this.timestamp = timestamp;
    this.sequence = sequence;
  }
  public DataPacket(long userId, String timestamp, byte[] masterData, byte[] clientData) {
    this(-1, userId, 2, timestamp, 2000, masterData, clientData);
  }

  public DataPacket( String timestamp, int sequence, byte[] profileId, byte[] clientData) {
    this(-1, 0L, -1, timestamp, sequence, profileId, clientData);
  }
  public final byte[] toBytes() {
    byte[] data = new byte[30 + this.clientData.length + (this.masterData.length > 0 ? 2 + this.masterData.length : 0)];
    ByteUtil.putByte(data, 0, 42);
    ByteUtil.putByte(data, 1, 2);
    ByteUtil.putShort(data, 2, this.packetId);
    ByteUtil.putShort(data, 4, 24 + this.clientData.length + (this.masterData.length > 0 ? 2 + this.masterData.length : 0));
    ByteUtil.putShort(data, 6, this.family);
    ByteUtil.putShort(data, 8, this.subtype);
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
    ByteUtil.putDword(data, off + 6, Long.parseLong(this.timestamp), false);
    ByteUtil.putWord(data, off + 10, this.sequence, false);
    ByteUtil.putWord(data, off + 12, this.channel, false);
    System.arraycopy(this.clientData, 0, data, off + 14, this.clientData.length);
    return data;
  }

  public static Message3 parse(byte[] data, int offset, int len) {
    int avail;
    if ((len < 6) || ((avail = ByteUtil.readShort(data, offset + 4)) < 24) || (avail > len - 6)) {
      throw sneakyThrow(new AppException(137, 3, (byte)0));
    }
    int packetId = ByteUtil.readShort(data, offset + 2);
    int flags = ByteUtil.readShort(data, offset + 10);
    long userId = ByteUtil.getInt(data, offset + 12);

    byte[] masterData = null;
    String timestamp = null;
    int sequence = 0;
    int channel = 0;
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
      timestamp = String.valueOf(ByteUtil.getDword(data, offset + 6 + 10 + 6 + 2 + masterLength, false));
      sequence = ByteUtil.getWord(data, offset + 6 + 10 + 10 + 2 + masterLength, false);
      channel = ByteUtil.getWord(data, offset + 6 + 10 + 12 + 2 + masterLength, false);
      data2 = new byte[avail - 24 - 2 - masterLength];
      System.arraycopy(data, offset + 6 + 10 + 14 + 2 + masterLength, data2, 0, 
        avail - 24 - 2 - masterLength);
    } else {
    	masterData = new byte[0];
    	timestamp = String.valueOf(ByteUtil.getDword(data, offset + 6 + 10 + 6, false));
    	sequence = ByteUtil.getWord(data, offset + 6 + 10 + 10, false);
    	channel = ByteUtil.getWord(data, offset + 6 + 10 + 12, false);
    	data2 = new byte[avail - 24];
    	System.arraycopy(data, offset + 6 + 10 + 14, data2, 0, avail - 24);
    }
    return new DataPacket(packetId, userId, channel, timestamp, sequence, masterData, 
      data2);
  }

  // Throws a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
