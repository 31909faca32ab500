/*
 * Packs a file or directory tree into a zip archive and unpacks zip streams into a directory, and
 * also checks or measures archives stored as files or raw resources. zip walks the tree
 * recursively through zipEntry, which streams each file into one shared ZipOutputStream. unzip
 * reads entries one at a time and hands each file entry to unzipEntry while the ZipInputStream is
 * positioned on it. Streams are released through the closeStream overloads, which log and swallow
 * close failures so cleanup does not replace an exception already in flight.
 */
package calsator.client.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipUtils {
    private static final Logger mLog = LoggerFactory.getLogger(ZipUtils.class);

    /**
     * Deflater level passed to setLevel; valid levels run from 0, which only stores, to 9, which
     * gives the smallest output.
     */
    private static final int COMPRESSION_LEVEL = 8;

    /**
     * Writes sourcePath, which may be one file or a directory tree, into the archive at output.
     * Entry names are file paths with the sourcePath prefix removed, so with sourcePath
     * "/data/www" the file "/data/www/js/a.js" becomes the entry "/js/a.js". A single file is
     * stored under its own name.
     */
    public static void zip(String sourcePath, String output) throws Exception {
        if (TextUtils.isEmpty(sourcePath) || TextUtils.isEmpty(output)) {
            mLog.error("ERROR: sourcePath or output == null");
            throw new Exception("sourcePath or output == null");
        }

        File sourceFile = new File(sourcePath);
        // A path that is neither a regular file nor a directory, such as one that does not exist,
        // is rejected before any output file is created.
        if (!sourceFile.isFile() && !sourceFile.isDirectory()) {
            throw new Exception("Exception");
        }

        // The extension is case-sensitive and taken from the last dot anywhere in the path:
        // "out.zip" passes, "out.ZIP" and "out" fail, and "/v1.0/out" yields "0/out" and fails.
        String fileExtension = ZipUtils.fileExtension(output);
        if (fileExtension == null) {
            throw new Exception("ERROR: file extension == null");
        } else if (!fileExtension.equals("zip")){
            throw new Exception("ERROR: Exception");
        }

        ZipOutputStream zos = null;
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;

        try {
            // Opening the FileOutputStream creates or truncates the file, so an existing archive
            // at this path is replaced.
            fos = new FileOutputStream(output);
            bos = new BufferedOutputStream(fos);
            zos = new ZipOutputStream(bos);
            zos.setLevel(COMPRESSION_LEVEL);

            ZipUtils.zipEntry(sourceFile, sourcePath, zos);
            // finish writes the remaining entry data and the central directory while exceptions
            // can still reach the caller, before the quiet closes below.
            zos.finish();
        } finally {
            // Closing the ZipOutputStream also closes the buffered and file streams it wraps, so
            // the two later calls act on streams that are already closed.
            ZipUtils.closeStream(zos);
            ZipUtils.closeStream(bos);
            ZipUtils.closeStream(fos);
        }
    }

    /**
     * Returns the text after the last dot, an empty string when the path ends in a dot, and null
     * when there is no dot at all.
     */
    private static String fileExtension(String path) {
        int index = path.lastIndexOf('.');
        if (index == -1) {
            return null;
        } else if (index == path.length() - 1) {
            return "";
        } else {
            return path.substring(index + 1, path.length());
        }
    }

    /**
     * Directories contribute only the files beneath them, so an empty directory produces no entry
     * in the archive.
     */
    private static void zipEntry(File entry, String sourcePath, ZipOutputStream os) throws Exception {
        if (entry.isDirectory()) {
            // Any directory named ".metadata", in any letter case and at any depth including the
            // root, is skipped together with its whole subtree.
            if (entry.getName().equalsIgnoreCase(".metadata")){
                return;
            }
            for (File file : entry.listFiles()) {
                ZipUtils.zipEntry(file, sourcePath, os);
            }
        } else {
            BufferedInputStream is = null;
            try {
                String entryPath = entry.getPath();
                // For a single-file source the path is no longer than sourcePath, so the entry
                // falls back to the bare file name; for example, "/data/a.txt" becomes "a.txt".
                String name = entryPath.length() > sourcePath.length() ? entryPath.substring(sourcePath.length(), entryPath.length()) : entry.getName();
                is = new BufferedInputStream(new FileInputStream(entry));

                ZipEntry zipEntry = new ZipEntry(name);
                // The entry carries the file's last-modified time rather than the time of zipping.
                zipEntry.setTime(entry.lastModified());
                os.putNextEntry(zipEntry);

                byte[] data = new byte[8192];
                int len;
                while ((len = is.read(data, 0, data.length)) != -1){
                    os.write(data, 0, len);
                }
                // closeEntry ends this file's data so that the next putNextEntry starts a fresh
                // entry.
                os.closeEntry();
            } finally {
                ZipUtils.closeStream(is);
            }
        }
    }

    /**
     * Extracts every entry under output, lower-casing names first when lower is set, and closes
     * the caller's stream on return. Because the method is static synchronized, only one
     * extraction runs at a time. Any failure, including an entry that would land outside output,
     * is logged and rethrown as a ZipException with no message, and files already written stay in
     * place.
     */
    public synchronized static void unzip(InputStream targetStream, File output, boolean lower) throws Exception {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(targetStream);

            ZipEntry ze;
            String fileName;
            while ((ze = zis.getNextEntry()) != null){
                fileName = ze.getName();
                if (lower) {
                    // Lower-casing happens before the containment check, so the check tests the
                    // name that is actually written.
                    fileName = fileName.toLowerCase();
                }
                File file = new File(output, fileName);
                // reject entries that would be written outside the output directory
                String outputPath = output.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                if (!filePath.equals(outputPath) && !filePath.startsWith(outputPath + File.separator)) {
                    throw new ZipException();
                }
                if (ze.isDirectory()) {
                    // mkdir creates only the last level; deeper parents come from mkdirs when a
                    // file beneath them is extracted.
                    new File(file.getAbsolutePath()).mkdir();
                } else {
                    // An archive may list a file without its directory entries, so parents are
                    // created for each file. An existing file at the target is overwritten.
                    new File(file.getParent()).mkdirs();
                    ZipUtils.unzipEntry(zis, file);
                }
            }
        } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
            throw new ZipException();
        } finally {
            ZipUtils.closeStream(zis);
            ZipUtils.closeStream(targetStream);
        }
    }

    /**
     * The FileInputStream opened here is closed by the stream overload in its finally block.
     */
    public static void unzip(File targetFile, File output, boolean lower) throws Exception {
        ZipUtils.unzip(new FileInputStream(targetFile), output, lower);
    }

    /**
     * ZipInputStream.read returns -1 at the end of the current entry, not of the archive, so the
     * loop copies exactly one entry's bytes.
     */
    private static File unzipEntry(ZipInputStream zis, File output) throws Exception {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(output);

            byte[] data = new byte[8192];
            int len;
            while ((len = zis.read(data)) != -1) {
                os.write(data, 0, len);
            }

            return output;
        } finally {
            ZipUtils.closeStream(os);
        }
    }

    /**
     *
     * @param context Context
     * @param resourceName String
     * @return boolean
     */
    @SuppressWarnings("unused")
    public static boolean isAvailableFromRaw(Context context, String resourceName) {
        // getIdentifier returns 0 when this package has no raw resource with that name.
        int rawid = context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());
        if (rawid == 0) {
            mLog.error("ERROR: rawid == " + rawid);
            return false;
        } else {
            InputStream targetStream = context.getResources().openRawResource(rawid);
            boolean available = ZipUtils.isAvailable(targetStream);
            ZipUtils.closeStream(targetStream);

            return available;
        }
    }

    /**
     *
     * @param path String
     * @return boolean
     */
    public static boolean isAvailable(String path) {
        // Any failure to open the file, such as a missing path, yields false.
        FileInputStream targetStream = null;
        try {
            targetStream = new FileInputStream(path);
            return ZipUtils.isAvailable(targetStream);
        } catch (Exception e) {
            return false;
        } finally {
            ZipUtils.closeStream(targetStream);
        }
    }

    /**
     * Returns false only when wrapping the stream in a ZipInputStream throws, and true otherwise.
     * Both the wrapper and the given stream are closed in either case.
     */
    private static boolean isAvailable(InputStream targetStream) {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(targetStream);

        } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
            return false;
        } finally {
            ZipUtils.closeStream(zis);
            ZipUtils.closeStream(targetStream);
        }
        return true;
    }

    /**
     * get zipfile size from raw directory<br>
     * 리소스 디렉토리에 있는 zip 파일의 사이즈를 가져오는 메소드
     * @param context Context
     * @param resourceName String ( e.g "abc.zip"으로 넘어올경우 동일하게 "abc")
     * @return long or 0 if zip file is null
     */
    @SuppressWarnings("unused")
    public static long getFileSizeFromRaw(Context context, String resourceName) {
        int rawid = context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());
        if (rawid == 0) {
            mLog.error("ERROR: rawid == " + rawid);
            return 0;
        } else {
            ZipInputStream zis = null;
            ZipEntry ze;
            long size = 0;
            try {
                zis = new ZipInputStream(context.getResources().openRawResource(rawid));
                while ((ze = zis.getNextEntry()) != null) {
                    if (!ze.isDirectory()) {
                        // skip reads through the rest of the current entry and returns the
                        // uncompressed bytes passed over. The total is therefore the sum of the
                        // file contents rather than the archive size; for example, entries of 100
                        // and 250 bytes give 350.
                        size += zis.skip(Long.MAX_VALUE);
                    }
                }
            } catch (Exception e) {
                mLog.error("ERROR: " + e.getMessage());
                // A read failure discards the partial sum and reports 0, the same value returned
                // for a missing resource.
                return 0;
            } finally {
                ZipUtils.closeStream(zis);
            }
            return size;
        }
    }

    /**
     * Null is ignored and a failing close is only logged.
     */
    private static void closeStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                mLog.error("ERROR: " + e.getMessage());
            }
        }
    }

    private static void closeStream(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (Exception e) {
                mLog.error("ERROR: " + e.getMessage());
            }
        }
    }

}
