/*
 * Stores files in an app-private repository folder and lists them back as FileData records. Both
 * save variants go through copy, which picks a source by address scheme, stages the bytes and
 * moves them to the target. The second variant then unzips the saved archive and returns every
 * extracted file. Results reach an OnResultListener as a code plus a payload: 1 with data, -1 with
 * the exception message, or -999999 from the permission wrappers when access is denied. find and
 * unzip share the recursive getFileList walk.
 */
package calsator.client.deviceapis;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.core.type.TypeReference;

import calsator.android.core.R;
import calsator.client.core.NetworkDelegate;
import calsator.client.core.listener.OnResultListener;
import calsator.client.core.net.Network;
import calsator.client.domain.CalsaTorMessage;
import calsator.client.permission.PermissionUtils;
import calsator.client.util.FileSystemUtils;
import calsator.client.util.PathUtils;
import calsator.client.util.ZipUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DAPFileRepository {

    /**
     * This is the result code passed to listeners when save fails with an exception.
     */
    private static final int UNKNOWN = -1;
    private static final String ROOT_REPOSITORY_NAME = "hone_repository";
    private static final String URL_TYPE_FILE = "file://";
    private static final String URL_TYPE_CONTENT = "content://";
    private static final String URL_TYPE_HTTP = "http://";
    private static final Logger mLog = LoggerFactory.getLogger(DAPFileRepository.class);

    /**
     * 저장소에 파일 저장
     *
     * @param activity 액티비티
     * @param address  저장할 주소(file://, content://, http://)
     * @param saveFile 저장 파일
     * @param listener 저장 결과 수신 콜백 (성공시 {@link FileData} 반환
     */
    public static void save(Activity activity, String address, File saveFile, OnResultListener<Object> listener) {
        try {
            // copy either returns a FileData or throws, so failures such as an existing target or
            // an unknown scheme land in the catch with their message.
            FileData fileData = copy(activity, address, saveFile);
            if (fileData == null) {
                listener.onResult(0, null);
                return;
            }

            listener.onResult(1, fileData);
        } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
            listener.onResult(UNKNOWN, e.getMessage());
        }
    }

    /**
     * 저장소에 파일 저장하고 압축 해제
     *
     * @param activity     액티비티
     * @param address      저장할 주소
     * @param saveFile     저장 파일
     * @param destDir      압축 해제할 폴더
     * @param listener     저장 결과 수신 콜백 (성공시 {@link FileData}의 {@link List} 반환
     */
    public static void save(Activity activity, String address, File saveFile, File destDir, OnResultListener<Object> listener) {
        try {
            FileData fileData = copy(activity, address, saveFile);
            if (fileData == null) {
                listener.onResult(0, null);
                return;
            }

            // The payload is the list of extracted files, not the saved archive. The archive
            // itself stays at saveFile.
            listener.onResult(1, unzip(saveFile, destDir));
        } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
            listener.onResult(UNKNOWN, e.getMessage());
        }
    }

    /**
     * 저장소에 파일 삭제
     *
     * @param removePath 삭제할 주소
     * @return 삭제 결과(성공여부), 에러 발생시 에러 반환
     */
    public static boolean remove(String removePath) throws Exception {
        return FileSystemUtils.deleteFile(removePath);
    }

    /**
     * 저장소 주소 반환
     *
     * @param context 액티비티
     * @return 저장소 폴더({@link File} 반환, 저장소 폴더 미존재시 생성 후 반환
     */
    public static File getRepositoryDir(Context context) {
        // The folder sits under the app's internal files directory and is created on first use, so
        // later calls return the existing folder.
        File root = new File(context.getFilesDir(), ROOT_REPOSITORY_NAME);
        if (!root.exists())
            root.mkdir();

        return root;
    }

    /**
     * 저장소 폴더 하위 폴더 주소 반환
     *
     * @param context 액티비티
     * @param dir     저장소 폴더 하위 폴더명
     * @return 저장소 폴더 하위 폴더주소({@link File} 반환, 폴더 미존재시 생성 후 반환
     */
    public static File getRepositoryDir(Context context, String dir) {
        // The parent repository folder is ensured first through the one-argument overload, then
        // the named child is created if it is missing.
        File result = new File(getRepositoryDir(context), dir);
        if (!result.exists())
            result.mkdir();

        return result;
    }

    public static List<FileData> find(Context context, File findDir, String keyword) throws Exception {
        // Both checks throw a plain Exception with a localized message, which permissionFind
        // forwards to its listener.
        if (!findDir.exists())
            throw new Exception(context.getString(R.string.filerepository_path_not_exist));

        if (!findDir.isDirectory())
            throw new Exception(context.getString(R.string.filerepository_not_directory));

        List<FileData> result = new ArrayList<>();

        getFileList(result, findDir, keyword);
        return result;
    }

    private static void getFileList(List<FileData> container, File parent, String keyword) {
        // A null, empty or whitespace-only keyword turns filtering off, so every file in the tree
        // is collected.
        boolean noKeyword = keyword == null || keyword.trim().length() == 0;
        // The filter matches names case-insensitively by substring, e.g. keyword "Log" keeps
        // "app.log" and "LOGO.png". Directories always pass, so the walk descends into them even
        // when their own names don't match.
        File[] files = parent.listFiles(noKeyword ? null : f -> f.getName().toLowerCase().contains(keyword.toLowerCase()) || f.isDirectory());
        // listFiles returns null when the path is not a readable directory, and that directory is
        // then skipped silently.
        if (files == null)
            return;

        for (File f : files) {
            // Directories are recursed into but never added, so the result holds only regular
            // files, at any depth.
            if (f.isDirectory()) {
                getFileList(container, f, keyword);
            } else {
                container.add(new FileData(f));
            }
        }
    }

    private static FileData copy(Activity activity, String address, File saveFile) throws Exception {
        // Existing files are never overwritten: an existing target aborts the save before any
        // copying.
        if (saveFile.exists())
            throw new Exception(activity.getString(R.string.filerepository_file_already_exist));

        // The address is lowercased only for scheme matching. The original address is kept for the
        // path, so its case survives.
        String checkAddress = address.toLowerCase();

        // The staging file sits beside the target with a leading dot, e.g. repo/a.zip stages as
        // repo/.a.zip. saveFile is only written by the move after the copy succeeds.
        File temp = new File(saveFile.getParentFile(), "." + saveFile.getName());
        if (checkAddress.startsWith(URL_TYPE_FILE) || checkAddress.startsWith(URL_TYPE_CONTENT)) {
            String srcFile = checkAddress.startsWith(URL_TYPE_FILE) ? address.substring(URL_TYPE_FILE.length()) : PathUtils.getRealPath(Uri.parse(address), activity);
            File src = new File(srcFile);

            if (!src.exists())
                throw new FileNotFoundException(activity.getString(R.string.filerepository_file_not_found));

            if (!FileSystemUtils.copy(src, temp)) {
                mLog.error("ERROR: File copy - (src) : " + srcFile);
                // The partial staging file is removed before the copy failure is raised.
                FileSystemUtils.deleteDirectory(temp);
                throw new Exception();
            }

            FileSystemUtils.move(temp, saveFile);
            return new FileData(saveFile);

        } else if (checkAddress.startsWith(URL_TYPE_HTTP)) {
            try {
                Network.Builder builder = Network.builder(address).errorHandling(false);

                // The GET response is read as a CalsaTorMessage with a Map payload. The map's
                // "path" entry names a local file, which is then moved into place.
                CalsaTorMessage response = NetworkDelegate.get().net(activity).get(builder.build(), new TypeReference<CalsaTorMessage<Map>>() {
                });
                if (response == null) {
                    throw new Exception("Unknown Error");

                } else if (response.getError() != null) {
                    // The "message" entry of the error map becomes the exception text. Without
                    // one, "Network Error" is used.
                    Object errorMessage = response.getError().get("message");
                    if (errorMessage != null)
                        throw new Exception(errorMessage.toString());
                    else
                        throw new Exception("Network Error");
                }

                Map payload = (Map) response.getPayload();
                File file = new File((String) payload.get("path"));
                if (file.exists()) {
                    if (saveFile.exists())
                        FileSystemUtils.deleteFile(saveFile);

                    FileSystemUtils.move(file, saveFile);
                } else {
                    mLog.debug("ERROR File not found : " + file.getAbsolutePath());
                    throw new Exception();
                }

                return new FileData(saveFile);
            } catch (Exception e) {
                mLog.error("ERROR: " + e.getMessage());
                if (temp.exists())
                    temp.delete();

                throw new Exception(e.getMessage());
            }
        }

        throw new IllegalArgumentException(activity.getString(R.string.filerepository_unknown_address_scheme));
    }

    private static List<FileData> unzip(File zipFile, File destDir) throws Exception {
        try {
            ZipUtils.unzip(zipFile, destDir, false);
        } catch (Exception e) {
            // When extraction fails, both the saved archive and the destination folder are deleted
            // before the error is rethrown, so save reports -1.
            mLog.error("ERROR: " + e.getMessage());
            FileSystemUtils.deleteFile(zipFile);
            FileSystemUtils.deleteDirectory(destDir);
            throw new Exception(e.getMessage());
        }

        List<FileData> result = new ArrayList<>();
        // Every extracted file is listed, with no keyword filter.
        getFileList(result, destDir, null);
        return result;
    }

    public static void permissionSave(Activity activity, String address, File saveFile, OnResultListener<Object> listener) {
        // Write permission is requested asynchronously. A grant runs the plain save, and a denial
        // reports -999999 with a null payload.
        PermissionUtils.asyncCheckPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0, (requestCode, granted) -> {
            if (granted)
                save(activity, address, saveFile, listener);
            else
                listener.onResult(-999999, null);
        });
    }

    public static void permissionSave(Activity activity, String address, File saveFile, File destDir, OnResultListener<Object> listener) {
        PermissionUtils.asyncCheckPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0, (requestCode, granted) -> {
            if (granted)
                save(activity, address, saveFile, destDir, listener);
            else
                listener.onResult(-999999, null);
        });
    }

    public static void permissionRemove(Activity activity, String removePath, OnResultListener<Object> listener) {
        // This wrapper uses checkPermissions rather than asyncCheckPermissions. It reports 1 or 0
        // from remove, and 0 with no message when remove throws.
        PermissionUtils.checkPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0, (requestCode, granted) -> {
            if (granted) {
                try {
                    listener.onResult(remove(removePath) ? 1 : 0, null);
                } catch (Exception e) {
                    mLog.error("ERROR: " + e.getMessage());
                    listener.onResult(0, null);
                }
            } else {
                listener.onResult(-999999, null);
            }
        });
    }

    public static void permissionFind(Activity activity, File findDir, String keyword, OnResultListener<Object> listener) {
        // Read permission is requested here. A failing find reports 0 with its localized message.
        PermissionUtils.asyncCheckPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0, (requestCode, granted) -> {
            if (granted) {
                try {
                    listener.onResult(1, find(activity, findDir, keyword));
                } catch (Exception e) {
                    mLog.error("ERROR: " + e.getMessage());
                    listener.onResult(0, e.getMessage());
                }
            } else {
                listener.onResult(-999999, null);
            }
        });
    }


    /**
     * Describes one file as it was when constructed; later changes on disk are not reflected.
     */
    public static class FileData implements Serializable {
        private static final long serialVersionUID = -2639895013877350011L;

        public String fileName;
        public String filePath;
        public long fileSize;
        public String saveDate;

        public FileData() {
        }

        public FileData(String filePath) {
            this(new File(filePath));
        }

        public FileData(File file) {
            fileName = file.getName();
            filePath = file.getAbsolutePath();
            // File.length gives 0 when the file does not exist.
            fileSize = file.length();
            saveDate = getDateString(file.lastModified());
        }

        private String getDateString(long time) {
            // Formats the last-modified time as an eight-digit year, month and day string in the
            // default time zone, with no time of day.
            return new SimpleDateFormat("yyyyMMdd").format(time);
        }
    }
}
