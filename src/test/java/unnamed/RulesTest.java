package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

// The packets, the error texts and a task's reply rule, without a device
public class RulesTest {
  static Message3 roundTrip(Message3 m) {
    byte[] bytes = m.toBytes();
    return Message3.parse(bytes, 0, bytes.length);
  }

  @Test
  public void packetsGoThroughToBytesAndBackThroughParse() {
    assertEquals(1, ((MetadataBlock) roundTrip(new MetadataBlock())).getFormat());
    MetadataBlock cookie = new MetadataBlock(new byte[] { 7, 8, 9 });
    MetadataBlock parsed = (MetadataBlock) roundTrip(cookie);
    assertEquals(2, parsed.getFormat());
    assertTrue(Arrays.equals(cookie.toBytes(), parsed.toBytes()));

    DataPacket request = new DataPacket(2L, "10001", new byte[0], new byte[] { 0x5F, 0x05 });
    Message2 snac = (Message2) roundTrip(request);
    assertEquals(0x15, snac.getFamily());
    assertEquals(0x02, snac.getSubtype());
    byte[] bytes = request.toBytes();
    assertTrue(Arrays.equals(Arrays.copyOfRange(bytes, 16, bytes.length), snac.getData()));
    assertEquals(10001L, ByteUtil.getDword(snac.getData(), 6, false));

    Message2 plain = (Message2) roundTrip(new Message2(0x13, 0x04, 5L, new byte[] { 1, 2 }, new byte[] { 3 }));
    assertEquals(0x13, plain.getFamily());
    assertEquals(5L, plain.userId);
    assertTrue(Arrays.equals(new byte[] { 1, 2 }, plain.masterData));
    assertTrue(Arrays.equals(new byte[] { 3 }, plain.getData()));

    PrefixedBytes direct = (PrefixedBytes) PrefixedBytes.parse(new byte[] { 9, 9, 1, 2, 3, 9 }, 2, 3);
    assertTrue(Arrays.equals(new byte[] { 1, 2, 3 }, direct.data));
    assertNull(new SocketClient().poll());
  }

  @Test
  public void theLoginFormCarriesTheRoastedPassword() {
    byte[] login = new MetadataBlock("10001", "alice1").toBytes();
    byte[] tail = Arrays.copyOfRange(login, 10, login.length);
    byte[] expected = { 0, 1, 0, 5, '1', '0', '0', '0', '1', 0, 2, 0, 6,
        (byte) 0x92, 0x4A, (byte) 0xE8, (byte) 0xA7, 0x5C, (byte) 0xB7 };
    assertTrue(Arrays.toString(tail), Arrays.equals(expected, tail));
    assertEquals(login.length - 6, ByteUtil.readShort(login, 4));
  }

  // a meta reply of the given subtype and status, as the server sends it
  static ServerMessage reply(int subtype, int status) {
    byte[] tlv = new byte[13];
    ByteUtil.putWord(tlv, 0, 11, false);
    ByteUtil.putDword(tlv, 2, 10001L, false);
    ByteUtil.putWord(tlv, 6, 2010, false);
    ByteUtil.putWord(tlv, 10, subtype, false);
    tlv[12] = (byte) status;
    java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
    ByteUtil.writeTlv(data, 1, tlv, true);
    return (ServerMessage) roundTrip(new Message2(0x15, 0x03, 0L, new byte[0], data.toByteArray()));
  }

  @Test
  public void aSaveEndsDoneOnSuccessAndFailedOnAFailureReply() throws Exception {
    ServerMessage ok = reply(3135, 0x0A);
    assertEquals(2010, ok.replyType);
    assertTrue(Arrays.equals(new byte[] { 0x3F, 0x0C, 0x0A }, ok.getData()));
    LoginRequest saved = new LoginRequest(new String[48]);
    assertTrue(saved.handleMessage(ok));
    assertTrue(saved.isDone());

    LoginRequest refused = new LoginRequest(new String[48]);
    java.lang.reflect.Field sentAt = LoginRequest.class.getDeclaredField("sentAt");
    sentAt.setAccessible(true);
    sentAt.set(refused, new java.util.Date());
    assertFalse(refused.isExpired());
    assertFalse(refused.handleMessage(reply(3135, 0x32)));
    assertFalse(refused.isDone());
    assertTrue(refused.isExpired());
  }

  @Test
  public void errorTextsTakeTheDetailAndTheExtendedText() {
    assertEquals("Sign-in refused (5): check the UIN and password.", AppException.formatMessage(110, 5));
    assertEquals("Registration refused (2).\nThe word does not match the picture.", AppException.formatMessage(230, 2));
  }
}
