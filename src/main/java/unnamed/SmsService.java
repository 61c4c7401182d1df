package unnamed;

import javax.wireless.messaging.MessageConnection;

// holds the connection SMS are sent through
final class SmsService {
  private static MessageConnection connection;

  static MessageConnection getConnection() {
    return connection;
  }

  static void setConnection(MessageConnection c) {
    connection = c;
  }
}
