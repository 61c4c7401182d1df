package unnamed;

// a URL message: its description and the URL
public final class Message extends Entry {
  public String description;
  public String url;

  public Message(long time, String uin, String description, String url, boolean offline) {
    super(time, null, uin, 4);
    this.description = description;
    this.url = url;
    this.offline = offline;
  }
}
