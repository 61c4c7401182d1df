/*
 * Builds and sends one outgoing message to a contact in start, in either a short form or a long
 * binary form. The constructor keeps either a ServerEntry or a LocalEntry. start reads the
 * contact, the text or file details and config option 162 from whichever was set, and picks
 * connType 1 or 2 from them. Both forms begin with sessionId, taken from the clock at
 * construction, and the long form also carries the current sequence value. No reply is awaited:
 * handleMessage accepts nothing, isDone is true and isExpired is false from the start.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class ConnectTask extends BaseTask {
    private ServerEntry entry;
    private LocalEntry localEntry;
    // counts down by two for every request sent
    private int sequence = 0xffff;
    /**
     * The constructor overwrites this with the low 32 bits of the current time in milliseconds, so
     * the -1 initializer never reaches start.
     */
    public int sessionId = -1;

    public ConnectTask(final Entry _entry) {
        super(false, true);

        sessionId = (int) System.currentTimeMillis();

        // Exactly one of entry and localEntry is set when the argument is one of these two
        // classes; start reads through whichever is non-null.
        if (_entry instanceof ServerEntry) {
            entry = (ServerEntry) _entry;
            localEntry = null;
        }
        else if (_entry instanceof LocalEntry){
            entry = null;
            localEntry = (LocalEntry) _entry;
        }
    }

    protected final void start() {
        // This first decrement makes the first request carry 0xfffe. The one at the end of start
        // then leaves 0xfffd for the next call.
        sequence--;

        Reader _reader;
        if (entry != null) {
            _reader = entry.getContact();
        }
        else {
            _reader = localEntry.getContact();
        }

        int connType = 1;
        
        boolean unicode = false;
        // A value of -1 for key 79 forces the plain encoding; otherwise contact flag 2 selects the
        // compressed one.
        if (_reader.getValue(79) == -1) {
            unicode = false;
        } else {
            unicode = _reader.isFlagSet(2);
        }

        // connType starts at 1 and switches to 2 in any of three cases: a local file entry, an
        // entry type from 1000 to 1004, or option 162 on while the contact passes the flag and
        // value checks below.
        if (localEntry != null) {
            connType = 2;
        }

        if (entry != null && entry.type >= 1000 && entry.type <= 1004) {
            connType = 2;
        }

        final boolean type2Messages = Config.isEnabled(162);
        if (type2Messages 
                && _reader.isFlagSet(1)
                && _reader.getValue(76) != 0x26 && _reader.getValue(76) != 0x04
                && _reader.getValue(79) != -1) {
            connType = 2;
        }
        
        // The short form is reached only with entry set, because a LocalEntry always forces type
        // 2.
        if (connType == 1) {
            byte[] textBytes;
            final String text = ByteUtil.normalize(entry.text);
            String uin;
            if (unicode) {
                textBytes = ByteUtil.encodeCompressed(text);
            } else {
                textBytes = ByteUtil.encode(text);
            }
            uin = _reader.getString(0);

            final ByteArrayOutputStream flap1 = new ByteArrayOutputStream();
            final ByteArrayOutputStream headers = new ByteArrayOutputStream();

            // Header: sessionId, connType as 4 bytes and again as 2 bytes, then uin behind a
            // one-byte length, so uin must stay under 256 characters.
            ByteUtil.writeDword(flap1, sessionId, true);
            ByteUtil.writeDword(flap1, connType, true);
            ByteUtil.writeWord(flap1, connType, true);

            ByteUtil.writeByte(flap1,uin.length());
            ByteUtil.writeBytes(flap1,uin.getBytes());

            headers.reset();
            // The headers block, wrapped as TLV 2, holds a fixed first entry whose second part
            // depends on the encoding. It then holds the text behind a 4-byte marker that is
            // 0x20000 for the compressed form and 0 otherwise.
            ByteUtil.writeWord(headers, 0x0501, true);
            if (unicode) {
                ByteUtil.writeWord(headers, 2, true);
                ByteUtil.writeWord(headers, 262, true);
            } else {
                ByteUtil.writeWord(headers, 1, true);
                ByteUtil.writeByte(headers, 1);
            }

            ByteUtil.writeWord(headers, 0x0101, true);
            // The length counts the 4-byte encoding marker plus the text bytes.
            ByteUtil.writeWord(headers,4 + textBytes.length, true);
            ByteUtil.writeDword(headers, unicode? 0x20000 : 0, true);

            ByteUtil.writeBytes(headers, textBytes);

            ByteUtil.writeTlv(flap1, 2, headers.toByteArray(), true);
            // TLV 6 is always written empty; an empty TLV 3 is added only when option 162 is on.
            ByteUtil.writeTlv(flap1, 6, null, true);

            if (Config.isEnabled(162)) {
                ByteUtil.writeTlv(flap1, 3, null, true);
            }

            Network.send(new Message2(4, 6, 0L, new byte[0], flap1.toByteArray()));
        } else if (connType == 2) {
            final byte[] uinBytes = ByteUtil.encode(_reader.getString(0));
            byte[] textBytes = new byte[0];
            byte[] descriptionBytes = new byte[0];

            // A text entry sends only its normalized text; a file entry sends its name and
            // description instead.
            if (localEntry == null) {
                textBytes = ByteUtil.encodeText(ByteUtil.normalize(entry.text), true);
            } else {
                textBytes = ByteUtil.encode(localEntry.name);
                descriptionBytes = ByteUtil.encode(localEntry.description);
            }
            int dataLen;

            // dataLen must equal the bytes written below exactly. Without a file it is 163 fixed
            // bytes plus uin and text; with a file it is 193 fixed bytes (192 plus the
            // description's zero byte) plus uin, text and description. A field added below must be
            // counted here and in both length words.
            if (localEntry == null) {
                dataLen = 163 + uinBytes.length + textBytes.length;
            } else {
                dataLen = 192 + uinBytes.length + textBytes.length + descriptionBytes.length + 1;
            }
            final byte data[] = new byte[dataLen];
            int offset = 0;
            ByteUtil.putInt(data, offset, sessionId);
            offset += 4;
            ByteUtil.putInt(data, offset, connType);
            offset += 4;
            ByteUtil.putShort(data, offset, 2);
            offset += 2;
            ByteUtil.putByte(data, offset, uinBytes.length);
            offset += 1;
            System.arraycopy(uinBytes, 0, data, offset, uinBytes.length);
            offset += uinBytes.length;
            ByteUtil.putShort(data, offset, 5);
            offset += 2;
            // Counts everything after this word up to, but not including, the closing 4 bytes
            // written after the branches. In the text case 148 + text bytes follow it, and
            // dropping those 4 gives 144 + text.
            if(localEntry == null){
                ByteUtil.putWord(data, offset, 144 + textBytes.length, true); // len
            }else{
                ByteUtil.putShort(data, offset, 173 + textBytes.length + descriptionBytes.length + 1); // len
            }
            offset += 2;
            ByteUtil.putShort(data, offset, 0);
            offset += 2;
            ByteUtil.putInt(data, offset, sessionId);
            offset += 4;
            ByteUtil.putInt(data, offset, 0L);
            offset += 4;
            System.arraycopy(Network.clientCapability, 0, data, offset, 16);
            offset += 16;
            ByteUtil.putInt(data, offset, 655362L);
            offset += 4;
            ByteUtil.putShort(data, offset, 1);
            offset += 2;
            ByteUtil.putInt(data, offset, 983040L);
            offset += 4;

            // File entries add 14 bytes: the local address and the local port, each behind a
            // 2-byte tag and a 2-byte length. The copy takes exactly 4 address bytes.
            if (localEntry != null) {
                ByteUtil.putShort(data, offset, 3);
                offset += 2;
                ByteUtil.putShort(data, offset, 4);
                offset += 2;
                System.arraycopy(Network.connection.getLocalAddress(), 0, data, offset, 4);
                offset += 4;
                ByteUtil.putShort(data, offset, 5);
                offset += 2;
                ByteUtil.putShort(data, offset, 2);
                offset += 2;
                ByteUtil.putShort(data, offset, Network.connection.getLocalPort());
                offset += 2;
            }
            ByteUtil.putShort(data, offset, 10001);
            offset += 2;
            // Same rule as the first length word, measured from here. 104 + text bytes remain
            // before the closing 4 bytes, or 120 + text + description with a file.
            if(localEntry == null){
                ByteUtil.putWord(data, offset, 104 + textBytes.length, true); // len
            }else{
                ByteUtil.putShort(data, offset, 119 + textBytes.length + descriptionBytes.length + 1); // len
            }
            offset += 2;
            ByteUtil.putShort(data, offset, 0x1b00);
            offset += 2;
            ByteUtil.putShort(data, offset, 2048);
            offset += 2;
            ByteUtil.putInt(data, offset, 0L);
            offset += 4;
            ByteUtil.putInt(data, offset, 0L);
            offset += 4;
            ByteUtil.putInt(data, offset, 0L);
            offset += 4;
            ByteUtil.putInt(data, offset, 0L);
            offset += 4;
            ByteUtil.putShort(data, offset, 0);
            offset += 2;
            ByteUtil.putByte(data, offset, 3);
            offset += 1;

            if(localEntry == null){
                ByteUtil.putInt(data, offset, 0L);
            }else{
                ByteUtil.putInt(data, offset, 4L);
            }
            offset += 4;

            // The same sequence value is written twice, once on each side of the 0x0E word.
            ByteUtil.putWord(data, offset, sequence, false);
            offset += 2;
            ByteUtil.putWord(data, offset, 0x0E, false);
            offset += 2;
            ByteUtil.putWord(data, offset, sequence, false);
            offset += 2;
            ByteUtil.putInt(data, offset, 0L);
            offset += 4;
            ByteUtil.putInt(data, offset, 0L);
            offset += 4;
            ByteUtil.putInt(data, offset, 0L);
            offset += 4;
            if(localEntry == null){
                ByteUtil.putWord(data, offset, entry.type, false);
            }else{
                ByteUtil.putWord(data, offset, localEntry.type, false);
            }
            offset += 2;

            // Config number 192 is reduced to a word by ByteUtil.toWord before it is written.
            ByteUtil.putWord(data, offset, ByteUtil.toWord((int) Config.getNumber(192)), false);
            offset += 2;

            ByteUtil.putWord(data, offset, 0x1, false);
            offset += 2;

            if(localEntry == null){
                // The text length includes the zero byte written after the text.
                ByteUtil.putWord(data, offset, textBytes.length + 1, false);
                offset += 2;
                System.arraycopy(textBytes, 0, data, offset, textBytes.length);
                offset += textBytes.length;
                ByteUtil.putByte(data, offset, 0x00);
                offset += 1;
                ByteUtil.putInt(data, offset, 0L);
                offset += 4;
                ByteUtil.putInt(data, offset, -256L);
                offset += 4;
                ByteUtil.putInt(data, offset, 637534208L);
                offset += 4;
                // Copies 38 bytes of Network.clientInfo, which must be at least that long;
                // clientCapability above is copied the same way with 16 bytes.
                System.arraycopy(Network.clientInfo, 0, data, offset, 38);
                offset += 38;
            }else{
                ByteUtil.putWord(data, offset, 1, false);
                offset += 2;
                ByteUtil.putByte(data, offset, 0x00);
                offset += 1;
                ByteUtil.putWord(data, offset, 0x29, false); // len
                offset += 2;
                ByteUtil.putInt(data, offset, -265481511L);
                offset += 4;
                ByteUtil.putInt(data, offset, 814863121L);
                offset += 4;
                ByteUtil.putInt(data, offset, -1915289584L);
                offset += 4;
                ByteUtil.putInt(data, offset, 1258702382L);
                offset += 4;
                ByteUtil.putShort(data, offset, 0x00);
                offset += 2;
                ByteUtil.putDword(data, offset, 4L, false);
                offset += 4;
                // Only the first 4 bytes of the encoded word are copied.
                System.arraycopy(ByteUtil.encode("File"), 0, data, offset, 4);
                offset += 4;
                ByteUtil.putInt(data, offset, 256L);
                offset += 4;
                ByteUtil.putInt(data, offset, 65536L);
                offset += 4;
                ByteUtil.putInt(data, offset, 0L);
                offset += 4;
                ByteUtil.putShort(data, offset, 0);
                offset += 2;
                ByteUtil.putByte(data, offset, 0x00);
                offset += 1;
                // Counts the 19 + text + description bytes that follow this field to the end of
                // the file block. These are two 4-byte values around the text, a 4-byte value, the
                // 2-byte description length, the description, its zero byte, the size and the last
                // 4-byte value.
                ByteUtil.putDword(data, offset, 0x12 + textBytes.length + descriptionBytes.length + 1, false); // len
                offset += 4;
                ByteUtil.putDword(data, offset, textBytes.length, false);
                offset += 4;
                System.arraycopy(textBytes, 0, data, offset, textBytes.length);
                offset += textBytes.length;
                ByteUtil.putInt(data, offset, -1937636830L);
                offset += 4;
                // The description length includes its zero terminator.
                ByteUtil.putWord(data, offset, descriptionBytes.length + 1, false);
                offset += 2;
                System.arraycopy(descriptionBytes, 0, data, offset, descriptionBytes.length);
                offset += descriptionBytes.length;
                ByteUtil.putByte(data, offset, 0x00);
                offset += 1;
                ByteUtil.putDword(data, offset, localEntry.size, false);
                offset += 4;
                ByteUtil.putDword(data, offset, 35970L, false);
                offset += 4;
            }
            // These closing 4 bytes are shared by both kinds and left out of both length words.
            ByteUtil.putWord(data, offset, 3, true);
            offset += 2;
            ByteUtil.putShort(data, offset, 0);

            Network.send(new Message2(4, 6, 0L, new byte[0], data));
        }
        
        sequence--;
    }

    /**
     * No reply is consumed; every message passes through with false.
     */
    protected final boolean handleMessage(Message3 message) {
        return false;
    }

    /**
     * Always true: once start has sent, the task has nothing to wait for.
     */
    public final boolean isDone() {
        return true;
    }

    public final boolean isExpired() {
        return false;
    }
}
