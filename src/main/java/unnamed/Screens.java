package unnamed;

public final class Screens {
  // the contact list
  public static TreeView main;
}
