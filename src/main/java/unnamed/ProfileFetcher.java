/*
 * Requests the profile of the uin in fields[0] and fills a 48-slot array from replies of type
 * 2010, one section per reply subtype. start sends the request and stamps lastUpdate, which
 * isExpired checks against a 10-second limit. Each recognized subtype raises updateCount. After
 * five of them, or after subtype 250 with a status other than 10, isDone turns true. The array is
 * then stored once through ProfileStore, and the nickname is also updated when the uin matches
 * accountName.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Date;

public final class ProfileFetcher extends BaseTask {
    private String accountName;
    private String[] fields;
    private boolean enabled;
    private boolean notified;
    private Date lastUpdate;
    private int updateCount;
    private boolean truncated;
    /**
     * Slot pairs for subtype 240: entry i fills the slots at positions 2i and 2i+1 of this table,
     * so the second entry fills 25 and 26.
     */
    public static final int[] fieldSlots = new int[] { 23, 24, 25, 26, 27, 28, 29, 30 };

    public ProfileFetcher(String uin, String accountName_) {
        super(false, true);
        enabled = true;
        fields = new String[48];
        truncated = false;
        accountName = accountName_;
        notified = false;
        updateCount = 0;
        // Slot 0 holds the uin and must be numeric, because start parses it.
        fields[0] = uin;
    }

    protected final void start() {
        final byte[] data = new byte[6];

        // Six bytes: the 0x4B2 word, then the uin as a 4-byte value.
        ByteUtil.putWord(data, 0, 0x4B2, false);
        ByteUtil.putDword(data, 2, Long.parseLong(fields[0]), false);
        Network.send(new DataPacket(Config.getString(254), 2000, new byte[0], data));
        lastUpdate = new Date();
    }

    protected synchronized final boolean handleMessage(Message3 message) {
        if (!(message instanceof ServerMessage)) {
            return false;
        }

        ServerMessage serverMessage = (ServerMessage) message;

        boolean bl = false;

        if (serverMessage.replyType != 2010) {
            // if it's something else, pass it on
            return false;
        }

        final DataInputStream dis = ByteUtil.openStream(serverMessage.getData());

        int type = 0;
        byte status = 0;
        try {
            // Each reply starts with a 2-byte subtype and a status byte; the status matters only
            // for subtype 250.
            type = ByteUtil.readInt16(dis);
            status = dis.readByte();
            switch (type) {
                case 200: {
                    fields[1] = ByteUtil.readText(dis);
                    final String firstName = ByteUtil.readText(dis);
                    final String lastName = ByteUtil.readText(dis);
                    fields[43] = firstName;
                    fields[44] = lastName;
                    // Slot 2 gets the joined name only when at least one part is non-empty;
                    // otherwise slot 2 is left as it was.
                    if (firstName.length() != 0 || lastName.length() != 0) {
                        fields[2] = firstName + " " + lastName;
                    }
                    fields[3] = ByteUtil.readText(dis);
                    fields[4] = ByteUtil.readText(dis);
                    fields[5] = ByteUtil.readText(dis);
                    fields[6] = ByteUtil.readText(dis);
                    fields[7] = ByteUtil.readText(dis);
                    fields[8] = ByteUtil.readText(dis);
                    fields[9] = ByteUtil.readText(dis);
                    ++updateCount;
                    bl = true;
                    break;
                }
                case 210: {
                    for (int i = 14; i <= 18; ++i) {
                        fields[i] = ByteUtil.readText(dis);
                    }
                    // A text and a 2-byte value between slots 18 and 19 are read and dropped to
                    // keep the stream aligned.
                    ByteUtil.readText(dis);
                    ByteUtil.readInt16(dis);
                    fields[19] = ByteUtil.readText(dis);
                    fields[20] = ByteUtil.readText(dis);
                    fields[21] = ByteUtil.readText(dis);
                    ++updateCount;
                    bl = true;
                    break;
                }
                case 220: {
                    final int age = ByteUtil.readInt16(dis);
                    // An age of 0 becomes an empty string.
                    fields[10] = ((age != 0) ? Integer.toString(age) : new String());
                    final int language = dis.readByte();
                    fields[11] = ByteUtil.languageCode(language);
                    fields[12] = ByteUtil.readText(dis);
                    final int year = ByteUtil.readInt16(dis);
                    final byte month = dis.readByte();
                    final byte day = dis.readByte();
                    // The birth date is written as day.month.year without padding: year 1990,
                    // month 5, day 7 gives 7.5.1990. Year 0 leaves it empty.
                    fields[13] = ((year != 0) ? (day + "." + month + "." + year) : new String());
                    ++updateCount;
                    bl = true;
                    break;
                }
                case 230: {
                    fields[22] = ByteUtil.readText(dis);
                    ++updateCount;
                    bl = true;
                    break;
                }
                case 240: {
                    int _count = dis.readByte();
                    // At most four pairs are read, matching the eight slots. A blank keyword is
                    // still read but not stored, which leaves its pair empty.
                    if (_count > 4) {
                        _count = 4;
                    }
                    for (int i = 0; i < _count; ++i) {
                        final int _catCode = ByteUtil.readInt16(dis);
                        final String _keyword2 = ByteUtil.readText(dis);
                        if (_keyword2.trim().length() != 0) {
                            fields[ProfileFetcher.fieldSlots[i << 1]] = Integer.toString(_catCode);
                            fields[ProfileFetcher.fieldSlots[(i << 1) + 1]] = _keyword2;
                        }
                    }
                    ++updateCount;
                    bl = true;
                    break;
                }
                case 250: {
                    // A status other than 10 marks the profile truncated, which finishes it
                    // regardless of updateCount.
                    if (status != 10) {
                        truncated = true;
                    }
                    ++updateCount;
                    bl = true;
                    break;
                }
            }
        }
        catch (Exception e) {
            // A read error is printed and swallowed. Slots filled before it stay, and that section
            // is not counted.
            e.printStackTrace();
        }

        // notified limits the store and the nickname update to the first call that finds the task
        // done.
        if (this.isDone() && !notified && enabled) {
            ProfileStore.store(fields);

            if (fields[0].equals(accountName)) {
                AccountManager.find(fields[0]).setNickname(fields[1]);
            }

            notified = true;
        }
        return bl;
    }

    public synchronized final boolean isDone() {
        // Any five counted replies are enough, and a repeated subtype counts again, so subtype 250
        // need not arrive.
        if (updateCount >= 5 || truncated) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized final boolean isExpired() {
        // Expires 10 seconds after start, whether or not replies are still arriving.
        if (lastUpdate.getTime() + 10000L < System.currentTimeMillis()) {
            return true;
        } else {
            return false;
        }
    }
}
