/*
 * Extracts zip archives into a destination folder and packs a folder tree into a zip. unzip first
 * checks that the target exists and can add a subfolder named after the archive. It then walks the
 * entries twice, creating directory entries first and writing file entries second. Every entry
 * path goes through entryFile, which rejects names that resolve outside the target. zip and its
 * recursive helper write entries named relative to the source folder. main reads
 * archive=destination lines from zipnames.txt and unzips each one into its own subfolder.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class UnZipLayouts {
    
    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The prefix ends with a separator so that a sibling such as /out2 does not pass as being
     * inside /out. Example: with outDir /out, the name "../x" resolves to /x, which neither equals
     * /out nor starts with /out/, so an IOException is thrown.
     */
    private static File entryFile(File outDir, String name) throws IOException
    {
        String basePath = outDir.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        File newFile = new File(outDir.getAbsolutePath() + File.separator + name);
        String path = newFile.getCanonicalPath();
        // A name resolving to the target itself, such as ".", is accepted.
        if (!path.equals(basePath) && !path.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + name);
        }
        return newFile;
    }
    
    /**
     * Returns the number of entries handled: every entry is counted once in the first pass and
     * each file again in the second, so one folder and two files give 5. It returns 0 when destDir
     * is not an existing directory or any step throws. destDir is changed in place when
     * createSubdir is true.
     */
    public static int unzip(StringBuffer destDir, String zipFile,boolean createSubdir)
    {
        System.out.println("Unzip operation");
        File dir = new File(destDir.toString());
        // This is checked before the subfolder is appended, so only the parent must already exist.
        if (!dir.isDirectory()) {
            return 0;
        }
        int fItems=0;
        ZipFile zf = null;
        try {
            File zip = new File(zipFile);
            
            if (createSubdir) {
                String newDir = zip.getName();
                // The name is cut at the first dot, so "a.b.zip" becomes the subfolder "a".
                int i=newDir.indexOf('.');
                if (i!=-1) {
                    newDir = newDir.substring(0,i);
                }
                destDir.append(File.separator).append(newDir );
                System.out.println("New dest dir = "+destDir);
            }
            File outDir = new File(destDir.toString());
            outDir.mkdirs();
            
            zf = new ZipFile(zip);
            
            // make all directories
            
            ZipEntry ze;
            
            // Because this pass runs entryFile on every entry, an escaping name aborts the unzip
            // before any file is written.
            for (Enumeration en = zf.entries(); en.hasMoreElements();) {
                ze = (ZipEntry)en.nextElement();
                String name = ze.getName();
                
                // now expand the absolute name of the file
                File newFile = entryFile(outDir, name);
                if (ze.isDirectory()) {
                    newFile.mkdirs();
                    System.out.println("Making dir :"+newFile.getAbsolutePath());
                }
                fItems++;
            }
            
            // now do the files.
            
            for (Enumeration en = zf.entries(); en.hasMoreElements();) {
                ze = (ZipEntry)en.nextElement();
                String name = ze.getName();
                
                // now expand the absolute name of the file
                File newFile = entryFile(outDir, name);
                if (!ze.isDirectory()) {
                    byte[] buf = new byte[1024];
                    int len;
                    InputStream in = zf.getInputStream(ze);
                    try {
                        // a zip may list no folder entries: the file's folder is made here
                        newFile.getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream(newFile);
                        try {
                            while (true) {
                                len = in.read(buf);
                                if (len == -1) {
                                    break;
                                } else {
                                    fos.write(buf,0,len);
                                }
                            }
                        } finally {
                            fos.close();
                        }
                    } finally {
                        in.close();
                    }
                    System.out.println("Finishing file:" + newFile.getAbsolutePath());
                    fItems++;
                }
            }
            
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        finally {
            // zf is still null if the failure happened before the archive was opened.
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        System.out.println("Dest dir = "+destDir);
        return fItems;
    }
    
    /**
     * Writes every file and folder under sourceDir into zipDir/&lt;name of sourceDir&gt;.zip, with
     * names relative to sourceDir, so that unzip(zipDir, thatZip, true) gives the same tree back.
     */
    public static void zip(String sourceDir, String zipDir) throws IOException
    {
        File src = new File(sourceDir);
        File zip = new File(zipDir, src.getName() + ".zip");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        try {
            zipEntries(zos, src, "");
        } finally {
            zos.close();
        }
    }
    
    /**
     * Walks the tree depth first, building names with "/" as the separator on every platform, in
     * the order listFiles returns.
     */
    private static void zipEntries(ZipOutputStream zos, File dir, String prefix) throws IOException
    {
        File[] files = dir.listFiles();
        for (int i=0;i<files.length;i++) {
            String name = prefix + files[i].getName();
            if (files[i].isDirectory()) {
                // Directories get their own entry, so empty folders also survive a round trip.
                zos.putNextEntry(new ZipEntry(name + "/"));
                zos.closeEntry();
                zipEntries(zos, files[i], name + "/");
            } else {
                zos.putNextEntry(new ZipEntry(name));
                FileInputStream in = new FileInputStream(files[i]);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        zos.write(buf,0,len);
                    }
                } finally {
                    in.close();
                }
                zos.closeEntry();
            }
        }
    }
    
    public static void main(String [] args) throws Exception
    {
        // read each line of file
        BufferedReader br = new BufferedReader(new FileReader("zipnames.txt"));
        String line = br.readLine();
        while (line!=null) {
            // The line is split at the first "=", so "a=b=c" gives archive "a" and destination
            // "b=c".
            String fileName = line.substring(0,line.indexOf("="));
            String destDir = line.substring(line.indexOf("=")+1,line.length());
            unzip(new StringBuffer(destDir),fileName,true);
            line = br.readLine();
        }
    }
}
