package unnamed;

// an entry of a chat window
final class Row {
  private boolean incoming;
  long time;
  // where its text starts in the text of its group
  int textOffset;

  Row(boolean incoming, long time, int textOffset) {
    this.incoming = incoming;
    this.time = time;
    this.textOffset = textOffset;
  }

  final boolean isIncoming() {
    return incoming;
  }
}
