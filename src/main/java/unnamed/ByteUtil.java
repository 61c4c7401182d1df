package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public final class ByteUtil {
  // ICQ password roasting table
  private static final int[] ROAST = { 0xF3, 0x26, 0x81, 0xC4, 0x39, 0x86, 0xDB, 0x92, 0x71, 0xA3, 0xB9, 0xE6, 0x53, 0x7A, 0x95, 0x7C };
  private static final String[] LANGUAGES = { "", "Arabic", "Bhojpuri", "Bulgarian", "Burmese", "Cantonese", "Catalan", "Chinese",
    "Croatian", "Czech", "Danish", "Dutch", "English", "Esperanto", "Estonian", "Farsi", "Finnish", "French", "Gaelic", "German",
    "Greek", "Hebrew", "Hindi", "Hungarian", "Icelandic", "Indonesian", "Italian", "Japanese", "Khmer", "Korean", "Lao", "Latvian",
    "Lithuanian", "Malay", "Norwegian", "Polish", "Portuguese", "Romanian", "Russian", "Serbian", "Slovak", "Slovenian", "Somali",
    "Spanish", "Swahili", "Swedish", "Tagalog", "Tatar", "Thai", "Turkish", "Ukrainian", "Urdu", "Vietnamese", "Yiddish", "Yoruba" };

  public static void putByte(byte[] data, int offset, int value) {
    data[offset] = (byte) value;
  }

  public static void putShort(byte[] data, int offset, int value) {
    putWord(data, offset, value, true);
  }

  public static void putInt(byte[] data, int offset, long value) {
    putDword(data, offset, value, true);
  }

  public static void putWord(byte[] data, int offset, int value, boolean bigEndian) {
    if (bigEndian) {
      data[offset] = (byte) (value >> 8);
      data[offset + 1] = (byte) value;
    } else {
      data[offset] = (byte) value;
      data[offset + 1] = (byte) (value >> 8);
    }
  }

  public static void putDword(byte[] data, int offset, long value, boolean bigEndian) {
    for (int i = 0; i < 4; i++) {
      data[offset + (bigEndian ? 3 - i : i)] = (byte) (value >> (i << 3));
    }
  }

  public static int readByte(byte[] data, int offset) {
    return data[offset] & 0xFF;
  }

  public static int readShort(byte[] data, int offset) {
    return getWord(data, offset, true);
  }

  public static long getInt(byte[] data, int offset) {
    return getDword(data, offset, true);
  }

  public static int getWord(byte[] data, int offset, boolean bigEndian) {
    if (bigEndian) {
      return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }
    return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
  }

  public static long getDword(byte[] data, int offset, boolean bigEndian) {
    long value = 0;
    for (int i = 0; i < 4; i++) {
      value |= (long) (data[offset + (bigEndian ? 3 - i : i)] & 0xFF) << (i << 3);
    }
    return value;
  }

  public static int toWord(int value) {
    return value & 0xFFFF;
  }

  // value of the big-endian TLV at offset, or null when it runs past the data
  public static byte[] readTlvValue(byte[] data, int offset) {
    if (offset + 4 > data.length) {
      return null;
    }
    int len = readShort(data, offset + 2);
    if (offset + 4 + len > data.length) {
      return null;
    }
    byte[] value = new byte[len];
    System.arraycopy(data, offset + 4, value, 0, len);
    return value;
  }

  public static void writeByte(OutputStream os, int value) {
    try {
      os.write(value);
    } catch (IOException e) {
    }
  }

  public static void writeBytes(OutputStream os, byte[] data) {
    try {
      os.write(data);
    } catch (IOException e) {
    }
  }

  public static void writeWord(OutputStream os, int value, boolean bigEndian) {
    byte[] b = new byte[2];
    putWord(b, 0, value, bigEndian);
    writeBytes(os, b);
  }

  public static void writeDword(OutputStream os, long value, boolean bigEndian) {
    byte[] b = new byte[4];
    putDword(b, 0, value, bigEndian);
    writeBytes(os, b);
  }

  public static void writeTlv(OutputStream os, int type, byte[] value, boolean bigEndian) {
    writeWord(os, type, bigEndian);
    writeWord(os, value == null ? 0 : value.length, bigEndian);
    if (value != null) {
      writeBytes(os, value);
    }
  }

  public static void writeTlvBytes(int type, OutputStream os, byte[] value, boolean bigEndian) {
    writeTlv(os, type, value, bigEndian);
  }

  // a TLV holding a zero-terminated string with its own length word
  public static void writeTlv(int type, OutputStream os, String value, boolean bigEndian) {
    byte[] b = encode(value == null ? "" : value);
    ByteArrayOutputStream s = new ByteArrayOutputStream();
    writeWord(s, b.length + 1, bigEndian);
    writeBytes(s, b);
    s.write(0);
    writeTlv(os, type, s.toByteArray(), bigEndian);
  }

  // the type is given byte-swapped, as it is written
  public static void writeStringTlv(int type, OutputStream os, String value) {
    writeTlv(((type & 0xFF) << 8) | (type >> 8), os, value, false);
  }

  public static DataInputStream openStream(byte[] data) {
    return new DataInputStream(new ByteArrayInputStream(data));
  }

  public static int readInt16(DataInputStream dis) throws IOException {
    int lo = dis.readUnsignedByte();
    return lo | (dis.readUnsignedByte() << 8);
  }

  // little-endian length, then the string and its terminating zero
  public static String readText(DataInputStream dis) throws IOException {
    byte[] b = new byte[readInt16(dis)];
    dis.readFully(b);
    return readString(b, 0, b.length);
  }

  public static String readString(byte[] data, int offset, int len) {
    while (len > 0 && data[offset + len - 1] == 0) {
      len--;
    }
    try {
      return new String(data, offset, len, "ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      return new String(data, offset, len);
    }
  }

  public static String decodeString(byte[] data) {
    return readString(data, 0, data.length);
  }

  public static byte[] encode(String s) {
    byte[] b = new byte[s.length()];
    for (int i = 0; i < b.length; i++) {
      char c = s.charAt(i);
      b[i] = (byte) (c < 256 ? c : '?');
    }
    return b;
  }

  // UCS-2BE
  public static byte[] encodeCompressed(String s) {
    byte[] b = new byte[s.length() * 2];
    for (int i = 0; i < s.length(); i++) {
      putWord(b, i * 2, s.charAt(i), true);
    }
    return b;
  }

  public static String decodeCompressed(byte[] data, int offset, int len) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i + 1 < len; i += 2) {
      sb.append((char) getWord(data, offset + i, true));
    }
    return sb.toString();
  }

  // text of a type-2 message
  public static byte[] encodeText(String s, boolean utf8) {
    if (utf8) {
      try {
        return s.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
      }
    }
    return encode(s);
  }

  // line ends as the protocol wants them
  public static String normalize(String s) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\n' && (i == 0 || s.charAt(i - 1) != '\r')) {
        sb.append('\r');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  public static byte[] scramble(byte[] data) {
    byte[] out = new byte[data.length];
    for (int i = 0; i < data.length; i++) {
      out[i] = (byte) (data[i] ^ ROAST[i % ROAST.length]);
    }
    return out;
  }

  public static byte[] encodeField(String language) {
    for (int i = LANGUAGES.length - 1; i > 0; i--) {
      if (LANGUAGES[i].equalsIgnoreCase(language)) {
        return new byte[] { (byte) i };
      }
    }
    return new byte[1];
  }

  public static String languageCode(int code) {
    code &= 0xFF;
    return code < LANGUAGES.length ? LANGUAGES[code] : Integer.toString(code);
  }

  // date (d.m.yyyy) or time (hh:mm) of a moment
  public static String formatTag(boolean date, long time) {
    Calendar c = Calendar.getInstance();
    c.setTime(new Date(time));
    if (date) {
      return c.get(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR);
    }
    int m = c.get(Calendar.MINUTE);
    return c.get(Calendar.HOUR_OF_DAY) + (m < 10 ? ":0" : ":") + m;
  }

  public static String ipToString(int ip) {
    return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
  }

  public static byte[] ipToBytes(String ip) {
    byte[] b = new byte[4];
    String[] parts = split(ip, '.');
    for (int i = 0; i < 4 && i < parts.length; i++) {
      b[i] = (byte) parseInt(parts[i], 0);
    }
    return b;
  }

  public static String[] split(String s, char separator) {
    Vector v = new Vector();
    int start = 0;
    int pos;
    while ((pos = s.indexOf(separator, start)) != -1) {
      v.addElement(s.substring(start, pos));
      start = pos + 1;
    }
    v.addElement(s.substring(start));
    String[] out = new String[v.size()];
    v.copyInto(out);
    return out;
  }

  public static int parseInt(String s, int defaultValue) {
    try {
      return Integer.parseInt(s.trim());
    } catch (Exception e) {
      return defaultValue;
    }
  }
}
