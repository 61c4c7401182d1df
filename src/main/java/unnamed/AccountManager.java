package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

// The contact list: the contacts by UIN and the groups of Screens.main
public final class AccountManager implements Runnable {
  private static Hashtable contacts = new Hashtable();
  private static Vector groups = new Vector();
  private static int lastId = 0x10000;

  public static Reader find(String uin) {
    return (Reader) contacts.get(uin);
  }

  // the contact, made when the UIN is not known yet
  public static synchronized Reader get(String uin) {
    Reader contact = find(uin);
    if (contact == null) {
      contact = new Reader(uin, uin);
      contacts.put(uin, contact);
    }
    return contact;
  }

  public static synchronized int nextId() {
    return ++lastId;
  }

  // online before offline, then by name
  public static int compare(TreeNode a, TreeNode b) {
    Scored x = (Scored) a.data;
    Scored y = (Scored) b.data;
    if (x.getLevel() != y.getLevel()) {
      return x.getLevel() - y.getLevel();
    }
    return x.getLabel().toLowerCase().compareTo(y.getLabel().toLowerCase());
  }

  public static void decorate(TreeNode node, CellContent cell) {
    Scored item = (Scored) node.data;
    cell.text = item.getDisplayText();
    cell.textColor = item.getTextColor();
    cell.leadingIcon = item.getIcon(node.getChildCount() == 0);
    // offline in italics, unread in bold
    cell.fontIndex = item.getLevel() == 0 ? Font.STYLE_PLAIN : Font.STYLE_ITALIC;
    if (item instanceof Reader && ((Reader) item).isFlagSet(64 | 128 | 256 | 512)) {
      cell.fontIndex |= Font.STYLE_BOLD;
    }
  }

  // all offline
  public static void reset() {
    for (Enumeration e = contacts.elements(); e.hasMoreElements();) {
      ((Reader) e.nextElement()).setValue(79, -1);
    }
    update();
  }

  // the roster (SNAC 0x13/0x06): groups first, then the contacts into them
  static synchronized void load(byte[] data) {
    TreeView list = Screens.main;
    list.reload();
    groups.removeAllElements();
    Hashtable byId = new Hashtable();
    for (int kind = 1; kind >= 0; kind--) {
      int pos = 3;
      for (int i = ByteUtil.readShort(data, 1); i > 0; i--) {
        int len = ByteUtil.readShort(data, pos);
        String name = ByteUtil.readString(data, pos + 2, len);
        pos += 2 + len;
        Integer groupId = new Integer(ByteUtil.readShort(data, pos));
        int tlvLen = ByteUtil.readShort(data, pos + 6);
        if (ByteUtil.readShort(data, pos + 4) == kind && kind == 1 && groupId.intValue() != 0) {
          TreeNode group = list.addChild(null, new ScoredItem(groupId.intValue(), name));
          byId.put(groupId, group);
          groups.addElement(group);
        } else if (ByteUtil.readShort(data, pos + 4) == kind && kind == 0) {
          Reader contact = get(name);
          byte[] v;
          for (int t = pos + 8; t < pos + 8 + tlvLen && (v = ByteUtil.readTlvValue(data, t)) != null; t += 4 + v.length) {
            if (ByteUtil.readShort(data, t) == 0x0131) {
              contact.setNickname(ByteUtil.decodeString(v));
            }
          }
          list.addChild((TreeNode) byId.get(groupId), contact);
        }
        pos += 8 + tlvLen;
      }
    }
    update();
  }

  // counts and sorts the groups again and repaints, on the event thread
  static void update() {
    MenuScreen.getDisplay().callSerially(new AccountManager());
  }

  public final void run() {
    TreeView list = Screens.main;
    for (int i = 0; i < groups.size(); i++) {
      TreeNode group = (TreeNode) groups.elementAt(i);
      int online = 0;
      for (int c = 0; c < group.getChildCount(); c++) {
        if (((Scored) group.getChild(c).data).getLevel() == 0) {
          online++;
        }
      }
      ((ScoredItem) group.data).setProgress(online, group.getChildCount());
      list.sort(group);
    }
    list.sort(null);
    list.requestRepaint();
  }
}
