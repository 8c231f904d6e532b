/*
 * Runs on the caller's thread and ends with onSuccess after the last entry, or with onError at the
 * first IOException, after which no further entries are written. onProgress fires once per entry,
 * directory entries included.
 */
package zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Writes every entry of a zip archive, folders included, under a target folder.
 */
public class ZipDecompressor {

    public void decompress(String zipPath, String targetPath, DecompressListener listener) {
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            // size() counts folder entries too, so the test archive with assets/, assets/a.txt and
            // empty/ reports 1/3, 2/3, 3/3.
            int total = zipFile.size();
            int current = 0;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(targetPath, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parent folders are made here as well, since an archive need not list a
                    // folder entry before its files.
                    out.getParentFile().mkdirs();
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        // Overwrites files left by an earlier run into the same target.
                        Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                listener.onProgress(++current, total);
            }
        } catch (IOException e) {
            listener.onError(e.toString());
            return;
        }
        listener.onSuccess();
    }

    public interface DecompressListener {
        void onProgress(long current, long total);

        void onSuccess();

        void onError(String error);
    }
}
