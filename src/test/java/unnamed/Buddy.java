package unnamed;

import java.io.ByteArrayOutputStream;

// Another person's client on the wire, signed in to the stand-in with the project's own packets
final class Buddy {
  private SocketClient socket;

  Buddy(String uin, String password) throws Exception {
    socket = open("localhost:" + Phone.port);
    socket.send(new MetadataBlock(uin, password));
    AckMessage ack = (AckMessage) next(AckMessage.class);
    socket.close();
    socket = open(ack.address);
    socket.send(new MetadataBlock(ack.cookie));
    next(Message2.class);
    socket.send(new Message2(1, 2, 0L, new byte[0], new byte[0]));
  }

  private SocketClient open(String address) throws Exception {
    SocketClient s = new SocketClient(true);
    s.connect(address);
    socket = s;
    next(MetadataBlock.class);
    return s;
  }

  Message3 next(Class type) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      Message3 m = socket.pendingCount() > 0 ? socket.poll() : null;
      if (type.isInstance(m)) {
        return m;
      }
      Thread.sleep(m == null ? 20 : 0);
    }
    throw new AssertionError("no " + type.getName());
  }

  // a channel-1 message: charset 2 is UCS-2BE
  void send(String to, String text, boolean ucs2) {
    ByteArrayOutputStream frag = new ByteArrayOutputStream();
    byte[] body = ucs2 ? ByteUtil.encodeCompressed(text) : ByteUtil.encode(text);
    ByteUtil.writeTlv(frag, 0x0501, new byte[] { 1 }, true);
    ByteUtil.writeWord(frag, 0x0101, true);
    ByteUtil.writeWord(frag, 4 + body.length, true);
    ByteUtil.writeDword(frag, ucs2 ? 0x20000 : 0, true);
    ByteUtil.writeBytes(frag, body);
    ByteArrayOutputStream snac = new ByteArrayOutputStream();
    ByteUtil.writeDword(snac, 1, true);
    ByteUtil.writeDword(snac, 1, true);
    ByteUtil.writeWord(snac, 1, true);
    ByteUtil.writeByte(snac, to.length());
    ByteUtil.writeBytes(snac, ByteUtil.encode(to));
    ByteUtil.writeTlv(snac, 2, frag.toByteArray(), true);
    socket.send(new Message2(4, 6, 0L, new byte[0], snac.toByteArray()));
  }

  // the text of the next message that comes, read as the engine reads it
  String receive() throws Exception {
    while (true) {
      Message2 m = (Message2) next(Message2.class);
      if (m.getFamily() == 4 && m.getSubtype() == 7) {
        byte[] d = m.getData();
        int pos = 15 + d[10];
        pos += ByteUtil.readShort(d, pos - 2) * 6;
        byte[] v = ByteUtil.readTlvValue(d, pos);
        int f = 4 + ByteUtil.readShort(v, 2);
        int n = ByteUtil.readShort(v, f + 2) - 4;
        return ByteUtil.readShort(v, f + 4) == 2 ? ByteUtil.decodeCompressed(v, f + 8, n) : ByteUtil.readString(v, f + 8, n);
      }
    }
  }

  void close() {
    socket.close();
  }
}
