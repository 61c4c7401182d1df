package unnamed;

public final class Stats {
  public static void report(String line) {
    System.out.println("stats: " + line);
  }
}
