// Server replacement for the tests and the README's run, not the real server: JSON writing and
// reading, page-building shorthands, and the small generated files (PNG pictures, zips).
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class Json {
    private Json() {
    }

    /** An ordered object from key, value pairs; pairs whose value is null are left out. */
    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Click actions from type, value pairs: keys act01.type, act02.type, ...; null values are left out. */
    static Map<String, Object> acts(Object... tv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < tv.length; i += 2) if (tv[i + 1] != null) m.put(String.format("act%02d.%s", i / 2 + 1, tv[i]), tv[i + 1]);
        return m;
    }

    /** 提交表单 actions posting each URL in turn with no fields. */
    static Map<String, Object> post(String... urls) {
        Object[] tv = new Object[urls.length * 2];
        for (int i = 0; i < urls.length; i++) {
            tv[2 * i] = "提交表单";
            tv[2 * i + 1] = o("BoxId", "", "URL", urls[i]);
        }
        return acts(tv);
    }

    /** Closes the open menu, then posts the URL. */
    static Map<String, Object> tap(String url) {
        return acts("退出菜单", "", "提交表单", o("BoxId", "", "URL", url));
    }

    static Map<String, Object> open(String url) {
        return acts("打开页面", o("URL", url));
    }

    /** A form (page) from its attributes and rows; rows are keyed r001, r002, ... in order. */
    static Map<String, Object> form(Map<String, Object> attr, Object... rows) {
        Map<String, Object> c = new LinkedHashMap<String, Object>();
        for (Object r : rows) {
            if (r instanceof Collection) {
                for (Object x : (Collection<?>) r) c.put(String.format("r%03d", c.size() + 1), x);
            } else if (r != null) {
                c.put(String.format("r%03d", c.size() + 1), r);
            }
        }
        return o("属性●", attr == null ? o() : attr, "内容", c);
    }

    /** A row from its attributes and type, settings pairs; controls are keyed c01.type, ... */
    static Map<String, Object> row(Map<String, Object> attr, Object... ts) {
        Map<String, Object> c = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < ts.length; i += 2) {
            if (ts[i + 1] != null) c.put(String.format("c%02d.%s", c.size() + 1, ts[i]), ts[i + 1]);
        }
        return o("属性●", attr == null ? o() : attr, "内容", c);
    }

    /** A label (标签) with an ID (may be null), text and more settings. */
    static Map<String, Object> lbl(String id, String text, Object... more) {
        Map<String, Object> m = o(more);
        m.put("值", text);
        if (id != null) m.put("ID▲", id);
        return m;
    }

    /** A one-label row: a menu item or a line of text. */
    static Map<String, Object> line(String id, String text, Map<String, Object> click) {
        return row(o("高度", "36"), "标签", lbl(id, text, "宽度", "300", "字体大小", "15", "点击", click));
    }

    static String str(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object x : (Collection<?>) v) {
                if (!first) sb.append(',');
                first = false;
                write(sb, x);
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            quote(sb, v.toString());
        }
    }

    /** Quotes a string; everything outside printable ASCII is escaped, so replies are plain ASCII. */
    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }

    private static final String S = "\"((?:[^\"\\\\]|\\\\.)*)\"";
    private static final Pattern PAIR = Pattern.compile(S + "\\s*:\\s*" + S);
    private static final Pattern STR = Pattern.compile(S);

    /** Every "key":"value" pair in a text, wherever it sits (the lists' query comes without braces). */
    static Map<String, String> pairs(String s) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s == null) return m;
        Matcher x = PAIR.matcher(s);
        while (x.find()) m.put(unq(x.group(1)), unq(x.group(2)));
        return m;
    }

    /** The strings of a JSON array of strings, e.g. the selected photos. */
    static List<String> strings(String s) {
        List<String> l = new ArrayList<String>();
        if (s == null) return l;
        Matcher x = STR.matcher(s);
        while (x.find()) l.add(unq(x.group(1)));
        return l;
    }

    private static String unq(String s) {
        Matcher m = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            char c = e.length() == 5 ? (char) Integer.parseInt(e.substring(1), 16) : e.charAt(0) == 'n' ? '\n' : e.charAt(0);
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(c)));
        }
        return m.appendTail(sb).toString();
    }

    /** A w x h PNG in one colour (0xRRGGBB). */
    static byte[] png(int w, int h, int rgb) {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, p = 0; y < h; y++) {
            raw[p++] = 0;
            for (int x = 0; x < w; x++) {
                raw[p++] = (byte) (rgb >> 16);
                raw[p++] = (byte) (rgb >> 8);
                raw[p++] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
        chunk(out, "IHDR", new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes();
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int[] v = {data.length, (int) crc.getValue()};
        out.write(new byte[]{(byte) (v[0] >> 24), (byte) (v[0] >> 16), (byte) (v[0] >> 8), (byte) v[0]}, 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        out.write(new byte[]{(byte) (v[1] >> 24), (byte) (v[1] >> 16), (byte) (v[1] >> 8), (byte) v[1]}, 0, 4);
    }

    /** Width x height of a PNG or JPEG, or "?" for anything else. */
    static String dims(byte[] b) {
        if (b.length > 24 && b[0] == (byte) 0x89 && b[1] == 'P') return be(b, 16, 4) + "x" + be(b, 20, 4);
        for (int i = 2; b.length > 3 && (b[0] & 255) == 0xFF && (b[1] & 255) == 0xD8 && i + 9 < b.length; ) {
            int m = b[i + 1] & 255;
            if ((b[i] & 255) != 0xFF) break;
            if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) return be(b, i + 7, 2) + "x" + be(b, i + 5, 2);
            i += 2 + be(b, i + 2, 2);
        }
        return "?";
    }

    private static int be(byte[] b, int at, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) v = v << 8 | (b[at + i] & 255);
        return v;
    }

    static boolean isZip(byte[] b) {
        return b.length > 4 && b[0] == 'P' && b[1] == 'K' && b[2] == 3 && b[3] == 4;
    }

    static byte[] zip(String name, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(out);
        z.putNextEntry(new ZipEntry(name));
        z.write(data);
        z.closeEntry();
        z.close();
        return out.toByteArray();
    }

    /** The files in a zip, in order. */
    static List<byte[]> unzip(byte[] zip) throws IOException {
        List<byte[]> l = new ArrayList<byte[]>();
        ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry e = z.getNextEntry(); e != null; e = z.getNextEntry()) {
            if (!e.isDirectory()) l.add(readAll(z));
        }
        z.close();
        return l;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
