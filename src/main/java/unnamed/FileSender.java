package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * States: 0 after start, 1 after the 4-byte greeting, 2 after the reply starting with 1, 3 once
 * every chunk has been sent without cancel.
 */
public final class FileSender extends BaseTask {
  private int state;
  private LocalEntry file;
  private int chunkIndex;
  private long elapsed   = 0L;
  private boolean     cancelled = false;

  public FileSender(LocalEntry file) {
    super(true, true);
    this.file = file;
  }

  protected final void start() {
    Network.directSocket = new SocketClient();
    SocketClient sc = Network.directSocket;
    // Address is "ip:port" built from two contact values.
    String addr = ByteUtil.ipToString(this.file.getContact().getValue(225)) + ":" + this.file.getContact().getValue(74);
    sc.connect(addr);
    
    // Handshake packet for the direct connection
    byte[] p = new byte[48];
    // Some fields overlap: putShort at 3 overwrites part of the dword written at 1. Keep this
    // write order.
    ByteUtil.putByte(p, 0, 255);
    ByteUtil.putDword(p, 1, 8L, false);
    ByteUtil.putShort(p, 3, 11008);
    ByteUtil.putDword(p, 5, Long.parseLong(this.file.getPeerId()), false);
    ByteUtil.putShort(p, 9, 0);
    ByteUtil.putDword(p, 11, Network.directSocket.getLocalPort(), false);
    ByteUtil.putDword(p, 15, Long.parseLong(Config.getString(254)), false);
    System.arraycopy(Network.directSocket.getLocalAddress(), 0, p, 19, 4);
    ByteUtil.putInt(p, 23, -1442971648L);
    ByteUtil.putByte(p, 27, 4);
    ByteUtil.putDword(p, 28, Network.directSocket.getLocalPort(), false);
    ByteUtil.putDword(p, 32, this.file.getContact().getValue(80), false);
    ByteUtil.putInt(p, 36, 1342177280L);
    ByteUtil.putInt(p, 40, 50331648L);
    ByteUtil.putInt(p, 44, 0L);
    Network.directSocket.send(new PrefixedBytes(p));
  }

  protected final boolean handleMessage(Message3 message) {
    boolean result = false;
    if ((message instanceof PrefixedBytes)) {
      byte[] packet = ((PrefixedBytes) message).data;
      // This check runs before any state test, so a matching 4-byte packet is answered with the
      // same value in any state.
      if ((packet.length >= 4) && (ByteUtil.getInt(packet, 0) == 16777216L)) {
        byte[] ack = new byte[4];
        ByteUtil.putInt(ack, 0, 16777216L);
        Network.directSocket.send(new PrefixedBytes(ack));
        
        // The length takes one byte per character plus a terminator. encode must return exactly
        // length() bytes, or the copy overflows.
        byte[] d = new byte[19 + Config.getString(254).length() + 1];
        ByteUtil.putByte(d, 0, 0);
        ByteUtil.putInt(d, 1, 0L);
        ByteUtil.putDword(d, 5, 1L, false);
        ByteUtil.putDword(d, 9, this.file.size, false);
        ByteUtil.putDword(d, 13, 64L, false);
        ByteUtil.putByte(d, 17, Config.getString(254).length() + 1);
        ByteUtil.putByte(d, 18, 0);
        byte[] name = ByteUtil.encode(Config.getString(254));
        System.arraycopy(name, 0, d, 19, name.length);
        ByteUtil.putByte(d, 19 + name.length, 0);
        
        Network.directSocket.send(new PrefixedBytes(d));
        this.state = 1;
        result = true;
      } else if ((this.state == 1) && (ByteUtil.readByte(packet, 0) == 1)) {
        // Layout is 4 + name + 1 + 2 + 1 + 4 + 4 + 4. An 8-character name gives 28 bytes.
        int len = 16 + this.file.name.length() + 1 + 3 + 0;
        byte[] fileInfo = new byte[len];
        ByteUtil.putByte(fileInfo, 0, 2);
        ByteUtil.putByte(fileInfo, 1, 0);
        ByteUtil.putByte(fileInfo, 2, this.file.name.length() + 1);
        ByteUtil.putByte(fileInfo, 3, 0);
        
        byte[] nameBytes = ByteUtil.encode(this.file.name);
        System.arraycopy(nameBytes, 0, fileInfo, 4, nameBytes.length);
        int off = 4 + nameBytes.length;
        ByteUtil.putByte(fileInfo, off, 0); off++;
        ByteUtil.putShort(fileInfo, off, 256); off += 2;
        ByteUtil.putByte(fileInfo, off, 0); off++;
        ByteUtil.putDword(fileInfo, off, this.file.size, false); off += 4;
        ByteUtil.putInt(fileInfo, off, 0L); off += 4;
        ByteUtil.putDword(fileInfo, off, 100L, false);
        
        Network.directSocket.send(new PrefixedBytes(fileInfo));
        this.state = 2;
        result = true;
      } else if ((this.state == 2) && (ByteUtil.readByte(packet, 0) == 3) &&
        (ByteUtil.readByte(packet, 13) == 1)) {
        this.elapsed = new Date().getTime();
        // Send the file in 2 KB chunks
        while ((this.chunkIndex <= (this.file.size - 1) / 2048) && (!this.cancelled)) {
          System.out.println("Continue...");
          Network.directSocket.send(new PrefixedBytes(this.file.getChunk(this.chunkIndex)));
          this.chunkIndex += 1;
        }
        this.elapsed = (new Date().getTime() - this.elapsed);
        try {
          // Blocks this handler for 5 s before closing, and interruption is ignored.
          Thread.sleep(5000L);
        } catch (Exception localException2) {
        }
        Network.directSocket.close();
        Thread.yield();
        Network.directSocket = null;
        Main.activeTransfer = null;
        result = true;
        // A cancelled transfer stays in state 2, so isDone() stays false while isExpired() turns
        // true.
        if (!this.cancelled) this.state = 3;
      }
    }
    return result;
  }

  public final int getProgress() {
    try {
      // Divides by the number of whole 2 KB blocks. A file under 2048 bytes divides by zero, which
      // is caught and gives 0.
      return this.chunkIndex * 100 / (this.file.size >>> 11);
    } catch (Exception ee) {
    }
    return 0;
  }

  public final boolean isDone() {
    return this.state == 3;
  }

  public final boolean isExpired() {
    return (this.state == -1) || (this.cancelled);
  }

  public final void onAction(int id) {
    switch (id) {
    case 1:
      Alert alert = new Alert(Lang.get("E0"), 
        Lang.get("E0") + " " + 
        Lang.get("R3") + " " + 
        Lang.get("s3") + ".\n" + 
        Lang.get("93") + ": " + (
        this.elapsed >= 10L ? String.valueOf(this.file.size / this.elapsed) + "." + 
        String.valueOf(this.file.size % this.elapsed / (this.elapsed / 10L)) : 
        "0.0") + " " + 
        Lang.get("d1"), null, AlertType.INFO);
      alert.setTimeout(2000);
      ProfileStore.showAlert(alert);

      break;
    case 3:
      ProfileStore.goBack();
      break;
    case 2:
      this.cancelled = true;
      ProfileStore.goBack();
    }
  }
}
