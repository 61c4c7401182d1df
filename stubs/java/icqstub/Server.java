// Stand-in for the ICQ (OSCAR) server, which can't be had: a small fake server
// for loopback testing of the client only (login, roster, messages, meta, registration, peer file receive).
package icqstub;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class Server {
    static final Charset U8 = StandardCharsets.UTF_8, L1 = StandardCharsets.ISO_8859_1;
    static final byte[] ROAST = hex("F32681C43986DB9271A3B9E6537A957C");
    static final byte[] CAPS = hex("094613494C7F11D18222444553540000" + "0946134E4C7F11D18222444553540000");
    static final String[] P200 = {"nick", "first", "last", "email", "city", "state", "phone", "fax", "address", "cellular"};
    static final String[] P210 = {"workCity", "workState", "workPhone", "workFax", "workAddress", "workZip"};
    static final String[] P210B = {"company", "department", "position"};
    static final Map<Integer, String> FIELDS = new HashMap<>();
    static final Random RND = new Random();
    static {
        int[] t = {0x0154, 0x0140, 0x014A, 0x015E, 0x0190, 0x028A, 0x0276, 0x02C6};
        String[] k = {"nick", "first", "last", "email", "city", "cellular", "phone", "workPhone"};
        for (int i = 0; i < t.length; i++) FIELDS.put(t[i], k[i]);
    }

    static class Acct {
        String uin, pw;
        boolean peer;
        ServerSocket dc;
        final Map<String, String> p = new ConcurrentHashMap<>();
        List<String[]> interests = new ArrayList<>();
        final List<String[]> groups = new ArrayList<>(), contacts = new ArrayList<>(), events = new ArrayList<>();

        String get(String k) { String v = p.get(k); return v == null ? "" : v; }
        int num(String k) { try { return Integer.parseInt(get(k).trim()); } catch (NumberFormatException e) { return 0; } }
        boolean has(String u) { for (String[] c : contacts) if (c[1].equals(u)) return true; return false; }
    }

    static class B extends ByteArrayOutputStream {
        B b(int v) { write(v); return this; }
        B w(int v) { return b(v >> 8).b(v); }
        B d(int v) { return w(v >> 16).w(v); }
        B lw(int v) { return b(v).b(v >> 8); }
        B ld(int v) { return lw(v).lw(v >> 16); }
        B a(byte[] x) { write(x, 0, x.length); return this; }
        B tlv(int t, byte[] v) { return w(t).w(v.length).a(v); }
        B text(String s) { byte[] x = s.getBytes(U8); return lw(x.length + 1).a(x).b(0); }
        byte[] out() { return toByteArray(); }
    }

    static class R {
        final byte[] a;
        int p, end;
        R(byte[] a, int p, int end) { this.a = a; this.p = p; this.end = end; }
        R(byte[] a) { this(a, 0, a.length); }
        boolean more() { return p < end; }
        byte[] n(int k) {
            if (k < 0 || p + k > end) throw new IllegalArgumentException("truncated");
            p += k;
            return Arrays.copyOfRange(a, p - k, p);
        }
        int u8() { return n(1)[0] & 255; }
        int w() { return u8() << 8 | u8(); }
        int d() { return w() << 16 | w(); }
        int lw() { return u8() | u8() << 8; }
        int ld() { return lw() | lw() << 16; }
        Map<Integer, byte[]> tlvs() {
            Map<Integer, byte[]> m = new LinkedHashMap<>();
            while (more()) { int t = w(); m.put(t, n(w())); }
            return m;
        }
        String str() { // LE word strlen+1, bytes, 0
            byte[] b = n(lw());
            int k = b.length > 0 && b[b.length - 1] == 0 ? b.length - 1 : b.length;
            return new String(b, 0, k, U8);
        }
    }

    final int port;
    final String filesDir;
    final Map<String, Acct> accts = new ConcurrentHashMap<>();
    final Map<String, Conn> online = new ConcurrentHashMap<>();
    final Map<String, String> cookies = new ConcurrentHashMap<>();
    final Map<String, List<Object[]>> queue = new ConcurrentHashMap<>();
    final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    volatile String captcha;
    ServerSocket ss;

    public Server(int port, String dataFile, String filesDir) {
        this.port = port;
        this.filesDir = filesDir;
        try { load(dataFile); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public static void main(String[] a) throws Exception {
        new Server(a.length > 0 ? Integer.parseInt(a[0]) : 5190, a.length > 1 ? a[1] : "stubs/accounts.txt",
                a.length > 2 ? a[2] : "target/received").start();
        Thread.sleep(Long.MAX_VALUE);
    }

    public void start() {
        try {
            new File(filesDir).mkdirs();
            ss = listen(port);
            for (Acct a : accts.values()) if (a.peer) { a.dc = listen(0); daemon(() -> dcAccept(a)); }
            daemon(this::acceptLoop);
            System.out.println("ICQ stub server listening on port " + ss.getLocalPort());
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public void stop() {
        close(ss);
        for (Acct a : accts.values()) close(a.dc);
        for (Socket s : sockets) close(s);
        sockets.clear();
        online.clear();
    }

    public String captchaWord() { return captcha; }
    public boolean isOnline(String uin) { return online.containsKey(uin); }
    public int peerPort(String uin) { Acct a = accts.get(uin); return a == null || a.dc == null ? -1 : a.dc.getLocalPort(); }

    static ServerSocket listen(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(port));
        return s;
    }

    static void daemon(Runnable r) { Thread t = new Thread(r); t.setDaemon(true); t.start(); }

    static void close(Closeable c) { try { if (c != null) c.close(); } catch (IOException e) { } }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static long num(String s) { try { return Long.parseLong(s); } catch (NumberFormatException e) { return -1; } }
    static byte[] word(int v) { return new B().w(v).out(); }
    static byte[] rnd(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return b; }
    static String at(String[] a, int i) { return a.length > i ? a[i] : ""; }

    void load(String file) throws IOException {
        Acct cur = null;
        for (String line : Files.readAllLines(Paths.get(file), U8)) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) continue;
            String[] f = l.split("\\s+", 2);
            String k = f[0], v = at(f, 1).trim();
            if (k.equals("account") || k.equals("peer")) {
                String[] x = v.split("\\s+");
                cur = new Acct();
                cur.uin = x[0];
                cur.pw = at(x, 1);
                cur.peer = k.equals("peer");
                accts.put(cur.uin, cur);
            } else if (cur == null) throw new IOException("line outside an account block: " + line);
            else if (k.equals("group")) cur.groups.add(v.split("\\s+", 2));
            else if (k.equals("contact")) cur.contacts.add(v.split("\\s+", 2));
            else if (k.equals("interest")) cur.interests.add(v.split("\\s+", 2));
            else if (k.equals("event")) cur.events.add(v.split("\\s+", 3));
            else cur.p.put(k, v);
        }
    }

    void acceptLoop() {
        ServerSocket s = ss;
        try {
            while (true) {
                Conn c = new Conn(s.accept());
                sockets.add(c.s);
                daemon(c);
            }
        } catch (IOException e) { }
    }

    List<Conn> watchers(String uin) {
        List<Conn> r = new ArrayList<>();
        for (Conn c : online.values()) if (!c.acct.uin.equals(uin) && c.acct.has(uin)) r.add(c);
        return r;
    }

    byte[] presence(Acct a, Conn v) {
        B t = new B().tlv(6, new byte[4]);
        int n = 1;
        if (a.peer) {
            byte[] ip = v.s.getLocalAddress().getAddress();
            if (ip.length > 4) ip = Arrays.copyOfRange(ip, ip.length - 4, ip.length);
            t.tlv(0x0C, new B().a(ip).d(peerPort(a.uin)).b(4).w(8).d(RND.nextInt()).d(0x50).d(3).a(new byte[10]).out());
            t.tlv(0x0D, CAPS);
            n = 3;
        }
        byte[] u = a.uin.getBytes(L1);
        return new B().b(u.length).a(u).w(0).w(n).a(t.out()).out();
    }

    static byte[] icbm(byte[] cookie, int ch, String from, boolean offline, int tlv, byte[] val) {
        byte[] u = from.getBytes(L1);
        B b = new B().a(cookie).w(ch).b(u.length).a(u).w(0).w(offline ? 2 : 1).tlv(1, word(0x50));
        if (offline) b.tlv(0x16, new B().d((int) (System.currentTimeMillis() / 1000)).out());
        return b.tlv(tlv, val).out();
    }

    static byte[] msgTlv(int charset, byte[] text) {
        return new B().w(0x0501).w(1).b(1).w(0x0101).w(text.length + 4).w(charset).w(0).a(text).out();
    }

    static byte[] fe(String... parts) {
        B b = new B();
        for (int i = 0; i < parts.length; i++) { if (i > 0) b.b(0xFE); b.a(parts[i].getBytes(U8)); }
        return b.out();
    }

    // a data-file event as {channel, tlv value}
    Object[] event(String[] e) {
        String kind = e[0], from = at(e, 1), text = at(e, 2);
        if (kind.equals("msg")) return new Object[]{1, msgTlv(0, text.getBytes(L1))};
        Acct s = accts.get(from);
        if (s == null) s = new Acct();
        String[] who = {s.get("nick"), s.get("first"), s.get("last"), s.get("email"), "0"};
        byte[] t;
        int type;
        switch (kind) {
            case "url": type = 4; t = fe(text.split("\\|", 2)); break;
            case "authreq": type = 6; t = fe(who[0], who[1], who[2], who[3], who[4], text); break;
            case "denied": type = 7; t = text.getBytes(U8); break;
            case "granted": type = 8; t = new byte[0]; break;
            case "added": type = 0x0C; t = fe(who); break;
            default: return null;
        }
        return new Object[]{4, new B().ld((int) num(from)).b(type).b(0).lw(t.length + 1).a(t).b(0).out()};
    }

    static byte[] png(String w) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        BufferedImage im = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(Color.LIGHT_GRAY);
        for (int i = 0; i < 6; i++) g.drawLine(RND.nextInt(120), RND.nextInt(40), RND.nextInt(120), RND.nextInt(40));
        g.setColor(new Color(20, 20, 70));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        g.drawString(w, 10, 29);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        return o.toByteArray();
    }

    class Conn implements Runnable {
        final Socket s;
        OutputStream out;
        int seq;
        Acct acct;
        String word;

        Conn(Socket s) { this.s = s; }

        synchronized void flap(int ch, byte[] data) {
            try {
                out.write(new B().b(0x2A).b(ch).w(seq++).w(data.length).a(data).out());
                out.flush();
            } catch (IOException e) { close(s); }
        }

        void snac(int fam, int sub, int req, byte[] data) { flap(2, new B().w(fam).w(sub).w(0).d(req).a(data).out()); }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                out = new BufferedOutputStream(s.getOutputStream());
                flap(1, new byte[]{0, 0, 0, 1});
                while (in.readUnsignedByte() == 0x2A) {
                    int ch = in.readUnsignedByte();
                    in.readUnsignedShort();
                    byte[] d = new byte[in.readUnsignedShort()];
                    in.readFully(d);
                    if (ch == 4) break;
                    try {
                        if (ch == 1 && !hello(d)) break;
                        if (ch == 2) onSnac(d);
                    } catch (RuntimeException e) {
                        System.out.println("icqstub: bad packet on channel " + ch + ": " + e);
                    }
                }
            } catch (IOException e) {
            } finally {
                close(s);
                sockets.remove(s);
                if (acct != null && online.remove(acct.uin, this)) {
                    byte[] u = acct.uin.getBytes(L1);
                    for (Conn c : watchers(acct.uin)) c.snac(3, 0x0C, 0, new B().b(u.length).a(u).w(0).w(0).out());
                }
            }
        }

        boolean hello(byte[] d) {
            Map<Integer, byte[]> t = d.length > 4 ? new R(d, 4, d.length).tlvs() : new HashMap<>();
            if (t.containsKey(6)) {
                String u = cookies.remove(Base64.getEncoder().encodeToString(t.get(6)));
                acct = u == null ? null : accts.get(u);
                if (acct == null) return false;
                snac(1, 3, 0, new B().w(1).w(2).w(3).w(4).w(0x13).w(0x15).w(0x17).out());
                return true;
            }
            if (!t.containsKey(1)) return true; // registration connection
            String u = new String(t.get(1), L1);
            Acct a = accts.get(u);
            B r = new B().tlv(1, t.get(1));
            byte[] pw = t.get(2);
            if (pw != null) for (int i = 0; i < pw.length; i++) pw[i] ^= ROAST[i % 16];
            if (a == null) r.tlv(8, word(1));
            else if (pw == null || !new String(pw, L1).equals(a.pw)) r.tlv(8, word(5));
            else {
                byte[] ck = rnd(32);
                cookies.put(Base64.getEncoder().encodeToString(ck), u);
                r.tlv(5, (s.getLocalAddress().getHostAddress() + ":" + ss.getLocalPort()).getBytes(L1)).tlv(6, ck);
            }
            flap(4, r.out());
            return false;
        }

        void onSnac(byte[] d) {
            R r = new R(d);
            int fam = r.w(), sub = r.w(), fl = r.w(), req = r.d();
            if ((fl & 0x8000) != 0) r.n(r.w());
            if (fam == 0x17) { register(sub, req, r); return; }
            if (acct == null) return;
            if (fam == 1 && sub == 2) ready();
            else if (fam == 0x13 && sub == 4) roster(req);
            else if (fam == 4 && sub == 6) message(r);
            else if (fam == 0x15 && sub == 2) meta(req, r);
        }

        void ready() {
            online.put(acct.uin, this);
            for (Conn c : watchers(acct.uin)) c.snac(3, 0x0B, 0, presence(acct, c));
        }

        byte[] item(String name, int gid, int id, int cls, byte[] tlvs) {
            byte[] nb = name.getBytes(U8);
            return new B().w(nb.length).a(nb).w(gid).w(id).w(cls).w(tlvs.length).a(tlvs).out();
        }

        void roster(int req) {
            B items = new B();
            int n = 0, id = 1;
            for (String[] g : acct.groups) { items.a(item(at(g, 1), (int) num(g[0]), 0, 1, new byte[0])); n++; }
            for (String[] c : acct.contacts) {
                Acct x = accts.get(c[1]);
                String nick = x == null || x.get("nick").isEmpty() ? c[1] : x.get("nick");
                items.a(item(c[1], (int) num(c[0]), id++, 0, new B().tlv(0x131, nick.getBytes(U8)).out()));
                n++;
            }
            snac(0x13, 6, req, new B().b(0).w(n).a(items.out()).d((int) (System.currentTimeMillis() / 1000)).out());
            for (String[] c : acct.contacts) {
                Acct x = accts.get(c[1]);
                if (x != null && (x.peer || online.containsKey(x.uin))) snac(3, 0x0B, 0, presence(x, this));
            }
            for (String[] e : acct.events) {
                Object[] ev = event(e);
                if (ev != null) snac(4, 7, 0, icbm(rnd(8), (Integer) ev[0], e[1], true, (Integer) ev[0] == 1 ? 2 : 5, (byte[]) ev[1]));
            }
            List<Object[]> q = queue.remove(acct.uin);
            if (q != null) for (Object[] m : q) snac(4, 7, 0, icbm(rnd(8), 1, (String) m[0], true, 2, (byte[]) m[1]));
        }

        void message(R r) {
            byte[] ck = r.n(8);
            int ch = r.w();
            String to = new String(r.n(r.u8()), L1);
            int tt = ch == 1 ? 2 : 5;
            byte[] v = r.tlvs().get(tt);
            if (v == null) return;
            Conn c = online.get(to);
            Acct x = accts.get(to);
            if (c != null) c.snac(4, 7, 0, icbm(ck, ch, acct.uin, false, tt, v));
            else if (x != null && x.peer) peerMessage(x, ch, v);
            else if (x != null && ch == 1) queue.computeIfAbsent(to, k -> new CopyOnWriteArrayList<>()).add(new Object[]{acct.uin, v});
        }

        void peerMessage(Acct x, int ch, byte[] v) {
            int cs = 0;
            byte[] text = null;
            R f = new R(v);
            if (ch == 1) {
                while (f.more()) {
                    int id = f.w();
                    byte[] fr = f.n(f.w());
                    if (id == 0x0101 && fr.length >= 4) { cs = (fr[0] & 255) << 8 | fr[1] & 255; text = Arrays.copyOfRange(fr, 4, fr.length); }
                }
            } else if (ch == 2) {
                f.n(26);
                byte[] m = f.tlvs().get(0x2711);
                if (m == null) return;
                R g = new R(m);
                g.n(g.lw());
                g.n(g.lw());
                int type = g.lw();
                g.lw();
                g.lw();
                byte[] tx = g.n(g.lw());
                if (type == 0x1A) { System.out.println("icqstub: peer " + x.uin + " accepted a file request from " + acct.uin); return; }
                if (type != 1) return;
                String s = new String(tx, U8);
                if (s.endsWith("\0")) s = s.substring(0, s.length() - 1);
                cs = s.chars().allMatch(k -> k < 128) ? 0 : 2;
                text = s.getBytes(cs == 0 ? L1 : StandardCharsets.UTF_16BE);
            }
            if (text != null) snac(4, 7, 0, icbm(rnd(8), 1, x.uin, false, 2, msgTlv(cs, text)));
        }

        void metaReply(int req, int uin, int seq, int sub, int status, byte[] payload) {
            byte[] b = new B().ld(uin).lw(0x07DA).lw(seq).lw(sub).b(status).a(payload).out();
            snac(0x15, 3, req, new B().tlv(1, new B().lw(b.length).a(b).out()).out());
        }

        void meta(int req, R r) {
            byte[] v = r.tlvs().get(1);
            if (v == null) return;
            R m = new R(v);
            m.lw();
            int uin = m.ld();
            m.lw();
            int seq = m.lw(), sub = m.lw();
            if (sub == 0x04B2) info(req, uin, seq, m);
            else if (sub == 0x0C3A) save(req, uin, seq, m);
            else if (sub == 0x055F) search(req, uin, seq, m);
        }

        void info(int req, int uin, int seq, R m) {
            Acct a = accts.get(String.valueOf(m.ld() & 0xFFFFFFFFL));
            if (a == null) { metaReply(req, uin, seq, 200, 0x32, new byte[0]); return; }
            B p = new B();
            for (String k : P200) p.text(a.get(k));
            metaReply(req, uin, seq, 200, 0x0A, p.out());
            p = new B();
            for (String k : P210) p.text(a.get(k));
            p.lw(a.num("workCountry"));
            for (String k : P210B) p.text(a.get(k));
            metaReply(req, uin, seq, 210, 0x0A, p.out());
            String[] bd = (a.get("birthday") + "..").split("[.\\-/]", -1);
            p = new B().lw(a.num("age")).b(a.num("language")).text(a.get("homepage"));
            p.lw((int) Math.max(0, num(bd[0]))).b((int) Math.max(0, num(bd[1]))).b((int) Math.max(0, num(bd[2])));
            metaReply(req, uin, seq, 220, 0x0A, p.out());
            metaReply(req, uin, seq, 230, 0x0A, new B().text(a.get("about")).out());
            List<String[]> in = a.interests;
            p = new B().b(Math.min(4, in.size()));
            for (int i = 0; i < in.size() && i < 4; i++) p.lw((int) num(in.get(i)[0])).text(at(in.get(i), 1));
            metaReply(req, uin, seq, 240, 0x0A, p.out());
            metaReply(req, uin, seq, 250, 0x0A, new byte[0]);
        }

        void save(int req, int uin, int seq, R m) {
            Map<String, String> np = new HashMap<>();
            List<String[]> ni = null;
            int slots = 0;
            try {
                while (m.more()) {
                    int t = m.lw();
                    R f = new R(m.n(m.lw()));
                    if (FIELDS.containsKey(t)) np.put(FIELDS.get(t), f.str());
                    else if (t == 0x023A) np.put("birthday", f.lw() + "." + f.lw() + "." + f.lw());
                    else if (t == 0x017C) np.put("language", "" + f.u8());
                    else if (t == 0x01EA) {
                        if (ni == null) ni = new ArrayList<>();
                        int cat = f.lw();
                        String kw = f.str();
                        if (slots++ < 4 && !kw.isEmpty()) ni.add(new String[]{"" + cat, kw});
                    }
                }
            } catch (IllegalArgumentException e) {
                metaReply(req, uin, seq, 0x0C3F, 0x32, new byte[0]);
                return;
            }
            acct.p.putAll(np);
            if (ni != null) acct.interests = ni;
            metaReply(req, uin, seq, 0x0C3F, 0x0A, new byte[0]);
        }

        void search(int req, int uin, int seq, R m) {
            Map<String, String> q = new HashMap<>();
            String u = null, kw = "";
            int amin = -1, amax = -1, gender = 0;
            boolean onl = false, ok = true;
            try {
                while (m.more()) {
                    int t = m.lw();
                    R f = new R(m.n(m.lw()));
                    if (t == 0x0136) u = "" + (f.ld() & 0xFFFFFFFFL);
                    else if (t == 0x0226) kw = f.str();
                    else if (FIELDS.containsKey(t)) q.put(FIELDS.get(t), f.str());
                    else if (t == 0x0168) { amin = f.lw(); amax = f.lw(); }
                    else if (t == 0x017C) gender = f.u8();
                    else if (t == 0x0230) onl = f.u8() == 1;
                }
            } catch (IllegalArgumentException e) { ok = false; }
            List<Acct> hits = new ArrayList<>();
            if (ok) for (Acct a : accts.values()) {
                boolean on = a.peer || online.containsKey(a.uin), hit = (u == null || u.equals(a.uin)) && (!onl || on);
                for (Map.Entry<String, String> e : q.entrySet())
                    hit &= e.getValue().isEmpty() || e.getValue().equalsIgnoreCase(a.get(e.getKey()));
                if (!kw.isEmpty()) {
                    boolean any = false;
                    for (String[] i : a.interests) any |= kw.equalsIgnoreCase(at(i, 1));
                    hit &= any;
                }
                if (amin > 0 || amax > 0) hit &= a.num("age") >= amin && a.num("age") <= amax;
                if (gender != 0) hit &= a.num("gender") == gender;
                if (hit) hits.add(a);
            }
            if (hits.isEmpty()) { metaReply(req, uin, seq, 0x01AE, 0x32, new byte[0]); return; }
            hits.sort(Comparator.comparingLong(a -> num(a.uin)));
            for (int i = 0; i < hits.size(); i++) {
                Acct a = hits.get(i);
                boolean last = i == hits.size() - 1;
                byte[] rec = new B().ld((int) num(a.uin)).text(a.get("nick")).text(a.get("first")).text(a.get("last"))
                        .text(a.get("email")).b(0).lw(a.peer || online.containsKey(a.uin) ? 1 : 0).b(a.num("language")).lw(a.num("age")).out();
                B p = new B().lw(rec.length).a(rec);
                if (last) p.ld(0);
                metaReply(req, uin, seq, last ? 0x01AE : 0x01A4, 0x0A, p.out());
            }
        }

        void register(int sub, int req, R r) {
            if (sub == 0x0C) {
                String chars = "abcdefghijkmnpqrstuvwxyz23456789";
                StringBuilder w = new StringBuilder();
                for (int i = 5 + RND.nextInt(2); i > 0; i--) w.append(chars.charAt(RND.nextInt(chars.length())));
                captcha = word = w.toString();
                try {
                    snac(0x17, 0x0D, req, new B().tlv(1, "image/png".getBytes(L1)).tlv(2, png(word)).out());
                } catch (IOException e) { throw new UncheckedIOException(e); }
                return;
            }
            if (sub != 4) return;
            Map<Integer, byte[]> t;
            try { t = r.tlvs(); } catch (IllegalArgumentException e) { t = new HashMap<>(); }
            byte[] pw = t.get(1), w = t.get(9);
            if (pw == null || w == null || pw.length == 0) snac(0x17, 1, req, word(1));
            else if (word == null || !word.equalsIgnoreCase(new String(w, L1).trim())) snac(0x17, 1, req, word(2));
            else {
                Acct a = new Acct();
                a.pw = new String(pw, L1);
                synchronized (Server.this) {
                    long max = 0;
                    for (String k : accts.keySet()) max = Math.max(max, num(k));
                    a.uin = "" + (max + 1);
                    accts.put(a.uin, a);
                }
                byte[] o = new byte[64];
                o[1] = 1;
                o[10] = 0x2D;
                System.arraycopy(new B().ld((int) num(a.uin)).out(), 0, o, 46, 4);
                snac(0x17, 5, req, o);
                System.out.println("icqstub: registered UIN " + a.uin);
            }
            flap(4, new byte[0]);
            close(s);
        }
    }

    void dcAccept(Acct peer) {
        ServerSocket l = peer.dc;
        try {
            while (true) {
                Socket s = l.accept();
                sockets.add(s);
                daemon(() -> dcRun(peer, s));
            }
        } catch (IOException e) { }
    }

    static void dcSend(OutputStream out, byte[] p) throws IOException {
        out.write(new B().lw(p.length).a(p).out());
        out.flush();
    }

    void dcRun(Acct peer, Socket s) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            String name = "file";
            long size = 0;
            ByteArrayOutputStream data = null;
            while (true) {
                int n = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                byte[] p = new byte[n];
                in.readFully(p);
                if (n == 0) continue;
                int t = p[0] & 255;
                if (t == 0xFF) dcSend(out, new byte[]{1, 0, 0, 0});
                else if (t == 0) dcSend(out, new byte[]{1, 0x64, 0, 0, 0, 1, 0, 0});
                else if (t == 2) {
                    R r = new R(p, 2, n);
                    int nl = r.u8();
                    r.u8();
                    byte[] nb = r.n(nl);
                    name = new String(nb, 0, nl > 0 && nb[nl - 1] == 0 ? nl - 1 : nl, U8);
                    name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                    if (name.isEmpty() || name.equals("..") || name.equals(".")) name = "file";
                    r.w();
                    r.u8();
                    size = r.ld() & 0xFFFFFFFFL;
                    data = new ByteArrayOutputStream();
                    dcSend(out, new B().b(3).ld(0).ld(0).ld(100).b(1).a(new byte[3]).out());
                } else if (t == 6 && data != null) data.write(p, 1, n - 1);
                if (data != null && data.size() >= size) {
                    File f = new File(filesDir, name);
                    f.getParentFile().mkdirs();
                    Files.write(f.toPath(), data.toByteArray());
                    System.out.println("icqstub: peer " + peer.uin + " received " + f + " (" + data.size() + " bytes)");
                    data = null;
                }
            }
        } catch (IOException | RuntimeException e) {
        } finally {
            close(s);
            sockets.remove(s);
        }
    }
}
