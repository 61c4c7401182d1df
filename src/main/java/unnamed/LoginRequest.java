package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Date;

/**
 * Sends one request built from fields. It is done after one accepted reply, and it expires after 5
 * s or on any rejected reply.
 */
public final class LoginRequest extends BaseTask {
  private String[] fields = new String[48];
  private int      successCount     = 0;
  private int      failureCount     = 0;
  private Date     sentAt  = null;

  public LoginRequest(String[] fields) {
    super(false, true);
    this.fields = fields;
  }

  protected final synchronized void start() {
    ByteArrayOutputStream logINRequest = new ByteArrayOutputStream();
    ByteUtil.writeWord(logINRequest, 3130, false);
    ByteUtil.writeTlv(340, logINRequest, this.fields[1], false);
    ByteUtil.writeTlv(320, logINRequest, this.fields[43] , false);
    ByteUtil.writeTlv(330, logINRequest, this.fields[44], false);
    ByteUtil.writeTlv(400, logINRequest, this.fields[4], false);
    // TLV 350 is written only when fields[3] is non-empty.
    if ((this.fields[3] != null) && 
      (this.fields[3] .length() != 0) ) {
        ByteUtil.writeTlv(350, logINRequest, this.fields[3], false);
    }
    if (this.fields[13]  != null) {
      // Only a three-part "a.b.c" value is sent, written as c, b, a after type 570 and length 6.
      // Non-numeric parts throw NumberFormatException.
      String[] vStr = ByteUtil.split(this.fields[13] , '.');
      if (vStr.length == 3) {
        ByteUtil.writeWord(logINRequest, 570, false);
        ByteUtil.writeWord(logINRequest, 6, false);
        ByteUtil.writeWord(logINRequest, Integer.parseInt(vStr[2]), false);
        ByteUtil.writeWord(logINRequest, Integer.parseInt(vStr[1]), false);
        ByteUtil.writeWord(logINRequest, Integer.parseInt(vStr[0]), false);
      }
    }
    ByteUtil.writeWord(logINRequest, 380, false);
    ByteUtil.writeWord(logINRequest, 1, false);
    ByteUtil.writeBytes(logINRequest,  ByteUtil.encodeField(this.fields[11]));
    ByteUtil.writeTlv(650, logINRequest, this.fields[9], false);
    ByteUtil.writeTlv(630, logINRequest, this.fields[6], false);
    ByteUtil.writeTlv(710, logINRequest, this.fields[16], false);
    // Four entries are read in pairs from fieldSlots: even slot = type, odd slot = value. Each is
    // type, length = bytes + 1, the bytes, then a 0. A null value gives length 1.
    for (int i = 0; i < 4; i++) {
      String typeStr = this.fields[ ProfileFetcher.fieldSlots[(i << 1)]];
      String value = this.fields[ ProfileFetcher.fieldSlots[((i << 1) + 1)]];
      int action = ByteUtil.parseInt(typeStr, 0);
      ByteArrayOutputStream auth = new ByteArrayOutputStream();
      byte[] valueBytes;
      if (value == null)
        valueBytes = new byte[0];
      else {
        valueBytes = ByteUtil.encode(value);
      }
      ByteUtil.writeWord(auth, action, false);
      ByteUtil.writeWord(auth, valueBytes.length + 1, false);
      ByteUtil.writeBytes(auth, valueBytes);
      auth.write(0);
      ByteUtil.writeTlvBytes(490, logINRequest, auth.toByteArray(), false);
    }
    DataPacket request = new DataPacket( Config.getString(254), 2000, new byte[0], logINRequest.toByteArray());
    Network.send(request);
    // isExpired() dereferences sentAt, so it must not be called before start().
    this.sentAt = new Date();
  }

  protected final synchronized boolean handleMessage(Message3 message) {
    boolean result = false;
    if ((message instanceof ServerMessage)) {
      ServerMessage authMsg = (ServerMessage)message;
      // Replies of any other type are left unhandled.
      if (authMsg.replyType != 2010) {
        return false;
      }
      DataInputStream di = 
        ByteUtil.openStream(authMsg.getData());
      try {
        // Only reply 3135 counts: status byte 10 is success, anything else is failure. Read errors
        // are swallowed and return false.
        switch (ByteUtil.readInt16(di)) {
        case 3135:
          if (di.readByte() == 10) {
            result = true;
            this.successCount += 1;
          } else {
            this.failureCount += 1;
          }
          break;
        }
      }
      catch (Exception localException) {
      }
    }
    return result;
  }

  public final synchronized boolean isDone() {
    return this.successCount >= 1;
  }

  public final synchronized boolean isExpired() {
    return (this.sentAt.getTime() + 5000L < System.currentTimeMillis()) ||
      (this.failureCount > 0);
  }

  public final int getProgress() {
    return this.successCount > 0 ? 100 : 0;
  }

  public final void onAction(int commandId) {
    switch (commandId) {
    case 1:
      ProfileStore.goBack();
      break;
    default:
      super.onAction(commandId);
    }
  }
}
