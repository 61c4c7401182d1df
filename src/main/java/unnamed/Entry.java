package unnamed;

// Something sent to or from a contact: when, between whom, and its message type
public abstract class Entry {
  public long timestamp;
  public String receiver;
  public String sender;
  // the message type: 1 plain, 1000-1004 auto-reply requests, 0x1A file request
  public int type;
  public Reader contact;
  public boolean offline;

  public Entry(long time, String rcvr, String sndr, int type) {
    timestamp = time;
    receiver = rcvr;
    sender = sndr;
    this.type = type;
  }

  public final Reader getContact() {
    return contact;
  }

  public final boolean isOffline() {
    return offline;
  }
}
