/*
 * An Entry carrying message text, made either from sender, receiver, time and an offline flag with
 * type 0, or from sender, contact and type with no receiver. It always reports itself reachable.
 */
package unnamed;

public final class ServerEntry extends Entry {
    public String text;

    public ServerEntry(String sender, String receiver, long time,
            String text, boolean offline) {
        super(time, receiver, sender, 0);

        this.text = text;
        this.offline = offline;
    }

    public ServerEntry(String _sender, Reader _contact, int _type, long _time, String _text) {
        super(_time, null, _sender, _type);

        contact = _contact;
        text = _text;
    }

    public final String getText() {
        return text;
    }

    public final boolean isReachable() {
        return true;
    }
}
