/*
 * Lists a directory by modification time, creates and deletes files and directories, writes bytes
 * or a JPEG bitmap to a file, and reads a file back as bytes, as a bitmap, or as asset text. The
 * methods share no state and can be called in any order. Failures are mostly printed and turned
 * into null, false or partial results, so callers check return values rather than catch
 * exceptions.
 */
package com.dravaren.basesdk.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Static helpers for files and bitmaps. Most methods log I/O failures instead of throwing them;
 * the save methods then return null.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";
    /**
     * True only for the mounted, writable state; a read-only mount reports a different state
     * string and gives false.
     */
    public static boolean isSDCardAvailable() {
        String state = Environment.getExternalStorageState();
        return android.os.Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Newest first. A missing folder or a plain file gives an empty list, but a directory that
     * cannot be listed gives null, unlike sortByTimeAscend, which returns an empty list there.
     */
    @Nullable
    public static List<File> sortByTimeDescend(String folder) {
        List<File> fileList = new LinkedList<File>();
        File file = new File(folder);
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) {
                return null;
            }
            Collections.addAll(fileList, files);
            // The long difference is mapped to its sign instead of cast to int, so wide gaps
            // cannot flip the order; times 100, 300, 200 sort to 300, 200, 100.
            Collections.sort(fileList, (o1, o2)-> {
                long delta = o1.lastModified() - o2.lastModified();
                if (delta > 0L) {
                    return -1;
                } else {
                    return delta == 0L ? 0 : 1;
                }
            });
        }
        return fileList;
    }

    /**
     * Oldest first. Returns an empty list when the folder is missing, is not a directory or cannot
     * be listed.
     */
    public static List<File> sortByTimeAscend(String folder) {
        List<File> fileList = new LinkedList();
        File file = new File(folder);
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) {
                return fileList;
            }
            Collections.addAll(fileList, files);
            Collections.sort(fileList, (o1, o2) -> {
                long delta = o1.lastModified() - o2.lastModified();
                // Same sign mapping as the descending sort with the results swapped, so 300, 100,
                // 200 becomes 100, 200, 300.
                if (delta > 0L) {
                    return 1;
                } else {
                    return delta == 0L ? 0 : -1;
                }
            });
        }
        return fileList;
    }

    /**
     * Creates missing parent directories and an empty file, and returns an existing file
     * untouched. A failed creation is only printed, so callers should check that the returned File
     * exists.
     */
    public static File createFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Deletes depth first, because File.delete removes only empty directories. It stops at the
     * first child that cannot be deleted, leaving the remaining entries in place. A missing path
     * counts as deleted, and a plain file is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        try {
            if (!dir.exists()) {
                return true;
            }
            if (dir.isDirectory()) {
                String[] children = dir.list();
                // A directory that cannot be listed cannot be emptied, so it is not deleted.
                if (children == null) {
                    return false;
                }
                for (int i = 0; i < children.length; i++) {
                    boolean deleted = FileUtils.deleteDir(new File(dir, children[i]));
                    if (!deleted) {
                        return false;
                    }
                }
            }
            return dir.delete();
        } catch (Exception e) {
            return true;
        }
    }

    public static boolean createDir(String path) {
        File folder = new File(path);
        if (!folder.exists()) {
            return folder.mkdirs();
        }
        return true;
    }

    /**
     * Overwrites any existing file. Returns null for null bytes or when the write fails.
     */
    @Nullable
    public static String saveFile(byte[] bytes, String dir, String filename) {
        if (bytes == null) {
            return null;
        }
        File file = new File(dir, filename);
        FileOutputStream fos = null;
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // Opening without append truncates an existing file, so the new bytes replace its
            // contents instead of being added.
            fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file.getPath();
    }

    /**
     * Writes the bitmap as JPEG at the top quality of the 0 to 100 range, over any existing file,
     * and returns its absolute path. JPEG has no alpha channel, so transparent pixels are not
     * kept.
     */
    @Nullable
    public static String saveFile(Bitmap bitmap, String folderpath, String filename) {
        if (bitmap == null) {
            return null;
        }
        File file = null;
        try {
            file = new File(folderpath, filename);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            try (FileOutputStream fOut = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Reads the whole file into one array sized from the channel's length. It returns null when
     * the file is missing or a read fails, and an empty array for an empty file.
     */
    @Nullable
    public static byte[] readFile(File file) {
        if (!file.exists()) {
            return null;
        }
        byte[] result = null;
        FileInputStream fis = null;
        FileChannel channel = null;
        try {
            fis = new FileInputStream(file);
            channel = fis.getChannel();
            ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());
            // read returns 0 once the buffer is full and -1 at end of file, so the loop keeps
            // reading until one of these.
            while (channel.read(buffer) > 0) {
                // nothing to do;
            }
            result = buffer.array();
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        } finally {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Null when the file cannot be opened or BitmapFactory cannot decode its contents.
     */
    public static Bitmap readFile2Bitmap(String filename) {
        Bitmap bitmap = null;
        try (FileInputStream in = new FileInputStream(filename)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Lines are joined with no separator, so a resource holding a, newline, b comes back as ab. On
     * a missing resource or read error it returns what was read so far, an empty string when
     * nothing was.
     */
    public String getAssetsDataWithFilepath(String filepath) {
        StringBuilder readSb = new StringBuilder();
        try {
            ClassLoader classLoader = this.getClass().getClassLoader();
            InputStream in = classLoader.getResourceAsStream("assets/" + filepath);
            InputStreamReader isr = new InputStreamReader(in, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                readSb.append(line);
            }
            br.close();
            isr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return readSb.toString();
    }

    /**
     * Copies a raw resource into the app-private models directory in 4096-byte chunks and returns
     * the copy's absolute path. An existing file of that name is reused without comparing
     * contents, so each name is copied only once.
     */
    private static String getPath(Context context, int id, String file) throws IOException {
        InputStream is = context.getResources().openRawResource(id);
        File modelsDir = context.getDir("models", Context.MODE_PRIVATE);
        File modelFile = new File(modelsDir, file);
        if (modelFile.exists()) {
            is.close();
            return modelFile.getAbsolutePath();
        }
        FileOutputStream fos = new FileOutputStream(modelFile);
        byte[] buffer = new byte[4096];
        int c;
        while ((c = is.read(buffer)) != -1) {
            fos.write(buffer, 0, c);
        }
        is.close();
        fos.close();
        return modelFile.getAbsolutePath();
    }

}
