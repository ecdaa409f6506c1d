// Server replacement for the tests and the README's run, not the real server: every page and data
// reply as JSON built from the album's state, with the tags and shapes that the app's tbpPort and the
// framework's views look up.
package stubserver;

import static stubserver.Json.acts;
import static stubserver.Json.form;
import static stubserver.Json.lbl;
import static stubserver.Json.line;
import static stubserver.Json.o;
import static stubserver.Json.open;
import static stubserver.Json.post;
import static stubserver.Json.row;
import static stubserver.Json.tap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.Album.Item;
import stubserver.Album.Rec;
import stubserver.Album.Thing;

final class Pages {
    static final String CALL = "/common/call?cm=";
    private static final String WHITE = "#FFFFFF";
    /**
     * The body of the screen the pages are laid out for, in design units: the 320 x 470 screen that
     * src/test/resources/robolectric.properties states, less its 56-unit action bar.
     */
    static final int BODY = 470 - 56;
    private final Album a;
    /** "http://" + the request's Host: for the URLs the app posts as given (pager, drag, row clicks, uploads). */
    private final String host;

    Pages(Album a, String host) {
        this.a = a;
        this.host = host;
    }

    private String abs(String cm) {
        return host + CALL + cm;
    }

    /** A generated icon, served as a small PNG. */
    static String ui(String name) {
        return Album.UP + "ui/" + name + ".png";
    }

    private Map<String, Object> img(String id, String src, String w, String h, Object... more) {
        Map<String, Object> m = o(more);
        m.put("值", src);
        m.put("宽度", w);
        m.put("高度", h);
        if (id != null) m.put("ID▲", id);
        return m;
    }

    static Map<String, Object> dialog(String... lines) {
        List<Object> rows = new ArrayList<Object>();
        for (String s : lines) rows.add(line("DLGLINE" + (rows.size() + 1), s, null));
        return acts("弹出对话框", form(o("ID▲", "DIALOG", "背景颜色", WHITE, "宽度", "280"), rows));
    }

    static <T> List<T> page(List<T> l, String page, String rp) {
        int n = Math.max(1, num(rp, 1000));
        int from = Math.min(l.size(), Math.max(0, (num(page, 1) - 1) * n));
        return l.subList(from, Math.min(l.size(), from + n));
    }

