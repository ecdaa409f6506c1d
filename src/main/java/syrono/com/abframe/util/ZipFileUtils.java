/*
 * Builds and unpacks zip archives with java.util.zip. The array form of zipFiles streams each file
 * into its own entry, the single-file form joins dir and name and passes them to it, and
 * unZipFiles writes each entry under dir in stream order. All of them move bytes through copy in 8
 * KB blocks.
 */
package syrono.com.abframe.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips files flat (each entry named by its file name) and unpacks zips into a folder. Errors are
 * printed, not thrown.
 */
public class ZipFileUtils {

    public static void zipFiles(String[] files, String zip) {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String f : files) {
                // Only the base name is kept. Two inputs with the same name in different folders
                // give equal entry names, which ZipOutputStream rejects with an IOException that
                // ends the loop.
                out.putNextEntry(new ZipEntry(new File(f).getName()));
                try (InputStream in = new FileInputStream(f)) {
                    copy(in, out);
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Zips the one file name found in dir, e.g. ("/x/r_records/", "a.m4a", "/x/a.zip").
     */
    public static void zipFiles(String dir, String name, String zip) {
        zipFiles(new String[]{new File(dir, name).getPath()}, zip);
    }

    /**
     * Entries that would land outside dir are skipped.
     */
    public static void unZipFiles(String zip, String dir) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // The trailing separator stops a sibling folder from passing the prefix test, so
            // /x/data2 fails it for dir /x/data.
            String root = new File(dir).getCanonicalPath() + File.separator;
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                File f = new File(dir, e.getName());
                // getCanonicalPath resolves .. segments, so an entry named ../a.txt resolves above
                // root and is skipped.
                if (!f.getCanonicalPath().startsWith(root)) continue;
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                // A file entry can come without an entry for its folder, so the parent folders are
                // created for each file.
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    // ZipInputStream reads as ended at the end of the current entry, so copy
                    // writes just that entry's bytes.
                    copy(in, out);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }
}
