/*
 * Sends one query built from the non-empty criteria in args, then collects each returned record as
 * a 48-slot row in model.results. start sends and sets state 1. handleMessage sets 4 on a record
 * tagged 0xA401, and 5 and then 6 on one tagged 0xAE01. onAction can end the task with 7. isDone
 * is true in state 6 or 7; isExpired is true after an unreadable record or after 60 seconds with
 * no message.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class LoginTask extends BaseTask {
    private int state;
    private String[] args;
    private Model model;
    /**
     * Updated on every call to handleMessage, even for ignored messages, and read by isExpired.
     */
    private long lastActivity = System.currentTimeMillis();
    // pairs of lower and upper bounds, picked by the range index in args[9]
    private final int[] ageRanges = {0, 99, 18, 22, 23, 29, 30, 39, 40, 49, 50, 59, 60, 99};

    public LoginTask(Model model_, String[] loginArgs) {
        super(false, true);
        args = loginArgs;
        model = model_;
    }

    protected final void start() {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();

        // Nulls are replaced first so the length checks and equals below never meet a null; args
        // must hold at least ten entries.
        for (int i = args.length - 1; i >= 0; --i) {
            if (args[i] == null) {
                args[i] = Config.emptyValue;
            }
        }

        ByteUtil.writeWord(os, 0x5F05, true);
        // args[0] goes in as a 4-byte number, so it must parse with Integer.parseInt or start
        // throws. args[1] to args[6] become string TLVs only when non-empty.
        if (args[0].length() != 0) {
            ByteUtil.writeWord(os, 0x3601, true);
            ByteUtil.writeWord(os, 4, false);
            ByteUtil.writeDword(os, Integer.parseInt(args[0]), false);
        }
        if (args[1].length() != 0) {
            ByteUtil.writeStringTlv(0x5401, os, args[1]);
        }
        if (args[2].length() != 0) {
            ByteUtil.writeStringTlv(0x4001, os, args[2]);
        }
        if (args[3].length() != 0) {
            ByteUtil.writeStringTlv(0x4A01, os, args[3]);
        }
        if (args[4].length() != 0) {
            ByteUtil.writeStringTlv(0x5E01, os, args[4]);
        }
        if (args[5].length() != 0) {
            ByteUtil.writeStringTlv(0x9001, os, args[5]);
        }
        if (args[6].length() != 0) {
            ByteUtil.writeStringTlv(0x2602, os, args[6]);
        }
        int x;
        // args[9] picks a pair of bounds: 2 writes ageRanges[4] and ageRanges[5], which are 23 and
        // 29. The table holds seven pairs, so only 0 to 6 index it, and 0 leaves the field out.
        if ((x = ByteUtil.parseInt(args[9], 0)) != 0) {
            ByteUtil.writeWord(os, 0x6801, true);
            ByteUtil.writeWord(os, 4, false);
            ByteUtil.writeWord(os, ageRanges[x << 1], false);
            ByteUtil.writeWord(os, ageRanges[(x << 1) + 1], false);
        }
        
        if ((x = ByteUtil.parseInt(args[7], 0)) != 0) {
            ByteUtil.writeWord(os, 0x7C01, true);
            ByteUtil.writeWord(os, 1, false);
            ByteUtil.writeByte(os, x);
        }
        // Unlike the other fields, this flag is always written; it is 1 only when args[8] is
        // exactly "1".
        x = args[8].equals("1") ? 1 : 0;
        ByteUtil.writeWord(os, 0x3002, true);
        ByteUtil.writeWord(os, 1, false);
        ByteUtil.writeByte(os, x);
        Network.send(new DataPacket(2L, Config.getString(254), new byte[0], os.toByteArray()));

        state = 1;
    }

    protected final synchronized boolean handleMessage(Message3 message) {
        // Records are read only in states 1 and 4; in any other state every message is ignored.
        if ((state == 1 || state == 4) && message instanceof ServerMessage) {
            ServerMessage serverMessage = (ServerMessage) message;

            int offset = 0;
            byte[] data = serverMessage.getData();
            // 0xA401 sets state 4, which still accepts records. 0xAE01 sets 5, which becomes 6
            // only once its record parses.
            if (ByteUtil.readShort(data, 0) == 0xA401) {
                state = 4;
            }
            if (ByteUtil.readShort(data, 0) == 0xAE01) {
                state = 5;
            }
            offset += 2;
            // Only a 0x0A byte at offset 2 is a record; any other value fails the task.
            switch (ByteUtil.readByte(data, offset)) {
                case 0x0A:
                    // uin starts at offset 5. It is followed by four strings, each behind a 2-byte
                    // length, then one byte, the status word, a language byte and the age word.
                    offset += 3;

                    long uin = ByteUtil.getDword(data, offset, false);
                    offset += 4;

                    String[] fields = new String[4];
                    for (int i = 0; i < 4; i ++) {
                        int nameLength = ByteUtil.getWord(data, offset, false);
                        offset += 2;
                        fields[i] = ByteUtil.readString(data, offset, nameLength);
                        offset += nameLength;
                    }

                    // A zero byte is stored as "1".
                    String confirmed = (ByteUtil.readByte(data, offset)
                            == 0x00) ? "1" : "0";
                    offset ++;

                    int status = ByteUtil.getWord(data, offset, false);
                    offset += 2;

                    String language = ByteUtil.languageCode(ByteUtil.readByte(data, offset));
                    offset++;

                    int age =  ByteUtil.getWord(data, offset, false);

                    // result row uses the same slots as a full profile
                    String[] result = new String[48];
                    result[42] = String.valueOf(uin);
                    result[1] = fields[0];
                    // First and last names are joined with one space even when both are empty.
                    result[2] = fields[1] + " " + fields[2];
                    result[3] = fields[3];
                    result[31] = confirmed;
                    result[32] = Integer.toString(status);
                    result[11] = language;
                    result[10] = Integer.toString(age);
                    model.results.addElement(result);

                    if (state == 5) {
                        state = 6;
                    }
                    break;
                default:
                    state = -1;
                    break;
            }
        }

        lastActivity = System.currentTimeMillis();
        // Returns false for every message.
        return false;
    }

    public final void onAction(int i) {
        switch (i) {
            case 1:
                model.getController().handleAction(1);
                break;
            case 2:
                model.getController().handleAction(2);
                // Action 2 also marks the task done.
                state = 7;
                break;
            case 3:
                // In state 4, action 3 raises error 159 through AppException.handle instead of
                // reaching the controller.
                if (state == 4) {
                    AppException.handle(new AppException(159, 0, true));
                } else {
                    model.getController().handleAction(3);
                }
                break;
        }
    }

    public final boolean isDone() {
        if (state == 6 || state == 7) {
            return true;
        } else {
            return false;
        }
    }

    public final synchronized boolean isExpired() {
        if (state == -1 || lastActivity + 60000 < System.currentTimeMillis()) {
            return true;
        }
        else {
            return false;
        }
    }
}
