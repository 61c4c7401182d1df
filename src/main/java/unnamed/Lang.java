package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

// Texts by key, from the key=value resource /lang.txt
public final class Lang {
  private static Hashtable texts;

  public static synchronized String get(String key) {
    if (texts == null) {
      texts = new Hashtable();
      try {
        InputStream is = Lang.class.getResourceAsStream("/lang.txt");
        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
        StringBuffer line = new StringBuffer();
        int c;
        do {
          c = reader.read();
          if (c == '\n' || c == -1) {
            String s = line.toString();
            int eq = s.indexOf('=');
            if (eq > 0 && !s.startsWith("#")) {
              texts.put(s.substring(0, eq), s.substring(eq + 1));
            }
            line.setLength(0);
          } else if (c != '\r') {
            line.append((char) c);
          }
        } while (c != -1);
        reader.close();
      } catch (Exception e) {
      }
    }
    String text = (String) texts.get(key);
    return text == null ? key : text;
  }
}
