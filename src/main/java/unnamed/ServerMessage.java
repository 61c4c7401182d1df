package unnamed;

// a meta reply: TLV 1 holding length, UIN, reply type and sequence, little-endian, then the reply
public final class ServerMessage extends Message2 {
  public int replyType;
  private byte[] reply;

  public ServerMessage(int seq, long ref, byte[] extData, byte[] data) {
    super(seq, 0x15, 0x03, ref, extData, data);
    byte[] tlv = ByteUtil.readTlvValue(data, 0);
    if (tlv == null || tlv.length < 10) {
      throw sneakyThrow(new AppException(137, 1, (byte) 0));
    }
    this.replyType = ByteUtil.getWord(tlv, 6, false);
    this.reply = new byte[tlv.length - 10];
    System.arraycopy(tlv, 10, this.reply, 0, this.reply.length);
  }

  public final byte[] getData() {
    return this.reply;
  }

  // Throws a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
