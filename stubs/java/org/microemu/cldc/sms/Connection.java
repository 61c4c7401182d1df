// Stand-in SMS centre: replaces MicroEmulator's sms:// connection (which does nothing) when it is
// first on the classpath. Each message sent is appended to the outbox file, one line each:
// address, a tab, the text. The file is the system property sms.outbox, else target/sms-outbox.txt.
// An address with no number after sms:// is refused, as a phone refuses it.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
  public javax.microedition.io.Connection open(String name) {
    return this;
  }

  public Message newMessage(String type) {
    return newMessage(type, null);
  }

  public Message newMessage(String type, final String address) {
    return new TextMessage() {
      private String to = address;
      private String text;

      public String getAddress() {
        return to;
      }

      public void setAddress(String a) {
        to = a;
      }

      public Date getTimestamp() {
        return null;
      }

      public String getPayloadText() {
        return text;
      }

      public void setPayloadText(String t) {
        text = t;
      }
    };
  }

  public int numberOfSegments(Message message) {
    return 1;
  }

  public Message receive() throws IOException {
    throw new IOException("the outbox receives nothing");
  }

  public synchronized void send(Message message) throws IOException {
    String address = message.getAddress();
    String number = address == null || !address.startsWith("sms://") ? "" : address.substring(6);
    if (number.length() == 0 || number.charAt(0) == ':') {
      throw new IllegalArgumentException("no phone number in the address " + address);
    }
    String text = ((TextMessage) message).getPayloadText();
    try (Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.outbox", "target/sms-outbox.txt"), true), "UTF-8")) {
      out.write(address + "\t" + text.replace('\n', ' ') + "\n");
    }
  }

  public void setMessageListener(MessageListener listener) {
  }

  public void close() {
  }
}
