package unnamed;

// a file to send to a contact
public final class LocalEntry extends Entry {
  public String name;
  public String description;
  public int size;
  private byte[] data;

  public LocalEntry(Reader peer, String name, String description, byte[] data) {
    super(System.currentTimeMillis(), peer.getString(0), Config.getString(254), 0x1A);
    contact = peer;
    this.name = name;
    this.description = description;
    this.data = data;
    size = data.length;
  }

  public final String getPeerId() {
    return contact.getString(0);
  }

  // 0x06 and up to 2 KB of the file
  public final byte[] getChunk(int index) {
    int offset = index * 2048;
    byte[] chunk = new byte[1 + Math.min(2048, size - offset)];
    chunk[0] = 6;
    System.arraycopy(data, offset, chunk, 1, chunk.length - 1);
    return chunk;
  }
}
