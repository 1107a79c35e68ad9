/*
 * Filesystem helpers: free space from StatFs, the total size and deletion of directory trees, byte
 * counts formatted for display, reading a text file into a string, and streaming an OkHttp
 * ResponseBody to disk. getFolderWeight and deleteFolder walk a tree by calling themselves on each
 * subdirectory. Most failures come back as return values (null, false, -1 or a placeholder string)
 * rather than as exceptions.
 */
package ru.edu.velmetia.mtimobile.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import okhttp3.ResponseBody;

public class FileUtils {
    /**
     * Reports free bytes on primary external storage as available blocks times block size. Each
     * factor is cast to double before multiplying, so the product cannot overflow on the int-based
     * pre-API-18 branch.
     */
    public static double bytesAvailable() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());

        // The long getters exist only from JELLY_BEAN_MR2 (API 18), so older devices use the int
        // variants.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return ((double) stat.getAvailableBlocksLong()) * ((double) stat.getBlockSizeLong());
        } else {
            return ((double) stat.getAvailableBlocks()) * ((double) stat.getBlockSize());
        }
    }

    public static double bytesAvailable(String path) {
        StatFs stat = new StatFs(path);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return ((double) stat.getAvailableBlocksLong()) * ((double) stat.getBlockSizeLong());
        } else {
            return ((double) stat.getAvailableBlocks()) * ((double) stat.getBlockSize());
        }
    }

    public static boolean isFileOrDirectoryExists(Context context, String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Returns the total bytes of all regular files under path, recursing into subdirectories. A
     * null path gives -1 and a path that does not exist gives 0.
     */
    public static long getFolderWeight(String path) {
        if (path == null) {
            return -1;
        }

        long result = 0;

        File dir = new File(path);
        if (dir.exists()) {
            File[] fileList = dir.listFiles();

            // listFiles returns null for a plain file or an unreadable directory, so a file path
            // yields its own length.
            if (fileList == null) return dir.length();

            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    result += getFolderWeight(fileList[i].getAbsolutePath());
                } else {
                    result += fileList[i].length();
                }
            }
        }

        return result;
    }

    /**
     * Above 1048576 bytes the result is megabytes with one decimal, for example 1572864 →
     * round(15.0) = 15 → 1.5 → "1.5 МБ". Otherwise bytes/1024 is integer division, so 1500 becomes
     * "1.0 КБ" and exactly 1048576 becomes "1024.0 КБ". Text that is not a number gives "- КБ".
     */
    public static String convertBytes(String bytes) {
        String result;

        try {
            long bytesLong = Long.parseLong(bytes);
            if (bytesLong > 1048576) {
                float bytesFloat = Math.round(bytesLong * 10 / 1024f / 1024f) / 10f;
                result = bytesFloat+" МБ";
            } else {
                float bytesFloat = Math.round(bytesLong / 1024);
                result = bytesFloat+" КБ";
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            result = "- КБ";
        }


        return result;
    }



    /**
     * Deletes files and, depth-first, subdirectories, then path itself. The result reflects only
     * that last delete, so any child that survives makes it return false, and so does a path that
     * does not exist.
     */
    public static boolean deleteFolder(String path) {
        File dir = new File(path);
        if (dir.exists()) {
            File[] fileList = dir.listFiles();

            // A plain file has no listing, so it is deleted directly.
            if (fileList == null) return dir.delete();

            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    deleteFolder(fileList[i].getAbsolutePath());
                } else {
                    fileList[i].delete();
                }
            }
        }
        return dir.delete();
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.delete();
    }

    /**
     * Joins the file's lines with the line terminators dropped ("a\nb" gives "ab"), decoding with
     * the platform default charset. Any exception, such as a missing file, gives null.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static String getStringFromFile(String path) {
        File file = new File(path);
        String result = null;

        try {
            FileInputStream fin = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            result = sb.toString();
            fin.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Writes the body to path/filename, creating missing folders and overwriting an existing file.
     * It returns true only after every byte is copied and flushed, and false for a null path or an
     * IOException.
     */
    public static boolean writeResponseBodyToDisk(ResponseBody body, String path, String filename) {
        if (path == null) return false;

        try {
            File target_folder = new File(path);
            if(!target_folder.exists()) {
                //noinspection ResultOfMethodCallIgnored
                target_folder.mkdirs();
            }

            File target_file = new File(path + File.separator + filename);

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] fileReader = new byte[4096];

                body.contentLength();

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(target_file, false);

                // Copies in 4096-byte chunks until read reports end of stream with -1.
                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);
                }

                outputStream.flush();

                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
