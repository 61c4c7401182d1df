/*
 * Runs a connection to host:port as a state machine that requests a captcha, hands the received
 * image to Config, and reads a uin from a later reply. start opens the connection and sets state
 * 0. handleMessage then moves state from 0 to 4 as each expected reply arrives, or to -1 on
 * failure; isDone, isExpired and getProgress all read that one field. onAction ends the flow, and
 * saves uin with the password only for action 1.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class CaptchaTask extends BaseTask {
    private String uin;
    private String password;
    private String host;
    private String port;
    /**
     * Step of the exchange: 0 connected, 1 request sent, 2 image received, 3 result or error read,
     * 4 finished with a uin, -1 failed.
     */
    private int state;
    /**
     * Error code from a subtype 0x01 reply. It stays 0 if none arrived, and is reported in the
     * AppException raised at step 3 when no uin was read.
     */
    private int errorCode;
    static Sink sink;
    public static BaseTask activeTask;

    public CaptchaTask(String password_, String host_, String port_) {
        super(true, false);
        errorCode = 0;
        password = password_;
        uin = null;
        host = host_;
        port = port_;
    }

    protected final void start() {
        try {
            Network.connection.connect(host + ":" + port);
        } catch (Throwable e) {
            if (e instanceof AppException) {
                // A failed connect marks the task expired before the exception propagates; state
                // becomes 0 only once connect returns.
                state = -1;
            }
            // sneakyThrow throws by itself; its RuntimeException return type only lets this line
            // be written as a throw, so the compiler sees the block end.
            throw sneakyThrow(e);
        }
        state = 0;
    }

    protected final boolean handleMessage(Message3 message) {
        boolean bl = false;

        try {
            switch (state) {
                case 0:
                    if (message instanceof MetadataBlock) {
                        int versionId = ((MetadataBlock) message).getFormat();
                        // Only format 1 is answered. Any other format leaves state at 0 and
                        // returns false, so a later block can still start the exchange.
                        if (versionId == 1) {
                            Network.send(new MetadataBlock());
                        } else {
                            break;
                        }

                        byte[] data;
                        // Eight-byte payload made of two 4-byte values, written at offsets 0 and
                        // 4.
                        ByteUtil.putInt(data = new byte[8], 0, 0x00010000L);
                        ByteUtil.putInt(data, 4, 0x00000000L);
                        Network.send(new Message2(0x17,
                                        12, 12L, new byte[0], data));

                        state = 1;
                        bl = true;
                    }
                    break;
                case 1:
                    if (message instanceof Message2) {
                        Message2 message2 = (Message2) message;

                        if (message2.getFamily() == 0x17 && message2.getSubtype() == 0x0d) {
                            byte[] data = message2.getData();

                            int offset = 0;
                            // Walks TLV records with a 4-byte header whose first two bytes are the
                            // type, so each step moves 4 bytes plus the value: a 10-byte value
                            // moves offset by 14. Types other than 1 and 2 are skipped.
                            while (offset < data.length) {
                                byte[] valueArr = ByteUtil.readTlvValue(data, offset);
                                int type = ByteUtil.readShort(data, offset);
                                offset += 4 + valueArr.length;

                                switch (type) {
                                    case 0x0001:
                                        String str = ByteUtil.decodeString(valueArr);
                                        System.out.println("captcha image type: " + str);
                                        break;
                                    case 0x0002:
                                        // A malformed image makes createImage throw, and the catch
                                        // below passes that on.
                                        Image image = Image.createImage(valueArr, 0, valueArr.length);
                                        Config.setCaptchaImage(image);
                                        break;
                                }
                            }

                            state = 2;
                            bl = true;
                        } else if (message2.getFamily() == 0x17 && message2.getSubtype() == 0x01){
                            // An error reply goes straight to step 3 with uin still null, so the
                            // closing ack will raise AppException 230 carrying this code.
                            errorCode = ByteUtil.readShort(message2.getData(), 0);
                            state = 3;
                            bl = true;
                        }
                    }
                    break;
                case 2:
                    if (message instanceof Message2) {
                        Message2 msg = (Message2) message;

                        if (msg.getFamily() == 0x17 && msg.getSubtype() == 0x05) {
                            byte[] data = msg.getData();

                            int offset = 0;

                            // The first 2-byte value must be 1 and the one at offset 10 must be
                            // 11520. A mismatch fails with code 232 and sub-code 0 or 1
                            // respectively.
                            int captchaError = ByteUtil.readShort(data, offset);
                            if (captchaError != 1) {
                                state = -1;
                                throw new AppException(232, 0, (byte) 0);
                            }
                            offset += 10;
                            
                            int captchaErrorSubCode = ByteUtil.readShort(data, offset);
                            if (captchaErrorSubCode != 11520) {
                                state = -1;
                                throw new AppException(232, 1, (byte) 0);
                            }

                            // Offset 10 + 36 = 46 holds the 4-byte value that is kept as uin, in
                            // decimal text.
                            offset += 36;
                            uin = String.valueOf(ByteUtil.getDword(data, offset, false));
                            
                            state = 3;
                            bl = true;
                        } else if (msg.getFamily() == 0x17 && msg.getSubtype() == 0x01){
                            errorCode = ByteUtil.readShort(msg.getData(), 0);
                            state = 3;
                            bl = true;
                        }
                    }
                    break;
                case 3:
                    // Step 3 waits for an ack with status 3 and closes the connection whichever
                    // way the exchange went.
                    if (message instanceof AckMessage
                            && ((AckMessage) message).getStatus() == 3) {
                        Network.connection.close();
                        bl = true;

                        if (uin != null) {
                            state = 4;
                        } else {
                            state = -1;
                            throw new AppException(230, errorCode, (byte) 0);
                        }
                    }
                    break;
            }
        } catch (Throwable e) {
            // Only an AppException with showDialog set marks the task expired here; other
            // throwables leave state as it was.
            if (e instanceof AppException) {
                if (((AppException) e).showDialog) {
                    state = -1;
                }
            }
            throw sneakyThrow(e);
        }
        return bl;
    }

    public final boolean isDone() {
        if (state == 4) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isExpired() {
        if (state == -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps steps 1 to 4 onto 25 to 100 percent: step 2 gives 2*100/4 = 50, while 0 and -1 give 0.
     */
    public final int getProgress() {
        if (state <= 0) {
            return 0;
        } else {
            return state * 100 / 4;
        }
    }

    /**
     * Action 1 saves uin with the constructor's password, then ends the captcha with false.
     * Actions 2 and 3 end it with true and save nothing; other values do nothing.
     */
    public final void onAction(int i) {
        switch(i) {
            case 1:
                Config.setAccount(uin, password);
                Network.endCaptcha(false);
                break;
            case 2:
            case 3:
                Network.endCaptcha(true);
                break;
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original throwable leaves unchanged, whether
        // checked or not.
        throw (T) thrown;
    }
}
