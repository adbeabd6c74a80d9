/*
 * Extracts every entry of a zip archive into the folder that holds it and returns the absolute
 * paths of the files written. An error is logged and ends extraction early, returning the paths
 * gathered so far.
 */
package it.ies.mdbdroid.api.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import timber.log.Timber;

/**
 * Estrae un archivio zip nella sua cartella
 */
public class unzipper {
    private static final String TAG = "UNZIPPER";

    /**
     * Estrae path+zipname in path e restituisce i percorsi completi dei file estratti
     * (le voci che uscirebbero dalla cartella vengono saltate).
     */
    public static List<String> unpackZip(String path, String zipname) {
        List<String> unpacked = new ArrayList<>();
        // path must end with a separator, because the archive file is found by plain
        // concatenation, as in "maps/" + "a.zip".
        try (InputStream is = new FileInputStream(path + zipname);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is))) {
            File base = new File(path).getCanonicalFile();
            byte[] buffer = new byte[8192];
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                // Canonical paths resolve ".." and links before the containment check below.
                File dest = new File(base, ze.getName()).getCanonicalFile();
                // The added separator stops a sibling folder that shares the prefix from passing,
                // as "/data/maps2/x" against base "/data/maps". An entry that resolves to base
                // itself is also skipped.
                if (!dest.getPath().startsWith(base.getPath() + File.separator)) continue;
                if (ze.isDirectory()) {
                    dest.mkdirs();
                    continue;
                }
                // Parent folders are created because an entry may arrive without its directory
                // entry; an existing file is overwritten.
                dest.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(dest)) {
                    int count;
                    while ((count = zis.read(buffer)) != -1) out.write(buffer, 0, count);
                }
                zis.closeEntry();
                unpacked.add(dest.getAbsolutePath());
            }
        } catch (IOException e) {
            Timber.tag(TAG).e("UNZIP_ERROR %s", e.getMessage());
        }
        return unpacked;
    }
}
