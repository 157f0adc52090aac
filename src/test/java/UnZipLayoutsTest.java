/*
 * Tests UnZipLayouts in four ways. The first test runs its main in a child JVM that reads
 * zipnames.txt from its working folder and unpacks each named zip into a folder named after the
 * zip. The second checks that zip and unzip give back the same files and that unzip extends the
 * destination path it is given. The last two check that an entry climbing above the target and a
 * destination that is not a folder both unpack nothing.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnZipLayoutsTest {
    /**
     * Each test gets fresh folders, which JUnit deletes afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(File f, String text) throws Exception {
        // Parent folders are made first, so nested paths such as deep/two.txt can be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void mainUnpacksEachZipNamedInZipnamesTxt() throws Exception {
        File work = tmp.newFolder("work");
        File zip = new File(work, "layouts.zip");
        byte[] bytes = new byte[5000];
        // A fixed seed gives the same 5000 bytes on each run, and the byte-exact comparison below
        // checks binary content.
        new java.util.Random(1).nextBytes(bytes);
        // no folder entries, as "zip -D" and many tools write them
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            // Nested entries with no folder entries, so the unpacker must create sub and
            // sub/deeper itself.
            zos.putNextEntry(new ZipEntry("sub/a.txt"));
            zos.write("alpha".getBytes("UTF-8"));
            zos.putNextEntry(new ZipEntry("sub/deeper/c.bin"));
            zos.write(bytes);
            zos.putNextEntry(new ZipEntry("b.txt"));
            zos.write("beta".getBytes("UTF-8"));
        }
        File dest = tmp.newFolder("dest");
        // One line in the form zip=destination, given as absolute paths so the child's working
        // folder does not change their meaning.
        write(new File(work, "zipnames.txt"), zip.getAbsolutePath() + "=" + dest.getAbsolutePath() + "\n");

        // The child JVM uses the test's own classpath and runs in the work folder, which is where
        // it looks for zipnames.txt.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "UnZipLayouts")
                .directory(work).redirectErrorStream(true).start();
        // The output is read before waitFor and serves as the failure message when the exit code
        // is not 0.
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(out, 0, p.waitFor());

        // Files land under dest/layouts, the zip's name without .zip.
        assertEquals("alpha", read(new File(dest, "layouts/sub/a.txt")));
        assertArrayEquals(bytes, Files.readAllBytes(new File(dest, "layouts/sub/deeper/c.bin").toPath()));
        assertEquals("beta", read(new File(dest, "layouts/b.txt")));
    }

    @Test
    public void zipThenUnzipGivesTheSameFilesBack() throws Exception {
        File src = tmp.newFolder("report");
        write(new File(src, "one.txt"), "first");
        write(new File(src, "deep/two.txt"), "second");
        File zips = tmp.newFolder("zips");
        // The zip is named after the source folder, so report becomes report.zip.
        UnZipLayouts.zip(src.getPath(), zips.getPath());

        File out = tmp.newFolder("out");
        StringBuffer dest = new StringBuffer(out.getPath());
        // 1 directory entry + 2 file entries, each file counted once more
        assertEquals(5, UnZipLayouts.unzip(dest, new File(zips, "report.zip").getPath(), true));
        assertEquals(new File(out, "report").getPath(), dest.toString());
        assertEquals("first", read(new File(out, "report/one.txt")));
        assertEquals("second", read(new File(out, "report/deep/two.txt")));
    }

    @Test
    public void entryClimbingOutOfTheTargetIsRefused() throws Exception {
        File zip = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            zos.putNextEntry(new ZipEntry("../escaped.txt"));
            zos.write("x".getBytes("UTF-8"));
        }
        File out = tmp.newFolder("target");
        // A count of 0 means nothing was written, and the file must not appear one level above the
        // target.
        assertEquals(0, UnZipLayouts.unzip(new StringBuffer(out.getPath()), zip.getPath(), false));
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }

    @Test
    public void destinationThatIsNoFolderUnpacksNothing() throws Exception {
        // A destination that does not exist gives 0, even with a zip path that does not exist
        // either.
        assertEquals(0, UnZipLayouts.unzip(new StringBuffer(new File(tmp.getRoot(), "missing").getPath()), "any.zip", false));
    }
}
