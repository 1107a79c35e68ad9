/*
 * Extracts every entry of a zip file under a destination directory, which the constructor creates
 * if it is missing. Entry names are appended directly to the destination string, so the
 * destination is expected to end with a separator. unzip returns false if any exception stops it,
 * and files already written stay in place.
 */
package ru.edu.velmetia.mtimobile.other;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzipper {
    private String zipFile;
    private String destination;

    public Unzipper(String zipFile, String destination) {
        this.zipFile = zipFile;
        this.destination = destination;
        dirChecker("");
    }

    public boolean unzip() {
        try {
            FileInputStream fin = new FileInputStream(zipFile);
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin));
            // Canonical form plus a trailing separator, so a sibling directory whose name merely
            // starts with the destination's name does not pass the prefix test.
            String destinationRoot = new File(destination).getCanonicalPath() + File.separator;
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                String path = destination + ze.getName();

                // Skip entries that would be written outside the destination
                if (!new File(path).getCanonicalPath().startsWith(destinationRoot)) {
                    continue;
                }

                // Directory entries are created with mkdirs. A file entry needs its parent folder
                // to exist already, since FileOutputStream does not create folders; if it throws,
                // unzip returns false.
                if (ze.isDirectory()) {
                    File unzipFile = new File(path);
                    unzipFile.mkdirs();
                } else {
                    FileOutputStream fout = new FileOutputStream(path);
                    byte[] buffer = new byte[1024];
                    int read;
                    // Copies in 1 KB chunks. read returns -1 at the end of the current entry, not
                    // at the end of the archive.
                    while ((read = zin.read(buffer)) != -1)
                        fout.write(buffer, 0, read);

                    fout.close();
                    zin.closeEntry();
                }
            }
            zin.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public String getZipDestination() {
        return zipFile;
    }

    public String getUnzipDestination() {
        return destination;
    }

    /**
     * Creates destination + dir when that path is not already a directory. The constructor passes
     * an empty suffix to create the destination itself.
     */
    private void dirChecker(String dir) {
        File f = new File(destination + dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
