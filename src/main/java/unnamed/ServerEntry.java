package unnamed;

public final class ServerEntry extends Entry {
    public String label;

    public ServerEntry(String serverLabel, String salt, long SPOOFWILDCARD,
            String lv, boolean flag) {
        super(SPOOFWILDCARD, salt, serverLabel, 0);

        label = lv;
        active = flag;
    }

    public ServerEntry(String _serverLabel, Reader _address, int _type, long _spoofWildcard, String _label) {
        super(_spoofWildcard, null, _serverLabel, _type);

        reader = _address;
        label = _label;
    }

    public final String getLabel() {
        return label;
    }

    public final boolean isReachable() {
        return true;
    }
}
