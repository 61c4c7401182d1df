package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// the messages of a contact, kept in a RecordStore named after its UIN
final class History {
  static void add(String uin, String text, byte outgoing, String nick, long time) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(outgoing);
      out.writeLong(time);
      out.writeUTF(text);
      RecordStore rs = RecordStore.openRecordStore("h" + uin, true);
      try {
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
      } finally {
        rs.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }

  static int count(String uin) {
    try {
      RecordStore rs = RecordStore.openRecordStore("h" + uin, false);
      int n = rs.getNumRecords();
      rs.closeRecordStore();
      return n;
    } catch (Exception e) {
      return 0;
    }
  }

  static HistoryRecord get(String uin, int index) {
    HistoryRecord record = new HistoryRecord();
    try {
      RecordStore rs = RecordStore.openRecordStore("h" + uin, false);
      DataInputStream in = ByteUtil.openStream(rs.getRecord(index + 1));
      rs.closeRecordStore();
      record.outgoing = in.readByte();
      long time = in.readLong();
      record.date = ByteUtil.formatTag(true, time);
      record.time = ByteUtil.formatTag(false, time);
      record.text = in.readUTF();
    } catch (Exception e) {
    }
    return record;
  }
}
