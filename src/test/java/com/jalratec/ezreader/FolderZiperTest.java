/*
 * Plain JUnit tests of FolderZiper in a temporary folder. zipFolder must store every file below a
 * folder under a name that starts with the folder's own name, keeping each file's size, and must
 * throw when the output folder does not exist. unzip must rebuild folders and files under the
 * target with or without a trailing slash, and must refuse an entry that climbs out of it.
 */
package com.jalratec.ezreader;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FolderZiperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A zip whose entries hold their own names; names ending in "/" are folders. */
    private File zip(String name, String... entries) throws IOException {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (String e : entries) {
                z.putNextEntry(new ZipEntry(e));
                // Folder entries get no data; each file entry holds its own name, so an extracted
                // file can be checked against its path.
                z.write(e.endsWith("/") ? new byte[0] : e.getBytes());
            }
        }
        return f;
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()));
    }

    @Test
    public void zipFolderWritesEveryFileUnderIt() throws Exception {
        // zip() serves only to make files with content here: top/a.txt and top/sub/b.txt are small
        // zips, and their lengths are what the entries must record.
        File src = zip("top/a.txt", "/top/a.txt").getParentFile();
        zip("top/sub/b.txt", "/top/sub/b.txt");
        File out = new File(tmp.getRoot(), "out.zip");
        FolderZiper.zipFolder(src.getPath(), out.getPath());
        Map<String, Long> got = new TreeMap<>();
        try (ZipFile z = new ZipFile(out)) {
            for (ZipEntry e : Collections.list(z.entries())) {
                got.put(e.getName(), e.getSize());
            }
        }
        // The TreeMap sorts the names so the string is fixed. The names start with /top, the
        // source folder's name, followed by the path below it.
        assertEquals("{/top/a.txt=" + new File(src, "a.txt").length() + ", /top/sub/b.txt="
                + new File(src, "sub/b.txt").length() + "}", got.toString());
        try {
            // The folder no/ does not exist, so the output file cannot be created.
            FolderZiper.zipFolder(src.getPath(), new File(tmp.getRoot(), "no/out.zip").getPath());
            fail();
        } catch (IOException reported) {
        }
    }

    @Test
    public void unzipWritesUnderTargetAndRefusesEntriesOutside() throws Exception {
        String target = tmp.newFolder("t").getPath() + "/";
        // There is no f/ entry, so unzip has to create y.txt's parent folder itself.
        FolderZiper.unzip(target, zip("in.zip", "d/", "d/e/", "d/x.txt", "f/y.txt").getPath());
        assertTrue(new File(target, "d/e").isDirectory());
        assertEquals("d/x.txt", read("t/d/x.txt"));
        assertEquals("f/y.txt", read("t/f/y.txt"));
        // This target has no trailing slash, and the file must still land inside u.
        FolderZiper.unzip(tmp.newFolder("u").getPath(), zip("u.zip", "z.txt").getPath());
        assertEquals("z.txt", read("u/z.txt"));
        try {
            // ../evil.txt would resolve to the temporary root, one level above t.
            FolderZiper.unzip(target, zip("evil.zip", "../evil.txt").getPath());
            fail();
        } catch (IOException refused) {
            assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        }
    }
}
