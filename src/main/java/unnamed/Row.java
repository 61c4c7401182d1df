package unnamed;

// an entry of a chat window
final class Row {
  // set for what came from the server
  private boolean outgoing;
  // its time
  long senderId;
  // where its text starts in the text of its group
  int colorValue;

  Row(boolean outgoing, long time, int textOffset) {
    this.outgoing = outgoing;
    senderId = time;
    colorValue = textOffset;
  }

  final boolean isOutgoing() {
    return outgoing;
  }
}
