// Server replacement for the tests and the README's run, not the real server: the JDK's HttpServer on
// 127.0.0.1 answering /common/call?cm=NAME&... (pages, data and commands, all from the state in Album)
// and the files under /UploadFiles/. Start: java -cp <classes> stubserver.TuLuServer [port [dataDir]]
// (port 0: any free port; default 8765; dataDir: a new temporary folder when absent).
package stubserver;

import static stubserver.Json.acts;
import static stubserver.Json.o;
import static stubserver.Json.post;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.Album.Item;

public final class TuLuServer {
    public static final int DEFAULT_PORT = 8765;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Album album;
    private final boolean ownRoot;
    private volatile boolean log;

    /** Starts serving at once on 127.0.0.1:port (0: any free port); root null: a new temporary folder. */
    public TuLuServer(int port, File root) throws IOException {
        ownRoot = root == null;
        album = new Album(ownRoot ? Files.createTempDirectory("tuluserver").toFile() : root);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange x) throws IOException {
                serve(x);
            }
        });
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "tuluserver");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.start();
    }

    public static TuLuServer start(int port) throws IOException {
        return new TuLuServer(port, null);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The address to give the app (MyApplication.SiteUrl or siteurl.txt). */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public File root() {
        return album.root;
    }

    /** How often Demo.Hit counted what (read-only, for tests). */
    public int hits(String what) {
        synchronized (album) {
            Integer n = album.hits.get(what);
            return n == null ? 0 : n;
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        if (ownRoot) delete(album.root);
    }

    private static void delete(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) delete(k);
        f.delete();
    }

    public static void main(String[] args) throws IOException {
        TuLuServer s = new TuLuServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
                args.length > 1 ? new File(args[1]) : null);
        s.log = true;
        System.out.println("TuLuServer (server replacement) on " + s.url() + ", files in " + s.root());
    }

    /** One request: the query (first value of a name wins), the posted fields in order, and files. */
    static final class Req {
        final Map<String, String> q = new LinkedHashMap<String, String>(), f = new LinkedHashMap<String, String>();
        final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        final String host;

        Req(HttpExchange x, int port) throws IOException {
            String h = x.getRequestHeaders().getFirst("Host");
            host = "http://" + (h == null ? "127.0.0.1:" + port : h);
            fields(x.getRequestURI().getRawQuery(), q);
            byte[] body = Json.readAll(x.getRequestBody());
            String ct = x.getRequestHeaders().getFirst("Content-Type");
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct == null ? "" : ct);
            if (ct != null && ct.startsWith("multipart/") && m.find()) multipart(body, m.group(1));
            else fields(new String(body, "ISO-8859-1"), f);
        }

        private static void fields(String s, Map<String, String> into) {
            if (s == null) return;
            for (String p : s.split("&")) {
                if (p.isEmpty()) continue;
                int k = p.indexOf('=');
                String name = dec(k < 0 ? p : p.substring(0, k));
                if (!into.containsKey(name)) into.put(name, k < 0 ? "" : dec(p.substring(k + 1)));
            }
        }

        private static String dec(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        private void multipart(byte[] b, String boundary) throws IOException {
            byte[] d = ("--" + boundary).getBytes("ISO-8859-1");
            Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
            for (int p = find(b, d, 0); p >= 0; ) {
                int s = p + d.length;
                int h = find(b, "\r\n\r\n".getBytes("ISO-8859-1"), s);
                int next = h < 0 ? -1 : find(b, d, h + 4);
                if (next < 0) break;
                String head = new String(b, s, h - s, "UTF-8");
                byte[] data = java.util.Arrays.copyOfRange(b, h + 4, Math.max(h + 4, next - 2));
                Matcher m = name.matcher(head);
                if (m.find()) {
                    if (head.contains("filename=")) files.put(m.group(1), data);
                    else if (!f.containsKey(m.group(1))) f.put(m.group(1), new String(data, "UTF-8"));
                }
                p = next;
            }
        }

        private static int find(byte[] b, byte[] d, int from) {
            outer:
            for (int i = from; i <= b.length - d.length; i++) {
                for (int j = 0; j < d.length; j++) if (b[i + j] != d[j]) continue outer;
                return i;
            }
            return -1;
        }

        String q(String k) {
            String v = q.get(k);
            return v == null ? "" : v;
        }

        String f(String k) {
            String v = f.get(k);
            return v == null ? "" : v;
        }
    }

    private void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), type = "application/json; charset=utf-8";
        byte[] out;
        int code = 200;
        try {
            Req r = new Req(x, port());
            Object v;
            synchronized (album) {
                v = path.equals("/common/call") ? call(r) : path.startsWith(Album.UP) ? file(path) : null;
            }
            if (v instanceof byte[]) {
                out = (byte[]) v;
                type = path.endsWith(".json") ? type : Json.isZip(out) ? "application/zip"
                        : out.length > 1 && out[0] == (byte) 0x89 ? "image/png" : out.length > 1 && out[0] == (byte) 0xFF ? "image/jpeg" : "application/octet-stream";
            } else if (v != null) {
                out = Json.str(v).getBytes("UTF-8");
            } else {
                code = 404;
                out = "{\"error\":\"not found\"}".getBytes("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = Json.str(o("error", String.valueOf(e))).getBytes("UTF-8");
        }
        if (log) System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + code + " " + out.length + "B");
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, out.length);
        OutputStream os = x.getResponseBody();
        os.write(out);
        os.close();
    }

    private Item folderOr(Item i) {
        return i != null && i.folder ? i : album.top;
    }

    private static boolean photo(Item i) {
        return i != null && !i.folder && i.parent != null;
    }

    /** After deleting or replacing a picture: reload the grid on an index page, else go back home. */
    private static Map<String, Object> back(String pn) {
        return post(pn.contains("TuLu.Index") ? "tbp://ReloadGrid" : "tbp://GoBackHome");
    }

    /** The items named by a JSON array of picture paths (as the grid's selection sends them). */
    private List<Item> items(String json) {
        List<Item> l = new ArrayList<Item>();
        for (String s : Json.strings(json)) {
            Item i = album.find(s);
            if (i != null && i != album.top && !l.contains(i)) l.add(i);
        }
        return l;
    }

    private Map<String, Object> clip(String json, boolean cut) {
        album.clip.clear();
        for (Item i : items(json)) album.clip.add(i.id);
        album.cut = cut;
        return post("tbp://ReloadGrid");
    }

    private Object call(Req r) throws IOException {
        Album a = album;
        Pages p = new Pages(a, r.host);
        String cm = r.q("cm");
        Item it = a.find(r.q("fn"));
        switch (cm) {
            case "TuLu.Index":
                if (!r.q("did").isEmpty()) a.seen(r.q("did"), r.q("ver"), r.q("vername"));
                return p.index(folderOr(it));
            case "TuLu.KeepAlive":
                a.seen(r.q("did"), r.q("ver"), r.q("vername"));
                return o();
            case "TuLu.LoadAllPic":
                return p.loadAllPic(folderOr(it), r.f("page"), r.f("rp"));
            case "TuLu.Drag": {
                Item f = folderOr(it);
                int from = Pages.num(r.f("from"), -1), to = Pages.num(r.f("to"), -1);
                if (from >= 0 && from < f.kids.size() && to >= 0 && to < f.kids.size()) a.move(f.kids.get(from), f, to);
                return post("tbp://DragedPic");
            }
            case "TuLu.DelPhotos":
                for (Item i : items(r.f("PlsDelete"))) a.delete(i);
                return post("tbp://ReloadGrid");
            case "TuLu.Merge": {
                List<Item> sel = items(r.f("PlsMerge"));
                if (sel.isEmpty()) return o();
                Item into = sel.get(0).parent;
                Item f = a.addFolder(into, into.kids.indexOf(sel.get(0)), "新相册");
                for (Item i : sel) if (!Album.inside(f, i)) a.move(i, f, -1);
                return post("tbp://RotateMidAdd", "tbp://ReloadGrid");
            }
            case "TuLu.DupPhotos":
                return clip(r.f("PlsDup"), false);
            case "TuLu.CutPhotos":
                return clip(r.f("PlsCut"), true);
            case "TuLu.PastePhotos": {
                String u = r.f("PlsPasteHere");
                int k = u.indexOf("fn=");
                Item into = folderOr(k < 0 ? null : a.find(u.substring(k + 3).split("&")[0]));
                for (String id : new ArrayList<String>(a.clip)) {
                    Item i = a.items.get(id);
                    if (i == null || Album.inside(into, i)) continue;
                    if (a.cut) a.move(i, into, -1);
                    else a.copy(i, into);
                }
                if (a.cut) a.clip.clear();
                return post("tbp://ReloadGrid?scroll=true");
            }
            case "TuLu.SetTitle": {
                String t = r.f.containsKey("RESULT") ? r.f("RESULT") : r.f.isEmpty() ? "" : r.f.values().iterator().next();
                if (it != null) it.title = t.replace('\n', ' ');
                return post("tbp://ReloadGrid");
            }
            case "TuLu.DelPhoto":
                if (it != null) a.delete(it);
                return back(r.q("pn"));
            case "TuLu.Repl": {
                Item ph = a.find(r.q("ffn"));
                byte[] pic = r.files.containsKey("theFile") ? r.files.get("theFile") : a.pending;
                if (!photo(ph) || pic == null || pic.length == 0) return o();
                a.pending = null;
                a.replace(ph, pic);
                return back(r.q("pn"));
            }
            case "TuLu.AddGPS2Photo": {
                String imgs = r.f("imgs").trim();
                for (String s : imgs.startsWith("[") ? Json.strings(imgs) : java.util.Arrays.asList(imgs.split(","))) {
                    Item i = a.find(s.trim());
                    if (i != null) for (Item ph : i.folder ? Album.photos(i) : Collections.singletonList(i)) ph.gps = r.f("pos");
                }
                return post("tbp://RotateMidAdd", "tbp://ReloadGrid");
            }
            case "TuLu.Upload": {
                byte[] b = r.files.get("theFile");
                List<byte[]> pics = b == null || b.length == 0 ? new ArrayList<byte[]>() : Json.isZip(b) ? Json.unzip(b) : Collections.singletonList(b);
                if (pics.isEmpty()) return o();
                if (!r.q("repl").isEmpty()) {
                    a.pending = pics.get(0);
                    return post("tbp://PostToReplCurrBigPic=" + r.q("repl"));
                }
                Item into = folderOr(it);
                for (byte[] pic : pics) a.addPhoto(into, -1, "新图片 " + (into.kids.size() + 1), pic);
                return post("tbp://ReloadGrid?scroll=true");
            }
            case "TuLu.MySettingss":
                return p.settings();
            case "TuLuAudio.PicShow":
            case "TuLuAudio.PicShow.True":
                return photo(it) ? p.picShow(it, cm.endsWith("True")) : Pages.gone();
            case "TuLuAudio.PicList":
                return it == null ? o("List", new ArrayList<Object>(), "No", "0") : p.picList(it);
            case "TuLuAudio.Main.False":
            case "TuLuAudio.Main.True":
                return photo(it) ? p.audioMain(it, cm.endsWith("True")) : Pages.gone();
            case "TuLuAudio.GetMenu4PicShow_S":
            case "TuLuAudio.GetMenu4PicShow_S.True":
                return photo(it) ? p.menu4(it, cm.endsWith("True")) : o();
            case "TuLuAudio.Upload": {
                byte[] z = r.files.get("theFile");
                if (!photo(it) || z == null) return o();
                a.addRec(it, Pages.num(r.q("t"), 0), r.f("IMEI"), z);
                return post("tbp://ReloadAudioList");
            }
            case "TuLuAudio.DataList":
                return p.dataList(it, r.f("page"), r.f("rp"));
            case "TuLuAudio.Del": {
                Album.Rec rec = a.rec(r.q("fn"));
                if (rec != null) a.delRec(rec);
                return post("tbp://ReloadAudioList");
            }
            case "TuLuXiu.MyShow":
            case "TuLuXiu.HisShow":
                return p.show(folderOr(it), cm.endsWith("HisShow"));
            case "TuLuXiu.MyLastDataList":
                return p.lastDataList(folderOr(it), r.f("page"), r.f("rp"));
            case "TuTeam.Index":
                return p.team();
            case "TuTeam.Buyyy": {
                Album.Pay pay = new Album.Pay();
                pay.pid = r.q("pid");
                pay.stat = r.q("stat");
                pay.result = r.f("RESULT");
                a.pays.add(pay);
                return Pages.payReply(pay, a.pays.size());
            }
            case "Demo.Controls":
                return p.demoControls();
            case "Demo.Actions":
                return p.demoActions();
            case "Demo.Child":
                return p.demoChild();
            case "Demo.Forms":
                return p.demoForms();
            case "Demo.Tabs":
                return p.demoTabs();
            case "Demo.List":
                return p.demoList();
            case "Demo.ListData":
                return p.listData(r.f("query"), r.f("page"), r.f("rp"));
            case "Demo.Pick":
            case "Demo.Remove": {
                Album.Thing t = null;
                for (Album.Thing x : a.things) if (x.id.equals(r.f("LineID"))) t = x;
                if (t == null) return o();
                if (cm.equals("Demo.Remove")) {
                    a.things.remove(t);
                    return acts("刷新列表", o("目标ID", "DemoList"));
                }
                return Pages.dialog("你选了 " + t.name, "已选 " + ++t.picks + " 次");
            }
            case "Demo.Submit": {
                a.submits.add(new LinkedHashMap<String, String>(r.f));
                List<String> l = new ArrayList<String>();
                l.add("已收到第 " + a.submits.size() + " 次提交");
                for (Map.Entry<String, String> e : r.f.entrySet()) l.add(e.getKey() + " = " + e.getValue());
                return Pages.dialog(l.toArray(new String[0]));
            }
            case "Demo.Hit": {
                int n = a.hit(r.q("what"));
                return r.q("quiet").isEmpty() ? Pages.dialog("「" + r.q("what") + "」已点 " + n + " 次") : o();
            }
            default:
                return null;
        }
    }

    /** Files: generated icons, voice by its number, folder covers, the rest from the data root. */
    private Object file(String path) throws IOException {
        if (path.contains("..")) return null;
        if (path.startsWith(Album.UP + "ui/")) return Json.png(48, 48, Album.COLORS[Math.abs(path.hashCode() % Album.COLORS.length)]);
        Album.Rec rec = album.rec(path);
        if (rec != null) return Album.read(album.file("Audio", "v" + rec.n + ".zip"));
        Item i = album.find(path);
        if (i != null && i.folder && path.endsWith(".jpg")) {
            Item c = Album.cover(i);
            return c == null ? Json.png(320, 240, 0xcccccc) : Album.read(album.file("BigPic", c.id + ".jpg"));
        }
        File f = new File(album.root, path.substring(1));
        return f.isFile() ? Album.read(f) : null;
    }
}
