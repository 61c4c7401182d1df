package unnamed;

// a system notice: kind 1 added, 2 auth reply, 3 auth request
public final class Notice extends Entry {
  public int kind;
  public boolean granted;
  public String uin;
  public String reason;

  public Notice(long time, String uin, int kind, boolean granted, String reason, boolean offline) {
    super(time, null, uin, 0);
    this.kind = kind;
    this.granted = granted;
    this.uin = uin;
    this.reason = reason;
    this.offline = offline;
  }
}
