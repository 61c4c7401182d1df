package unnamed;

import java.io.ByteArrayOutputStream;

public final class ConnectTask extends BaseTask {
    private ServerEntry entry;
    private LocalEntry localEntry;
    // counts down by two for every request sent
    private int sequence = 0xffff;
    public int sessionId = -1;

    public ConnectTask(final Entry _entry) {
        super(false, true);

        sessionId = (int) System.currentTimeMillis();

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
        sequence--;
        final ConnectTask task = this;

        Reader _reader;
        if (task.entry != null) {
            _reader = task.entry.getContact();
        }
        else {
            _reader = task.localEntry.getContact();
        }

        int connType = 1;
        
        boolean useGzip = false;
        if (_reader.getValue(79) == -1) {
            useGzip = false;
        } else {
            useGzip = _reader.isFlagSet(2);
        }

        if (task.localEntry != null) {
            connType = 2;
        }

        if (task.entry != null && task.entry.type >= 1000 && task.entry.type <= 1004) {
            connType = 2;
        }

        final boolean dpiDisabled = Config.isEnabled(162);
        if (dpiDisabled 
                && _reader.isFlagSet(1)
                && _reader.getValue(76) != 0x26 && _reader.getValue(76) != 0x04
                && _reader.getValue(79) != -1) {
            connType = 2;
        }
        
        if (connType == 1) {
            byte[] zipped;
            final String gzipped = ByteUtil.normalize(task.entry.text);
            String cookie;
            if (useGzip) {
                zipped = ByteUtil.encodeCompressed(gzipped);
            } else {
                zipped = ByteUtil.encode(gzipped);
            }
            cookie = _reader.getString(0);

            final ByteArrayOutputStream flap1 = new ByteArrayOutputStream();
            final ByteArrayOutputStream headers = new ByteArrayOutputStream();

            ByteUtil.writeDword(flap1, sessionId, true);
            ByteUtil.writeDword(flap1, connType, true);
            ByteUtil.writeWord(flap1, connType, true);

            ByteUtil.writeByte(flap1,cookie.length());
            ByteUtil.writeBytes(flap1,cookie.getBytes());

            headers.reset();
            ByteUtil.writeWord(headers, 0x0501, true);
            if (useGzip) {
                ByteUtil.writeWord(headers, 2, true);
                ByteUtil.writeWord(headers, 262, true);
            } else {
                ByteUtil.writeWord(headers, 1, true);
                ByteUtil.writeByte(headers, 1);
            }

            ByteUtil.writeWord(headers, 0x0101, true);
            ByteUtil.writeWord(headers,4 + zipped.length, true);
            ByteUtil.writeDword(headers, useGzip? 0x20000 : 0, true);

            ByteUtil.writeBytes(headers, zipped);

            ByteUtil.writeTlv(flap1, 2, headers.toByteArray(), true);
            ByteUtil.writeTlv(flap1, 6, null, true);

            if (Config.isEnabled(162)) {
                ByteUtil.writeTlv(flap1, 3, null, true);
            }

            final Message2 message2_1 = new Message2(4, 6, 0L, new byte[0], flap1.toByteArray());

            Network.send(message2_1);
        } else if (connType == 2) {
            final byte[] cookieData = ByteUtil.encode(_reader.getString(0));
            byte[] altImAddr = new byte[0];
            byte[] rtfAltImAddr = new byte[0];

            if (task.localEntry == null) {
                altImAddr = ByteUtil.encodeText(ByteUtil.normalize(task.entry.text), true);
            } else {
                altImAddr = ByteUtil.encode(task.localEntry.name);
                rtfAltImAddr = ByteUtil.encode(task.localEntry.description);
            }
            int dataLen;

            if (task.localEntry == null) {
                dataLen = 163 + cookieData.length + altImAddr.length;
            } else {
                dataLen = 192 + cookieData.length + altImAddr.length + rtfAltImAddr.length + 1;
            }
            final byte data[] = new byte[dataLen];
            int offset = 0;
            ByteUtil.putInt(data, offset, (long) sessionId);
            offset += 4;
            ByteUtil.putInt(data, offset, (long) connType);
            offset += 4;
            ByteUtil.putShort(data, offset, 2);
            offset += 2;
            ByteUtil.putByte(data, offset, cookieData.length);
            offset += 1;
            System.arraycopy(cookieData, 0, data, offset, cookieData.length);
            offset += cookieData.length;
            ByteUtil.putShort(data, offset, 5);
            offset += 2;
            if(task.localEntry == null){
                ByteUtil.putWord(data, offset, 144 + altImAddr.length, true); // len
            }else{
                ByteUtil.putShort(data, offset, 173 + altImAddr.length + rtfAltImAddr.length + 1); // len
            }
            offset += 2;
            ByteUtil.putShort(data, offset, 0);
            offset += 2;
            ByteUtil.putInt(data, offset, (long) sessionId);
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

            if (task.localEntry != null) {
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
            if(task.localEntry == null){
                ByteUtil.putWord(data, offset, 104 + altImAddr.length, true); // len
            }else{
                ByteUtil.putShort(data, offset, 119 + altImAddr.length + rtfAltImAddr.length + 1); // len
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

            if(task.localEntry == null){
                ByteUtil.putInt(data, offset, 0L);
            }else{
                ByteUtil.putInt(data, offset, 4L);
            }
            offset += 4;

            ByteUtil.putWord(data, offset, task.sequence, false);
            offset += 2;
            ByteUtil.putWord(data, offset, 0x0E, false);
            offset += 2;
            ByteUtil.putWord(data, offset, task.sequence, false);
            offset += 2;
            ByteUtil.putInt(data, offset, 0L);
            offset += 4;
            ByteUtil.putInt(data, offset, 0L);
            offset += 4;
            ByteUtil.putInt(data, offset, 0L);
            offset += 4;
            if(task.localEntry == null){
                ByteUtil.putWord(data, offset, task.entry.type, false);
            }else{
                ByteUtil.putWord(data, offset, task.localEntry.type, false);
            }
            offset += 2;

            ByteUtil.putWord(data, offset, ByteUtil.toWord((int) Config.getNumber(192)), false);
            offset += 2;

            ByteUtil.putWord(data, offset, 0x1, false);
            offset += 2;

            if(task.localEntry == null){
                ByteUtil.putWord(data, offset, altImAddr.length + 1, false);
                offset += 2;
                System.arraycopy(altImAddr, 0, data, offset, altImAddr.length);
                offset += altImAddr.length;
                ByteUtil.putByte(data, offset, 0x00);
                offset += 1;
                ByteUtil.putInt(data, offset, 0L);
                offset += 4;
                ByteUtil.putInt(data, offset, -256L);
                offset += 4;
                ByteUtil.putInt(data, offset, 637534208L);
                offset += 4;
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
                ByteUtil.putDword(data, offset, (long) (0x12 + altImAddr.length + rtfAltImAddr.length + 1), false); // len
                offset += 4;
                ByteUtil.putDword(data, offset, (long) altImAddr.length, false);
                offset += 4;
                System.arraycopy(altImAddr, 0, data, offset, altImAddr.length);
                offset += altImAddr.length;
                ByteUtil.putInt(data, offset, -1937636830L);
                offset += 4;
                ByteUtil.putWord(data, offset, rtfAltImAddr.length + 1, false);
                offset += 2;
                System.arraycopy(rtfAltImAddr, 0, data, offset, rtfAltImAddr.length);
                offset += rtfAltImAddr.length;
                ByteUtil.putByte(data, offset, 0x00);
                offset += 1;
                ByteUtil.putDword(data, offset, (long) task.localEntry.size, false);
                offset += 4;
                ByteUtil.putDword(data, offset, 35970L, false);
                offset += 4;
            }
            ByteUtil.putWord(data, offset, 3, true);
            offset += 2;
            ByteUtil.putShort(data, offset, 0);

            final Message2 message2_2 = new Message2(4, 6, 0L, new byte[0], data);
            Network.send(message2_2);
        }
        
        task.sequence--;
    }

    protected final boolean handleMessage(Message3 message) {
        return false;
    }

    public final boolean isDone() {
        return true;
    }

    public final boolean isExpired() {
        return false;
    }
}
