/*
 * Keeps text files under one base directory chosen once at class load and appends each caller's
 * path to it as is, with no separator added. The static initializer sets that base to either the
 * external storage root or a path built from decoded text and the package name from
 * AppOfferManager. writeFile, readFile, fileExists, deleteFile and getFile all resolve names this
 * same way. filesEqual and copyStream work on files and streams the caller supplies and do not use
 * the base directory.
 */
package com.landara.sdk;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public final class FileStorage {
    /**
     * Byte table read by decodeString. The static initializer also passes two of its entries
     * directly as decodeString arguments, so changing any entry changes the decoded directory
     * text.
     */
    private static final byte encodedData[] = {
            76, -79, -82, -15, 60, -16, -6, 44, -12, 10, 
            -28, -59, 44, -12, 10, -28, -59, 46, -6, -6, 
            -16, 5
    };
    /**
     * Prefix concatenated in front of every relative path argument; it is assigned only in the
     * static block.
     */
    private static volatile String baseDir;

    /**
     * Copies fis to fos in 1024-byte chunks until read returns -1. Neither stream is flushed or
     * closed here, so the caller owns both.
     */
    public static void copyStream(FileInputStream fis, FileOutputStream fos)
            throws IOException {
        byte buf[] = new byte[1024];
        do {
            int len = fis.read(buf);
            if (-1 != len)
                fos.write(buf, 0, len);
            else
                return;
        } while (true);
    }

    /**
     * Replaces the file's whole contents, since the FileWriter is opened with append false, and
     * creates missing parent directories and the file first. Errors are printed and swallowed, so
     * the caller gets no signal of failure.
     */
    public static void writeFile(String path, String data) {
        BufferedWriter writer = null;
        FileWriter fw = null;
        try {
            final File file = new File(baseDir + path);
            final File parent = file.getParentFile();
            if (!parent.exists())
                parent.mkdirs();
            if (!file.exists())
                file.createNewFile();
            fw = new FileWriter(file, false);
            writer = new BufferedWriter(fw);
            writer.write(data);
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each close has its own try, so a failure on the writer, or a null writer when setup
            // threw before it was made, still lets the FileWriter be closed.
            try {
                writer.close();
            } catch (Exception e) {
            }
            try {
                fw.close();
            } catch (Exception e) {
            }
        }
    }

    public static File getFile(String fileName) {
        return new File(baseDir + fileName);
    }

    /**
     * Checks whether two existing files hold the same bytes, running cheap checks first. Null or
     * missing files give false, and the same object or the same absolute path gives true.
     * Different lengths give false before any data is read, so files of 10 and 12 bytes return
     * false without either being opened.
     */
    public static boolean filesEqual(File one, File two) {
        if (one == null || two == null || !one.exists() || !two.exists())
            return false;
        if (one == two)
            return true;
        // Absolute paths are compared with case, as the file system may tell case apart.
        final String p1 = one.getAbsolutePath();
        final String p2 = two.getAbsolutePath();
        // The same path is treated as the same file.
        if (p1 != null ? p1.equals(p2) : p2 == null)
            return true;
        final long l1 = one.length();
        final long l2 = two.length();
        if (l1 != l2)
            return false;
        FileInputStream is1 = null;
        FileInputStream is2 = null;
        try {
            is1 = new FileInputStream(one);
            is2 = new FileInputStream(two);
            byte buf1[] = new byte[1024];
            byte buf2[] = new byte[1024];
            do {
                int len1;
                int len2;
                // Each step reads both files once and compares the counts. A shared count of -1
                // means both ended together, so the contents matched.
                if ((len1 = is1.read(buf1)) == (len2 = is2.read(buf2))) {
                    if (len1 == -1 && len2 == -1)
                        return true;
                    if (buf1.length == buf2.length) {
                        int i = 0;
                        // Only the first len1 bytes of each buffer hold fresh data, so bytes left
                        // over from an earlier, longer read are not compared.
                        for (; i < buf1.length && i < len1; i++) {
                            if (buf1[i] != buf2[i])
                                return false;
                        }

                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } while (true);
        } catch (Exception e) {
            // Any I/O error counts as not equal.
            return false;
        } finally {
            if (is1 != null) {
                try {
                    is1.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (is2 != null) {
                try {
                    is2.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletion is only attempted when the file exists. The boolean from delete is ignored, so a
     * failed delete is silent.
     */
    public static void deleteFile(String path) {
        final File file = new File(baseDir + path);
        if (file.exists())
            try {
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public static boolean fileExists(String path) {
        final File file = new File(baseDir + path);
        return file.exists();
    }

    /**
     * Returns null when the file is missing. Otherwise it returns the text, read with the platform
     * default charset, with line breaks removed, because readLine strips terminators and lines are
     * joined with nothing between them: "a\nb\n" comes back as "ab". A read error after opening
     * returns whatever was read so far.
     */
    public static String readFile(String path) {
        if (!fileExists(path))
            return null;
        StringBuilder sb = new StringBuilder();
        FileReader fr = null;
        BufferedReader br = null;
        try {
            File file = new File(baseDir + path);
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            String line;
            while ((line = br.readLine()) != null)
                sb.append(line);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                br.close();
            } catch (Exception e) {
            }
            try {
                fr.close();
            } catch (Exception e) {
            }
        }
        return sb.toString();
    }

    static {
        // mkdirs returns false both on failure and when the directory already exists. The canWrite
        // check therefore keeps the external root for an existing writable directory, and only a
        // directory that is both not created and not writable switches baseDir to the alternative
        // path.
        String externalDir = Environment.getExternalStorageDirectory().toString();
        // Falls back to another directory when the external one cannot be created or written.
        baseDir = !new File(externalDir + decodeString(0, 13, 7)).mkdirs()
                && !new File(externalDir + decodeString(0, 13, 7)).canWrite()
                ? (new StringBuilder(decodeString(0, encodedData[9], 0)))
                        .append(AppOfferManager.getPackageName())
                        .append(decodeString(0, 0, encodedData[21])).toString()
                : externalDir;
    }

    // Decodes an obfuscated string from encodedData.
    private static String decodeString(int seed, int offset, int shorten) {
        // Builds 11 - shorten bytes. The first byte is the fixed value 47, and each later byte
        // adds data[index] + 9 to the previous value. Reading starts at index 17 - offset, because
        // index is incremented before use, so offset 13 reads from encodedData[4] onward and
        // shorten 7 gives four characters. The seed argument is not read.
        int length = 11 - shorten;
        byte data[] = encodedData;
        int index = 16 - offset;
        byte out[] = new byte[length];
        int pos;
        int value;
        if (data == null) {
            pos = 0;
            value = 47 + length + 9;
        } else {
            value = 47;
            pos = 0;
        }
        while (true) {
            index++;
            out[pos] = (byte) value;
            if (++pos == length) {
                return new String(out, 0);
            }
            value = data[index] + value + 9;
        }
    }

}
