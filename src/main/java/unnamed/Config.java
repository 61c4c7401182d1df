package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Settings by number, kept in a RecordStore; defaults are the MIDlet's properties "Setting-<number>".
// 255 holds the password, 256 the server list ("host:port" separated by spaces).
public final class Config {
  public static final String emptyValue = "";
  static Hashtable values = new Hashtable();
  private static MIDlet midlet;

  static void load(MIDlet owner) {
    midlet = owner;
    try {
      RecordStore rs = RecordStore.openRecordStore("config", true);
      for (int id = 1; id < rs.getNextRecordID(); id++) {
        try {
          String record = new String(rs.getRecord(id), "UTF-8");
          int eq = record.indexOf('=');
          values.put(Integer.valueOf(record.substring(0, eq)), record.substring(eq + 1));
        } catch (Exception e) {
        }
      }
      rs.closeRecordStore();
    } catch (Exception e) {
    }
  }

  private static void save() {
    try {
      try {
        RecordStore.deleteRecordStore("config");
      } catch (Exception e) {
      }
      RecordStore rs = RecordStore.openRecordStore("config", true);
      for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
        Object key = keys.nextElement();
        byte[] record = (key + "=" + values.get(key)).getBytes("UTF-8");
        rs.addRecord(record, 0, record.length);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
    }
  }

  public static String getString(int key) {
    String value = (String) values.get(new Integer(key));
    if (value == null && midlet != null) {
      value = midlet.getAppProperty("Setting-" + key);
    }
    return value == null ? emptyValue : value.trim();
  }

  public static int getInt(int key) {
    return ByteUtil.parseInt(getString(key), 0);
  }

  // one value of a colour scheme list "a,b,..."; -1 takes the first
  public static int getInt(int key, int index) {
    String[] scheme = ByteUtil.split(getString(key), ',');
    return ByteUtil.parseInt(scheme[index < 0 || index >= scheme.length ? 0 : index], 0);
  }

  public static long getNumber(int key) {
    try {
      return Long.parseLong(getString(key));
    } catch (Exception e) {
      return 0L;
    }
  }

  public static boolean isEnabled(int key) {
    return getInt(key) != 0;
  }

  public static void setCaptchaImage(Image image) {
    Main.showCaptcha(image);
  }

  // keeps the UIN and password to sign in with
  public static void setAccount(String uin, String password) {
    values.put(new Integer(254), uin);
    values.put(new Integer(255), password);
    save();
  }
}
