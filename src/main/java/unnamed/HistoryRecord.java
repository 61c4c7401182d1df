package unnamed;

final class HistoryRecord {
  String date;
  String time;
  byte outgoing;
  String text;
}
