package unnamed;

// a system notice: kind 1 added, 2 auth reply (first = granted), 3 auth request; index = UIN, name = reason
public final class Notice extends Entry {
  public int kind;
  public boolean first;
  public String index;
  public String name;

  public Notice(long time, String uin, int kind, boolean granted, String reason, boolean offline) {
    super(time, null, uin, 0);
    this.kind = kind;
    first = granted;
    index = uin;
    name = reason;
    active = offline;
  }
}
