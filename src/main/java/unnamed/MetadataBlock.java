package unnamed;

public final class MetadataBlock extends Message3 {
  private byte[] payload;
  private String primaryText;
  private String secondaryText;
  
  private MetadataBlock(int seq) {
    sequence = seq;
    payload = null;
    primaryText = null;
    secondaryText = null;
  }
  
  public MetadataBlock() {
    this(-1);
  }
  
  private MetadataBlock(int seq, byte[] data) {
    sequence = seq;
    payload = new byte[data.length];
    System.arraycopy(data, 0, payload, 0, data.length);
    primaryText = null;
    secondaryText = null;
  }
  
  public MetadataBlock(byte[] data) {
    this(-1, data);
  }
  
  private MetadataBlock(int seq, String uin, String password) {
    sequence = seq;
    payload = null;
    primaryText = new String(uin);
    secondaryText = new String(password);
  }
  
  public MetadataBlock(String uin, String password) {
    this(-1, uin, password);
  }
  
  public final int getFormat() {
    if ((payload == null) && (primaryText == null))
      return 1;
    if (primaryText != null)
      return 3;
    return 2;
  }
  
  public final byte[] toBytes() {
    int size = 10;
    if (getFormat() == 2) {
      size += 4 + payload.length;
    } else if (getFormat() == 3) {
      size += 4 + primaryText.length();
      size += 4 + secondaryText.length();
    }
    byte[] result = new byte[size];
    ByteUtil.putByte(result, 0, 42);
    ByteUtil.putByte(result, 1, 1);
    ByteUtil.putShort(result, 2, sequence);
    ByteUtil.putShort(result, 4, size - 6);
    ByteUtil.putInt(result, 6, 1L);
    int offset = 10;
    if (getFormat() == 2) {
      ByteUtil.putShort(result, offset, 6);
      ByteUtil.putShort(result, offset + 2, payload.length);
      System.arraycopy(payload, 0, result, offset + 4, payload.length);
    } else if (getFormat() == 3) {
      byte[] uinBytes = ByteUtil.encode(primaryText);
      ByteUtil.putShort(result, offset, 1);
      ByteUtil.putShort(result, offset + 2, primaryText.length());
      System.arraycopy(uinBytes, 0, result, offset + 4, uinBytes.length);
      offset += 4 + uinBytes.length;
      
      byte[] passwordBytes = ByteUtil.encode(secondaryText);
      byte[] roasted = ByteUtil.scramble(passwordBytes);
      ByteUtil.putShort(result, offset, 2);
      ByteUtil.putShort(result, offset + 2, secondaryText.length());
      System.arraycopy(roasted, 0, result, offset + 4, roasted.length);
    }
    return result;
  }
  
  public static Message3 parse(byte[] buf, int off, int len) {
    try {
      int length;
      int seq = ByteUtil.readShort(buf, off + 2);
      if ((length = ByteUtil.readShort(buf, off + 4)) < 4) {
        throw new AppException(132, 0, (byte) 0);
      }
      if (ByteUtil.getInt(buf, off + 6) != 1L) {
        throw new AppException(132, 0, (byte) 0);
      }
      int pos = off + 10;
      byte[] cookie = null;
      String uin = null;
      String password = null;
      String clientName = null;
      byte[] clientId = null;
      while (pos < off + len)
      {
        byte[] value;
        if ((value = ByteUtil.readTlvValue(buf, pos)) == null) {
          throw new AppException(132, 1, (byte) 0);
        }
        int type = ByteUtil.readShort(buf, pos);
        pos += 4 + value.length;
        switch (type)
        {
        case 1: 
          uin = ByteUtil.decodeString(value);
          break;
        
        case 6: 
          cookie = value;
          break;
        
        case 2: 
          password = ByteUtil.decodeString(ByteUtil.scramble(value));
          break;
        
        case 3: 
          clientName = ByteUtil.decodeString(value);
          break;
        
        case 14: 
          ByteUtil.decodeString(value);
          break;
        
        case 15: 
          ByteUtil.decodeString(value);
          break;
        
        case 20: case 23: 
        case 24: case 25: 
        case 26: case 32769: 
          break;
        
        case 22: 
          clientId = value;
          break;
        
        default: 
          throw new AppException(132, 2, (byte) 0);
        }
        
      }
      if ((cookie == null) && (uin == null) && (password == null) && (clientName == null) && (clientId == null))
      {
        return new MetadataBlock(seq);
      }
      if ((cookie != null) && (uin == null) && (password == null) && (clientName == null) && (clientId == null))
      {
        return new MetadataBlock(seq, cookie);
      }
      if ((cookie == null) && (uin != null) && (password != null) && (clientName != null) && (clientId != null))
      {
        return new MetadataBlock(seq, uin, password);
      }
      throw new AppException(132, 3, (byte) 0);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }
  
  // rethrows any throwable unchanged without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
