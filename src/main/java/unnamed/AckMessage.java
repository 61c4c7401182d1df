package unnamed;

// FLAP channel 4: the server closes the connection, with the cookie and BOS address or an error
public final class AckMessage extends Message3 {
  public String address;
  public byte[] cookie;
  public int error;

  public final int getStatus() {
    if (this.cookie != null) {
      return 1;
    }
    if (this.error != 0) {
      return 2;
    }
    return 3;
  }

  public final byte[] toBytes() {
    byte[] data = new byte[6];
    ByteUtil.putByte(data, 0, 42);
    ByteUtil.putByte(data, 1, 4);
    ByteUtil.putShort(data, 2, this.sequence);
    return data;
  }

  public static Message3 parse(byte[] buf, int off, int len) {
    AckMessage ack = new AckMessage();
    ack.sequence = ByteUtil.readShort(buf, off + 2);
    byte[] data = new byte[len - 6];
    System.arraycopy(buf, off + 6, data, 0, data.length);
    byte[] value;
    for (int pos = 0; (value = ByteUtil.readTlvValue(data, pos)) != null; pos += 4 + value.length) {
      switch (ByteUtil.readShort(data, pos)) {
      case 5:
        ack.address = ByteUtil.decodeString(value);
        break;
      case 6:
        ack.cookie = value;
        break;
      case 8:
        ack.error = ByteUtil.readShort(value, 0);
        break;
      }
    }
    return ack;
  }
}