    static int num(String s, int d) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return d;
        }
    }

    static Map<String, Object> rows(List<Object> rows, int total) {
        return o("rows", rows, "total", "" + total);
    }

    /** A page for a photo or folder that is gone. */
    static Map<String, Object> gone() {
        return form(o("ID▲", "GONE", "背景颜色", WHITE), line("GONE", "这张图片已经不在了, 点此回首页", post("tbp://GoBackHome")));
    }

    // ---- album index: TuLu.Index&fn=<folder>, its grid data, its two menus

    Map<String, Object> index(Item x) {
        String f = a.path(x);
        return form(o("ID▲", "TuLu.Index:" + x.id, "背景颜色", WHITE, "ExitCmd", x == a.top ? null : post("tbp://ReloadGrid")),
                row(o("ID▲", "TITLEBOX", "高度", "30", "背景颜色", "#12b3b3"),
                        "单行输入框", o("ID▲", "NEWTITLE", "宽度", "110", "PLACEHOLDER", "改标题", "字体颜色", WHITE,
                                "内容发生变化时", acts("提交表单", o("BoxId", "TITLEBOX", "URL", "tbp://SetTitle"))),
                        "标签", lbl("TheTitle", x.title, "宽度", "200", "字体颜色", WHITE, "字体大小", "16")),
                row(null, "九宫格", o("ID▲", "ThePhotos", "URL", CALL + "TuLu.LoadAllPic&fn=" + f + "/photos.json", "列数量", "3",
                        // the grid takes what TITLEBOX, TOOLBAR and the app's 1-unit line above it leave
                        "高度", "" + (BODY - 30 - 49 - 1), "单元格点击提交", "tbp://OpenCell", "拖拽", abs("TuLu.Drag&fn=" + f + "/photos.json"))),
                row(o("ID▲", "TOOLBAR", "高度", "49", "背景颜色", "#F9F9F9", "水平对齐", "居中"),
                        "图片", img("OPRIMG", ui("opr"), "33", "33", "点击", acts("弹出菜单", oprMenu(f))),
                        "标签", lbl("TEAM", "团队", "宽度", "67", "水平对齐", "居中", "点击", open(CALL + "TuTeam.Index")),
                        "图片", img("ADDIMG", ui("add"), "44", "44", "点击", acts("弹出菜单", addMenu(f))),
                        "标签", lbl("SHOW", "秀", "宽度", "50", "水平对齐", "居中", "点击", open(CALL + "TuLuXiu.MyShow&fn=" + f)),
                        "标签", lbl("SETTINGS", "设置", "宽度", "50", "水平对齐", "居中", "点击", open(CALL + "TuLu.MySettingss"))));
    }

    private Map<String, Object> tool(String id, String url) {
        return img(id, ui(id.toLowerCase(Locale.ROOT)), "36", "36", "点击", post(url));
    }

    private Map<String, Object> oprMenu(String f) {
        return form(o("高度", "49", "背景颜色", WHITE), row(o("高度", "49", "水平对齐", "居中"),
                "图片", tool("DELPHOTOS", "tbp://DDelMultiPhotos"),
                "图片", tool("MERGEPHOTOS", "tbp://MMergePhotos"),
                "图片", tool("DUPPHOTOS", "tbp://DDupPhotos"),
                "图片", tool("CUTPHOTOS", "tbp://CCutPhotos"),
                "图片", tool("PASTEPHOTOS", "tbp://PPastePhotos"),
                "图片", tool("SETTITLE", "tbp://SSetTitlee=" + f + ".jpg"),
                "图片", tool("GPSPHOTOS", "tbp://GetGPS_info=" + f)));
    }

    private Map<String, Object> addMenu(String f) {
        return form(o("高度", "49", "背景颜色", WHITE), row(o("高度", "49", "水平对齐", "居中"),
                "标签", lbl("PICKIMG", "从手机选图片", "宽度", "150", "水平对齐", "居中", "点击", acts("选择图片", o("RESULT",
                        acts("提交表单", o("BoxId", "", "URL", "tbp://RotateMidAdd"), "上传文件", o("URL", abs("TuLu.Upload&fn=" + f)))))),
                "标签", lbl("CANCELADD", "取消", "宽度", "80", "水平对齐", "居中", "点击", post("tbp://RotateMidAdd"))));
    }

    /** A grid cell: a form whose ID is the page to open, holding the picture ThePhoto. */
    private Map<String, Object> cell(Item i) {
        return form(o("ID▲", i.folder ? CALL + "TuLu.Index&fn=" + a.path(i) : CALL + "TuLuAudio.PicShow.True&fn=" + a.img(i)),
                row(null, "图片", img("ThePhoto", a.img(i), "106", "106", "是否裁剪", "是",
                        "tulu.com.memo", i.recs.isEmpty() ? "" : "录音" + i.recs.size() + "条",
                        "tulu.com.folder", i.folder ? a.path(i) : "", "tulu.com.folderTitle", i.folder ? i.title : "")));
    }

    Map<String, Object> loadAllPic(Item x, String page, String rp) {
        List<Object> l = new ArrayList<Object>();
        for (Item i : page(x.kids, page, rp)) l.add(cell(i));
        boolean paste = false;
        for (String id : a.clip) paste |= a.items.containsKey(id);
        Map<String, Object> m = rows(l, x.kids.size());
        m.put("canPaste", paste ? "True" : "False");
        return m;
    }

    // ---- big picture: TuLuAudio.PicShow[.True]&fn=<photo>, its pager data and menus

    Map<String, Object> picShow(Item p, boolean t) {
        return form(o("ID▲", "TuLuAudio.PicShow:" + p.id, "背景颜色", "#000000", "ExitCmd", post("tbp://ReloadGrid")),
                row(o("高度", "36"),
                        "标签", lbl("EXIT", " ✕ 返回", "宽度", "80", "字体颜色", WHITE, "点击", post("tbp://GoBackHome")),
                        "标签", lbl("ORDER_A", "", "宽度", "160", "水平对齐", "居中", "字体颜色", WHITE),
                        // a visitor's More is 0 wide and holds no menu (Zoom2PicShow reads the width as the
                        // mode); 录音 stands beside it instead
                        "图片", img("More", ui("more"), t ? "33" : "0", "33", "点击",
                                t ? acts("弹出菜单", form(o("背景颜色", WHITE), picItems(p, true))) : null),
                        "标签", t ? null : lbl("ZOOM", "录音", "宽度", "40", "字体颜色", WHITE, "点击", post("tbp://Zoom2PicShow=" + a.img(p)))),
                row(null, "图片Show", o("ID▲", "Shower", "URL", abs("TuLuAudio.PicList&fn=" + a.img(p)), "高度", "260")),
                row(o("高度", "22"), "标签", lbl("BJSJ", "", "宽度", "320", "字体颜色", WHITE)),
                row(o("高度", "22"), "图片", img("MKF", ui("voice"), "16", "16"), "标签", lbl("MKFF", "", "字体颜色", WHITE)),
                row(o("高度", "22"), "标签", lbl("PICSIZE", "", "宽度", "320", "字体颜色", WHITE)));
    }

    /** Pager data: the photos of the folder, each Title of 6 lines; No is the given photo's index (none for a folder). */
    Map<String, Object> picList(Item target) throws IOException {
        List<Item> ps = Album.photos(target.folder ? target : target.parent);
        List<Object> l = new ArrayList<Object>();
        int no = 0;
        for (int i = 0; i < ps.size(); i++) {
            Item q = ps.get(i);
            if (q == target) no = i;
            byte[] b = Album.read(a.file("BigPic", q.id + ".jpg"));
            l.add(o("ImgSrc", a.img(q), "Title", q.title + "\n" + (i + 1) + "~" + a.img(q) + "\n" + Album.time(q.time) + "\n"
                    + String.format(Locale.ROOT, "%.1fKB", b.length / 1024.0) + "\n" + Json.dims(b) + "\n"
                    + (q.recs.isEmpty() ? "" : secs(q) + "秒 " + q.recs.size() + "条")));
        }
        return target.folder ? o("List", l) : o("List", l, "No", "" + no);
    }

    private static int secs(Item p) {
        int s = 0;
        for (Rec r : p.recs) s += r.secs;
        return s;
    }

    private List<Object> picItems(Item p, boolean owner) {
        String f = a.img(p);
        Map<String, Object> up = acts("上传文件", o("URL", abs("TuLu.Upload&fn=" + a.path(p.parent) + "&repl=" + f)));
        List<Object> l = new ArrayList<Object>();
        if (owner) {
            l.add(line("DELCUR", "删除这张", post("tbp://DDelPhotoOfCurrBigPic=" + f)));
            l.add(line("REPLCUR", "换一张图片", acts("退出菜单", "", "选择图片", o("RESULT", up))));
            l.add(row(o("ID▲", "ORGBOX", "高度", "36"),
                    "标签", lbl("DOWNORG", "原图裁剪", "宽度", "300", "字体大小", "15", "点击",
                            acts("提交表单", o("BoxId", "ORGBOX", "URL", "tbp://DownLoadOrg=" + f), "退出菜单", "")),
                    "标签", lbl("CROPACT", "", "HideValue", Json.str(o("act00.裁剪图片", o("RESULT", up))))));
        }
        l.add(line("ZOOM", "录音", tap("tbp://Zoom2PicShow=" + f)));
        l.add(line("SVRMENU", "详情", tap("tbp://NEW_GetMenu4PicShow")));
        l.add(line("CLOSEMENU", "关闭", acts("退出菜单", "")));
        return l;
    }

    /** TuLuAudio.GetMenu4PicShow_S[.True]: the current photo's details and what may be done to it. */
    Map<String, Object> menu4(Item p, boolean t) {
        List<Object> l = new ArrayList<Object>();
        l.add(line("INFOTITLE", "标题: " + p.title, null));
        l.add(line("INFOTIME", "编辑时间: " + Album.time(p.time), null));
        l.add(line("INFOGPS", p.gps.isEmpty() ? "位置: 未定位" : "位置: " + p.gps, null));
        l.add(line("INFOVOICE", "录音: " + p.recs.size() + "条 " + secs(p) + "秒", null));
        l.addAll(picItems(p, t));
        return acts("弹出菜单", form(o("ID▲", "SVRMENUBOX", "背景颜色", WHITE), l));
    }

    // ---- voice: TuLuAudio.Main.False/.True&fn=<photo> and its list

    Map<String, Object> audioMain(Item p, boolean t) {
        String f = a.img(p);
        return form(o("ID▲", "TuLuAudio.Main." + (t ? "True:" : "False:") + p.id, "背景颜色", WHITE, "自动点击BYID", "INITREC"),
                row(o("高度", "36", "背景颜色", "#12b3b3"),
                        "标签", lbl("AUDIOTITLE", p.title + " · 按住下面的按钮录音", "宽度", "280", "字体颜色", WHITE),
                        "图片", img("More", ui("more"), "33", "33", "点击", acts("弹出菜单", form(o("背景颜色", WHITE),
                                line("RELOADREC", "刷新录音", tap("tbp://ReloadAudioList")),
                                line("REDRAWREC", "重绘列表", tap("tbp://NEW_ACTIVATE_RECORDLIST")),
                                line("DELCUR", "删除这张", post("tbp://DDelPhotoOfCurrBigPic=" + f)),
                                line("BACKPIC", "返回大图", tap("tbp://Zoom2PicShow=" + f)),
                                line("CLOSEMENU", "关闭", acts("退出菜单", "")))))),
                // BOX scrolls: on a play's completion tbpPort walks BOX's child(0).child(0) as its rows
                row(null, "表单", form(o("ID▲", "BOX", "是否需要滚动条", "是", "高度", "220"), row(null, "动态列表", o("ID▲", "RecordList",
                        "URL", CALL + "TuLuAudio.DataList&fn=" + f, "行点击提交", "tbp://PPlayFrom", "高度", "220")))),
                row(o("高度", "90", "水平对齐", "居中"), "图片", img("BigBtn", ui("rec"), "70", "70")),
                row(null, "控制点", o("ID▲", "INITREC", "宽度", "0", "高度", "0", "点击", post("tbp://IInitRecord&fn=" + f))));
    }

    /** A recording row: ID is the voice file; the delete view sits right before BARTEXT. */
    private static Map<String, Object> recRow(String id, int secs, String text, boolean del) {
        return form(o("ID▲", id), row(o("高度", "32"),
                "标签", lbl("PLAYING", "▶", "宽度", "16", "字体颜色", "#12b3b3"),
                "标签", del ? lbl("DELREC", "✕", "宽度", "24", "水平对齐", "居中") : lbl(null, "", "宽度", "24"),
                "图片", o("ID▲", "BARTEXT", "宽度", "" + Math.min(200, 60 + 10 * secs), "高度", "24", "背景颜色", "#BDE8E8"),
                "标签", lbl("dura", secs + "\"", "宽度", "30"),
                "标签", lbl("DispText", text)));
    }

    Map<String, Object> dataList(Item p, String page, String rp) {
        List<Object> l = new ArrayList<Object>();
        List<Rec> rs = p == null || p.folder ? new ArrayList<Rec>() : p.recs;
        for (Rec r : rs) l.add(recRow(a.audio(r), r.secs, "第" + (l.size() + 1) + "条 " + Album.time(r.time).substring(11), true));
        return rows(page(l, page, rp), l.size());
    }

    // ---- shows: TuLuXiu.MyShow / HisShow &fn=<folder>, and the list of their voices in picture order

    Map<String, Object> show(Item x, boolean his) {
        List<Object> pics = new ArrayList<Object>();
        pics.add(row(o("高度", "24"), "标签", lbl("SHOWTITLE", (his ? "TA的秀: " : "我的秀: ") + x.title, "宽度", "300", "字体颜色", WHITE)));
        for (Item p : Album.photos(x)) {
            pics.add(row(o("ID▲", p.id + ".jpg"), "图片", img(null, a.img(p), "320", "240",
                    "点击", his ? open(CALL + "TuLuAudio.PicShow&fn=" + a.img(p)) : null)));
        }
        return form(o("ID▲", (his ? "TuLuXiu.HisShow:" : "TuLuXiu.MyShow:") + x.id, "背景颜色", "#000000"),
                row(null, "表单", form(o("ID▲", "BOX", "是否需要滚动条", "是", "高度", "230"), pics)),
                // tbpPort hides HILIST's child(0) x5 (a ViewGroup): row > scrolling form > ScrollView > rows > row > form
                row(o("ID▲", "HILIST"), "表单", form(o("是否需要滚动条", "是", "高度", "22"), row(null, "表单", form(null,
                        row(o("高度", "22"), "标签", lbl("HITEXT", "嗨~ 滑动图片, 停下就听", "字体颜色", WHITE)))))),
                row(null, "动态列表", o("ID▲", "RecordList", "URL", CALL + "TuLuXiu.MyLastDataList&fn=" + a.path(x),
                        "行点击提交", "tbp://PPlayFrom", "高度", "120", "背景颜色", WHITE)),
                his ? row(o("高度", "30"), "标签", lbl("BACKSQ", "返回团队", "字体颜色", WHITE, "点击", post("tbp://NEW_BackToSQ"))) : null);
    }

    /** Per photo of the folder: its recordings, or one row whose ID is the photo's voice path (no voice). */
    Map<String, Object> lastDataList(Item x, String page, String rp) {
        List<Object> l = new ArrayList<Object>();
        for (Item p : Album.photos(x)) {
            for (int i = 0; i < p.recs.size(); i++) l.add(recRow(a.audio(p.recs.get(i)), p.recs.get(i).secs, p.title + " 第" + (i + 1) + "条", false));
            if (p.recs.isEmpty()) l.add(recRow(a.img(p).replace("BigPic", "Audio"), 2, p.title + " (无录音)", false));
        }
        return rows(page(l, page, rp), l.size());
    }

    // ---- team and settings

    private void folders(Item f, List<Item> out) {
        out.add(f);
        for (Item k : f.kids) if (k.folder) folders(k, out);
    }

    Map<String, Object> team() {
        List<Object> l = new ArrayList<Object>();
        l.add(row(o("ID▲", "BOX", "高度", "40", "背景颜色", "#1c80b2"), "标签", lbl("TEAMNAME", "团队: " + Album.OWNER + " · "
                + a.count() + " 张图 · " + a.devices.size() + " 台设备", "宽度", "300", "字体颜色", WHITE)));
        List<Item> fs = new ArrayList<Item>();
        folders(a.top, fs);
        for (Item f : fs) l.add(line("HIS_" + f.id, "看「" + f.title + "」的秀", open(CALL + "TuLuXiu.HisShow&fn=" + a.path(f))));
        Map<String, Object> rot = o("BoxId", "", "URL", "tbp://NEW_RotateMidAdd");
        List<Object> menu = new ArrayList<Object>();
        String[] items = {"GOTULU", "回到图录", "tbp://GoToTuLu", "BACKSQ", "回到团队首页", "tbp://NEW_BackToSQ",
                "SCANTEAM", "扫码加入团队", "tbp://ScanQR_Team", "CLOSEMENU", "关闭", null};
        for (int i = 0; i < items.length; i += 3) {
            menu.add(line(items[i], items[i + 1], acts("退出菜单", "", "提交表单", rot, "提交表单", items[i + 2] == null ? null
                    : o("BoxId", "", "URL", items[i + 2]))));
        }
        return form(o("ID▲", "TuTeam.Index ISTEAM:True", "背景颜色", WHITE),
                row(null, "表单", form(o("是否需要滚动条", "是", "高度", "330"), l)),
                row(o("ID▲", "TEAMBAR", "高度", "49", "背景颜色", "#F9F9F9", "水平对齐", "居中"), "图片", img("ADDIMG", ui("add"), "44", "44",
                        "点击", acts("提交表单", rot, "弹出菜单", form(o("背景颜色", WHITE), menu)))));
    }

    private Map<String, Object> demoLinks() {
        return row(o("高度", "36"),
                "标签", lbl("TOCONTROLS", "控件", "宽度", "60", "点击", open(CALL + "Demo.Controls")),
                "标签", lbl("TOACTIONS", "动作", "宽度", "60", "点击", open(CALL + "Demo.Actions")),
                "标签", lbl("TOFORMS", "表单", "宽度", "60", "点击", open(CALL + "Demo.Forms")),
                "标签", lbl("TOTABS", "标签页", "宽度", "70", "点击", open(CALL + "Demo.Tabs")),
                "标签", lbl("TOLIST", "列表", "宽度", "60", "点击", open(CALL + "Demo.List")));
    }

    Map<String, Object> settings() {
        int n = a.count();
        Album.Pay last = a.pays.isEmpty() ? null : a.pays.get(a.pays.size() - 1);
        boolean vip = false;
        for (Album.Pay p : a.pays) vip |= "succ".equals(p.stat);
        Album.Device dev = null;
        for (Album.Device d : a.devices.values()) if (dev == null || d.last >= dev.last) dev = d;
        return form(o("ID▲", "TuLu.MySettingss", "背景颜色", WHITE, "自动点击BYID", "GAUGE",
                        "图层", form(o("ID▲", "BLANKLAYER", "宽度", "320", "高度", "213"), row(o("高度", "213", "水平对齐", "居中"),
                                "标签", lbl("Gouge_C", "已用 " + n + "/50", "字体颜色", "#12b3b3", "字体大小", "18")))),
                row(o("高度", "213")),
                line("ChgServer", "切换服务器", post("tbp://ScanQR")),
                line("ReSend", "重新发送", post("tbp://CountDown=5")),
                row(o("ID▲", "PAYBOX", "高度", "40"),
                        "标签", lbl("ORDERINFO", "会员一年 ¥12", "宽度", "200", "HideValue",
                                "pid=VIP12&owner=" + Album.OWNER + "&total=12.00&n=" + (a.pays.size() + 1)),
                        "按钮", o("ID▲", "PAYBTN", "值", "支付", "宽度", "80", "点击",
                                acts("提交表单", o("BoxId", "PAYBOX", "URL", "tbp://CallAlipayNow=VIP12")))),
                line("PAYSTAT", (vip ? "会员: 已开通" : "会员: 未开通") + (last == null ? "" : " · 上次支付: " + last.stat + " " + last.result), null),
                line("DEVINFO", "设备: " + a.devices.size() + " 台" + (dev == null ? "" : " · 最近 " + dev.did + " v" + dev.ver + " "
                        + dev.vername + " " + Album.time(dev.last) + " · " + dev.count + "次"), null),
                demoLinks(),
                row(null, "控制点", o("ID▲", "GAUGE", "宽度", "0", "高度", "0", "点击",
                        post("tbp://Set_Gouge=" + String.format(Locale.ROOT, "%.2f", Math.min(1.0, n / 50.0))))));
    }

    static Map<String, Object> payReply(Album.Pay p, int count) {
        return dialog("succ".equals(p.stat) ? "支付成功: " + p.pid : "支付未完成: " + p.pid, "结果: " + p.result, "已报告 " + count + " 次");
    }

    // ---- pages for the framework's generic controls and actions

    Map<String, Object> demoControls() {
        Item c = Album.cover(a.top);
        String pic = c == null ? ui("pic") : a.img(c);
        return form(o("ID▲", "Demo.Controls", "是否需要滚动条", "是", "背景颜色", WHITE),
                demoLinks(),
                row(o("高度", "30"), "标签", lbl("LABEL1", "标签: 一行字", "字体颜色", "#333333", "字体大小", "15")),
                row(null, "标签", lbl("LABEL2", "多行标签\n第二行", "是否多行", "是", "宽度", "150", "背景颜色", "#EEEEEE")),
                row(o("高度", "44"), "按钮", o("ID▲", "BUTTON1", "值", "按钮 (已点 " + count("button") + " 次)", "宽度", "200",
                        "点击", post(CALL + "Demo.Hit&what=button"))),
                row(o("高度", "80"), "图片", img("IMGSERVER", pic, "100", "75"),
                        "图片", img("IMGTBP", "tbp://pic_flag_voice.png", "30", "30"),
                        "图片", img("IMGMASK", pic, "80", "60", "遮罩透明度", "40", "圆角", "10")),
                row(o("高度", "70"), "圆形图片", img("CIRCLE", pic, "60", "60"),
                        "控制点", o("ID▲", "POINT", "宽度", "40", "高度", "40", "点击", post(CALL + "Demo.Hit&what=point"))),
                row(null, "网页", o("ID▲", "WEB", "值", pic, "宽度", "320", "高度", "100")),
                row(null, "图片滚动板", o("ID▲", "SLIDES", "URL", abs("TuLuAudio.PicList&fn=" + a.path(a.top)), "高度", "150")));
    }

    private int count(String what) {
        Integer n = a.hits.get(what);
        return n == null ? 0 : n;
    }

    Map<String, Object> demoActions() {
        Map<String, Object> up = acts("上传文件", o("URL", abs("TuLu.Upload&fn=" + a.path(a.top))));
        Map<String, String> last = a.submits.isEmpty() ? null : a.submits.get(a.submits.size() - 1);
        return form(o("ID▲", "Demo.Actions", "是否需要滚动条", "是", "背景颜色", WHITE, "自动点击BYID", "AUTO"),
                row(o("ID▲", "FORMBOX", "高度", "40"),
                        "单行输入框", o("ID▲", "name", "值", "小明", "宽度", "100"),
                        "单行输入框", o("ID▲", "age", "PLACEHOLDER", "年龄", "是否数字", "是", "宽度", "60"),
                        "标签", lbl("when", "点此选时间", "宽度", "150", "点击", acts("选择时间", ""))),
                row(o("高度", "44"), "按钮", o("ID▲", "SUBMIT", "值", "提交", "宽度", "100", "点击",
                        acts("提交表单", o("BoxId", "FORMBOX", "URL", CALL + "Demo.Submit")))),
                line("SUBMITS", "已提交 " + a.submits.size() + " 次" + (last == null ? "" : ": " + last), null),
                line("MENU", "弹出菜单", acts("弹出菜单", form(o("ID▲", "DEMOMENU", "背景颜色", WHITE),
                        line("MENUHIT", "菜单项 (记一次)", tap(CALL + "Demo.Hit&what=menu")),
                        line("MENUCLOSE", "关闭", acts("退出菜单", ""))))),
                line("OPEN", "打开子页", acts("打开页面", o("URL", CALL + "Demo.Child",
                        "RESULT", acts("提交表单", o("BoxId", "", "URL", CALL + "Demo.Hit&what=result"))))),
                line("DIALOG", "弹出对话框", dialog("这是对话框", "按返回键关闭")),
                line("PICK", "选择图片并上传到图录", acts("选择图片", o("RESULT", up))),
                line("CROP", "裁剪图片并上传到图录", acts("裁剪图片", o("RESULT", up))),
                line("AUTO", "自动点击: 已 " + count("auto") + " 次", post(CALL + "Demo.Hit&what=auto&quiet=1")));
    }

    Map<String, Object> demoChild() {
        return form(o("ID▲", "Demo.Child", "背景颜色", WHITE, "ExitCmd", post(CALL + "Demo.Hit&what=childExit")),
                line("CHILDTEXT", "子页面: 按返回键, 上页运行 ExitCmd", null),
                line("CHILDHOME", "回首页 (CMD4Parent)", post("tbp://GoBackHome")));
    }

    Map<String, Object> demoForms() {
        List<Object> l = new ArrayList<Object>();
        l.add(row(o("高度", "30", "背景颜色", "#FFE0E0"), "标签", lbl("ROWCOLOR", "有背景颜色的行")));
        l.add(row(o("高度", "30", "水平对齐", "居右"), "标签", lbl("ROWRIGHT", "居右")));
        l.add(row(o("高度", "30", "水平对齐", "居中"), "标签", lbl("ROWCENTER", "居中")));
        l.add(row(o("高度", "30", "垂直对齐", "居上"), "标签", lbl("ROWTOP", "居上")));
        l.add(row(o("ID▲", "HIDDENROW", "是否显示", "0"), "标签", lbl("HIDDEN", "看不见")));
        l.add(row(o("ID▲", "LAYERROW", "高度", "40", "图层", form(null, row(null, "标签", lbl("ROWLAYER", "行图层", "字体颜色", "#e57373")))),
                "标签", lbl(null, "这行有图层", "宽度", "300", "水平对齐", "居右")));
        l.add(row(null, "标签", lbl("LAYERED", "这个标签有图层", "宽度", "200",
                "图层", form(null, row(null, "标签", lbl("CTLLAYER", "控件图层", "字体颜色", "#64b5f6"))))));
        l.add(row(null, "表单", form(o("ID▲", "CENTERED", "高度", "60", "垂直对齐", "居中", "背景图片", ui("bg")),
                row(null, "标签", lbl("CENTERTEXT", "居中的表单")))));
        for (int i = 1; i <= 12; i++) l.add(row(o("高度", "40"), "标签", lbl("LINE" + i, "第 " + i + " 行")));
        Map<String, Object> more = row(o("ID▲", "MOREROW", "高度", "40", "背景颜色", "#EEEEEE"), "标签", lbl("MORETEXT", "点此或滚到底, 加载更多"));
        more.put("isMore", "true");
        l.add(more);
        for (int i = 1; i <= 8; i++) l.add(row(o("ID▲", "MORE" + i, "高度", "40"), "标签", lbl(null, "更多的第 " + i + " 行")));
        return form(o("ID▲", "Demo.Forms", "是否需要滚动条", "是", "背景颜色", "#FAFAFA",
                "图层", form(o("ID▲", "PAGELAYER", "宽度", "90", "高度", "30"), row(null, "标签", lbl("PAGELAYERTEXT", "页面图层")))), l);
    }

    Map<String, Object> demoTabs() {
        Item c = Album.cover(a.top);
        Map<String, Object> tabs = o(
                "t01", o("图标", "tbp://tab_one.png", "标题", "图片", "JO", form(o("ID▲", "TAB1PAGE", "自动点击BYID", "TAB1"),
                        line("TAB1", "第一页", post(CALL + "Demo.Hit&what=tab1&quiet=1")),
                        row(null, "图片", img("TAB1IMG", c == null ? ui("pic") : a.img(c), "200", "150")))),
                "t02", o("图标", "tbp://tab_two.png", "标题", "列表", "JO", form(o("ID▲", "TAB2PAGE", "自动点击BYID", "TAB2"),
                        line("TAB2", "第二页", post(CALL + "Demo.Hit&what=tab2&quiet=1")),
                        row(null, "动态列表", o("ID▲", "TABLIST", "URL", CALL + "Demo.ListData", "高度", "250")))));
        return form(o("ID▲", "Demo.Tabs", "背景颜色", WHITE),
                line("TABSTEXT", "标签页已经打开", null),
                row(null, "PAGERS", o("内容", o("o01.主题导航区", o("内容", tabs)))));
    }

    Map<String, Object> demoList() {
        Map<String, Object> menu = o("ID▲", "MENU2", "高度", "200",
                "菜单", o("kind", "种类", "color", "颜色"),
                "菜单值", o("kind", "全部,水果,蔬菜", "color", "全部,红,绿,黄"),
                "菜单值HideValue", o("kind", ",fruit,veg", "color", ",red,green,yellow"),
                "点击", acts("ID赋值", "kind", "刷新列表", o("目标ID", "DemoList"), "退出菜单", ""));
        return form(o("ID▲", "Demo.List", "背景颜色", WHITE),
                // every tagged field in SEARCH is sent in query and filters the list, so FILTER stays outside
                row(o("ID▲", "SEARCH", "高度", "36"),
                        "单行输入框", o("ID▲", "kw", "PLACEHOLDER", "搜索", "宽度", "140",
                                "内容发生变化时", acts("刷新列表", o("目标ID", "DemoList"))),
                        "标签", lbl("kind", "全部", "宽度", "60")),
                line("FILTER", "筛选▼", acts("弹出菜单", form(o("背景颜色", WHITE), row(null, "二级菜单", menu)))),
                row(null, "动态列表", o("ID▲", "DemoList", "URL", CALL + "Demo.ListData", "SearchBoxID", "SEARCH",
                        "行点击提交", abs("Demo.Pick"), "行长按提交", abs("Demo.Remove"), "高度", "330")));
    }

    /** Demo.ListData: every non-empty value in query other than 全部 must occur in the item. */
    Map<String, Object> listData(String query, String page, String rp) {
        List<Object> l = new ArrayList<Object>();
        for (Thing t : a.things) {
            String all = t.name + "|" + t.kind + "|" + t.kindName + "|" + t.color + "|" + t.colorName;
            boolean ok = true;
            for (String v : Json.pairs(query).values()) ok &= v.isEmpty() || v.equals("全部") || all.contains(v);
            if (!ok) continue;
            l.add(form(o("ID▲", t.id), row(o("高度", "36"),
                    "标签", lbl("NAME", t.name, "宽度", "120"),
                    "标签", lbl("KIND", t.kindName, "宽度", "60"),
                    "标签", lbl("COLOR", t.colorName, "宽度", "40"),
                    "标签", lbl("PICKS", "选过 " + t.picks + " 次"))));
        }
        return rows(page(l, page, rp), l.size());
    }
}
