// Server replacement for the tests and the README's run, not the real server: the state it answers
// from (one owner's folders and photos with titles and order, recordings, clipboard, positions,
// devices, pay reports, and the items of the demo list), and the files kept under its data root.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Album {
    static final String OWNER = "demo";
    static final String UP = "/UploadFiles/";
    static final int[] COLORS = {0x12b3b3, 0xe57373, 0x81c784, 0xffb74d, 0x64b5f6, 0xba68c8, 0xa1887f, 0x90a4ae};

    /** A photo or a folder; the top folder's id is the owner. */
    static final class Item {
        String id;
        boolean folder;
        String title = "";
        long time = System.currentTimeMillis();
        String gps = "";
        Item parent;
        final List<Item> kids = new ArrayList<Item>();
        final List<Rec> recs = new ArrayList<Rec>();
    }

    /** A recording of a photo: its number n names its file, secs is the length the app posted. */
    static final class Rec {
        int n;
        int secs;
        long time = System.currentTimeMillis();
        String imei = "";
        Item photo;
    }

    static final class Device {
        String did, ver, vername;
        long last;
        int count;
    }

    static final class Pay {
        String pid, stat, result;
        long time = System.currentTimeMillis();
    }

    static final class Thing {
        String id, name, kind, kindName, color, colorName;
        int picks;
    }

    final File root;
    final Item top;
    final Map<String, Item> items = new HashMap<String, Item>();
    final Map<Integer, Rec> recs = new HashMap<Integer, Rec>();
    int next = 1, nextRec = 1;
    final List<String> clip = new ArrayList<String>();
    boolean cut;
    /** A picture uploaded with &repl=, waiting for TuLu.Repl. */
    byte[] pending;
    final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    final List<Pay> pays = new ArrayList<Pay>();
    final List<Thing> things = new ArrayList<Thing>();
    final Map<String, Integer> hits = new TreeMap<String, Integer>();
    final List<Map<String, String>> submits = new ArrayList<Map<String, String>>();

    Album(File root) throws IOException {
        this.root = root;
        byte[] voice = Json.zip("OnlyYouu2.m4a", "....ftypM4A stand-in voice".getBytes("UTF-8"));
        write(new File(root, "UploadFiles/emp_sound_2_sec.zip"), voice);
        top = new Item();
        top.id = OWNER;
        top.folder = true;
        top.title = "我的图录";
        items.put(OWNER, top);
        addRec(addPhoto(top, -1, "海边", null), 5, "seed", voice);
        addPhoto(top, -1, "山顶", null);
        addPhoto(top, -1, "小猫", null);
        addPhoto(addFolder(top, -1, "旅行"), -1, "车站", null);
        String[][] names = {{"苹果", "fruit", "水果", "red", "红"}, {"香蕉", "fruit", "水果", "yellow", "黄"},
                {"葡萄", "fruit", "水果", "green", "绿"}, {"番茄", "veg", "蔬菜", "red", "红"},
                {"黄瓜", "veg", "蔬菜", "green", "绿"}, {"南瓜", "veg", "蔬菜", "yellow", "黄"}};
        for (int i = 1; i <= 45; i++) {
            String[] n = names[i % names.length];
            Thing t = new Thing();
            t.id = "d" + i;
            t.name = n[0] + " " + i;
            t.kind = n[1];
            t.kindName = n[2];
            t.color = n[3];
            t.colorName = n[4];
            things.add(t);
        }
    }

    // ---- paths: a folder X has cover X.jpg and list X/photos.json; a photo is X.jpg of its own id

    String path(Item i) {
        return i == top ? UP + OWNER : UP + OWNER + "/BigPic/" + i.id;
    }

    String img(Item i) {
        return path(i) + ".jpg";
    }

    String audio(Rec r) {
        return UP + OWNER + "/Audio/" + r.photo.id + ".jpg_v" + r.n + ".zip";
    }

    File file(String kind, String name) {
        return new File(root, "UploadFiles/" + OWNER + "/" + kind + "/" + name);
    }

    /** The item a path names: X, X.jpg or X/photos.json. */
    Item find(String s) {
        if (s == null) return null;
        if (s.endsWith("/photos.json")) s = s.substring(0, s.length() - 12);
        if (s.endsWith(".jpg")) s = s.substring(0, s.length() - 4);
        return items.get(s.substring(s.lastIndexOf('/') + 1));
    }

    private static final Pattern REC = Pattern.compile("_v(\\d+)\\.zip$");

    Rec rec(String s) {
        Matcher m = REC.matcher(s == null ? "" : s);
        return m.find() ? recs.get(Integer.valueOf(m.group(1))) : null;
    }

    // ---- changes

    Item addFolder(Item into, int at, String title) {
        Item f = new Item();
        f.id = "f" + next++;
        f.folder = true;
        f.title = title;
        items.put(f.id, f);
        move(f, into, at);
        return f;
    }

    /** Adds a photo; with no picture, a generated one in the next colour (and a larger original). */
    Item addPhoto(Item into, int at, String title, byte[] pic) throws IOException {
        Item p = new Item();
        p.id = "p" + next++;
        p.title = title;
        int c = COLORS[next % COLORS.length];
        write(file("BigPic", p.id + ".jpg"), pic != null ? pic : Json.png(480, 360, c));
        write(file("OrgPic", p.id + ".jpg"), pic != null ? pic : Json.png(640, 480, c));
        items.put(p.id, p);
        move(p, into, at);
        return p;
    }

    Rec addRec(Item p, int secs, String imei, byte[] zip) throws IOException {
        Rec r = new Rec();
        r.n = nextRec++;
        r.secs = secs;
        r.imei = imei == null ? "" : imei;
        r.photo = p;
        write(file("Audio", "v" + r.n + ".zip"), zip);
        p.recs.add(r);
        recs.put(r.n, r);
        return r;
    }

    void delRec(Rec r) {
        r.photo.recs.remove(r);
        recs.remove(r.n);
        file("Audio", "v" + r.n + ".zip").delete();
    }

    /** Puts an item into a folder at a position (-1: at the end), taking it out of its old one. */
    void move(Item i, Item into, int at) {
        if (i.parent != null) i.parent.kids.remove(i);
        i.parent = into;
        into.kids.add(at < 0 || at > into.kids.size() ? into.kids.size() : at, i);
    }

    /** Deletes an item with everything in it and its files. */
    void delete(Item i) {
        if (i == top) return;
        if (i.parent != null) i.parent.kids.remove(i);
        i.parent = null;
        for (Item k : new ArrayList<Item>(i.kids)) delete(k);
        for (Rec r : new ArrayList<Rec>(i.recs)) delRec(r);
        items.remove(i.id);
        file("BigPic", i.id + ".jpg").delete();
        file("OrgPic", i.id + ".jpg").delete();
    }

    /** A deep copy of an item (pictures and recordings too) at the end of a folder. */
    void copy(Item i, Item into) throws IOException {
        if (i.folder) {
            Item f = addFolder(into, -1, i.title);
            for (Item k : new ArrayList<Item>(i.kids)) copy(k, f);
            return;
        }
        Item p = addPhoto(into, -1, i.title, read(file("BigPic", i.id + ".jpg")));
        write(file("OrgPic", p.id + ".jpg"), read(file("OrgPic", i.id + ".jpg")));
        p.gps = i.gps;
        p.time = i.time;
        for (Rec r : i.recs) addRec(p, r.secs, r.imei, read(file("Audio", "v" + r.n + ".zip")));
    }

    /** Gives a photo a new picture under a new id, so that its address (and every cache of it) changes. */
    void replace(Item p, byte[] pic) throws IOException {
        file("BigPic", p.id + ".jpg").delete();
        file("OrgPic", p.id + ".jpg").delete();
        items.remove(p.id);
        p.id = "p" + next++;
        items.put(p.id, p);
        write(file("BigPic", p.id + ".jpg"), pic);
        write(file("OrgPic", p.id + ".jpg"), pic);
        p.time = System.currentTimeMillis();
    }

    /** Whether a is b or lies inside b. */
    static boolean inside(Item a, Item b) {
        for (Item x = a; x != null; x = x.parent) if (x == b) return true;
        return false;
    }

    void seen(String did, String ver, String vername) {
        Device d = devices.get(did);
        if (d == null) devices.put(did, d = new Device());
        d.did = did;
        d.ver = ver;
        d.vername = vername;
        d.last = System.currentTimeMillis();
        d.count++;
    }

    int hit(String what) {
        Integer n = hits.get(what);
        hits.put(what, n = n == null ? 1 : n + 1);
        return n;
    }

    // ---- reading

    static List<Item> photos(Item f) {
        List<Item> l = new ArrayList<Item>();
        for (Item k : f.kids) if (!k.folder) l.add(k);
        return l;
    }

    /** The picture a folder shows: its first photo, looking into sub-folders too. */
    static Item cover(Item f) {
        for (Item k : f.kids) {
            Item c = k.folder ? cover(k) : k;
            if (c != null) return c;
        }
        return null;
    }

    /** How many photos there are. */
    int count() {
        int n = 0;
        for (Item i : items.values()) if (!i.folder) n++;
        return n;
    }

    static String time(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(t));
    }

    static void write(File f, byte[] b) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
    }

    static byte[] read(File f) throws IOException {
        return f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
    }
}
