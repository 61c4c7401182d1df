package unnamed;

public abstract class Message3 {
  public int sequence;

  public abstract byte[] toBytes();

  // a FLAP packet, by its channel
  public static Message3 parse(byte[] buf, int off, int len) {
    switch (buf[off + 1]) {
    case 1:
      return MetadataBlock.parse(buf, off, len);
    case 2:
      return Message2.parse(buf, off, len);
    case 4:
      return AckMessage.parse(buf, off, len);
    }
    return null;
  }
}
