package unnamed;

// a URL message: its description and the URL
public final class Message extends Entry {
  public String label;
  public String detail;

  public Message(long time, String uin, String description, String url, boolean offline) {
    super(time, null, uin, 4);
    label = description;
    detail = url;
    active = offline;
  }
}
