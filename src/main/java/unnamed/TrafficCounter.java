package unnamed;

public final class TrafficCounter {
  static long sent;
  static long received;

  public static synchronized void addSent(int bytes) {
    sent += bytes;
  }

  public static synchronized void addReceived(int bytes) {
    received += bytes;
  }
}
