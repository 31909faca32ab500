/*
 * Static helpers over java.io.File that create, list, read, write, copy, move and delete files and
 * directory trees. Most failures become false, an empty string or empty array contents, or a log
 * line. The exceptions are deleteFile, which throws FileNotFoundException for a missing file;
 * deleteDirectory, which throws on a non-directory; and makeFile, which passes on IOException.
 * move chains renameTo, copy and the delete helpers, and the text reads funnel through
 * read(InputStream).
 */
package calsator.client.util;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemUtils {
	private static final Logger mLog = LoggerFactory.getLogger(FileSystemUtils.class);
	
	/**
	 * Splits a path at the dot of its extension. When getFileExtension finds none, both fields
	 * stay null. Example: dir/Photo.JPG gives fileName dir/Photo, with its case kept, and
	 * extension jpg, from substring(0, 13 - 3 - 1).
	 */
	public static class PathInfo {
		public String fileName;
		public String extension;
		
		public PathInfo(String path) {
			String extension = getFileExtension(path);
			
			if(TextUtils.isEmpty(extension)) {
				return;
			}
			
			fileName = path.substring(0, path.length() - extension.length() - 1);
			this.extension = extension;
		}
	}
	
	public static boolean makeDirectory(String path) {
		return makeDirectory(new File(path));
	}
	
	public static boolean makeDirectory(File file) {
		// An existing directory counts as success; otherwise mkdirs creates it along with any
		// missing parents.
		return file.exists() && file.isDirectory() || file.mkdirs();
	}
	
	public static String getFileExtension(String path) {
		// The last dot of the last path element is used, so "a/b.TXT" gives "txt" and "a.b/c" gives "".
		int dotIndex = path.lastIndexOf('.');
		String extension = "";
		
		// Requiring dotIndex > 0 means a leading dot, as in .hidden, gives no extension.
		if(dotIndex > 0 && dotIndex > path.lastIndexOf('/')) {
			extension = path.substring(dotIndex + 1).toLowerCase();
		}
		
		return extension;
	}
	
	public static String getFileExtensionFromMimeType(String mimeType) {
		return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
	}
	
	public static String getFileMimeType(String path) {
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(path));
	}
	
	public static PathInfo getFilePathInfo(String path) {
		return new PathInfo(path);
	}
	
	public static boolean makeFile(String path) throws IOException {
		File file = new File(path);
		
		return file.exists() || file.createNewFile();
	}
	
	/**
	 * The directory is first renamed to its path plus the current millis, so the original path is
	 * free at once. The delete then runs on the renamed tree. A missing directory counts as
	 * success; a failed rename does not.
	 */
	public static boolean renameDeleteDirectory(File dir) {
		if (!dir.exists()) {
			return true;
		} else {
			String dst = dir.getAbsolutePath() + System.currentTimeMillis();
			File dstFile = new File(dst);
			return dir.renameTo(dstFile) && deleteDirectory(dstFile);
		}
	}
	
	/**
	 * Deletes depth first. Plain files at this level go at once, subdirectories are recursed into
	 * afterwards, and the directory itself is removed last because delete fails on a non-empty
	 * directory. Only that last delete sets the result, so a child that could not be removed shows
	 * up as false.
	 */
	public static boolean deleteDirectory(File dir) {
		
		if (!dir.exists()) {
			return true;
		}
		
		if (!dir.isDirectory()) {
			throw new RuntimeException("The file passed to the dir argument was not a directory.");
		}
		
		List<File> dirFiles = new ArrayList<>();
		
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				dirFiles.add(file);
			} else {
				file.delete();
			}
		}
		
		for (File file : dirFiles) {
			deleteDirectory(file);
		}
		
		return dir.delete();
	}
	
	public static boolean deleteDirectory(String path) {
		return deleteDirectory(new File(path));
	}
	
	public static boolean deleteFile(String parent, String path) throws Exception {
		return deleteFile(new File(parent, path));
	}
	
	public static boolean deleteFile(String path) throws Exception {
		return deleteFile(new File(path));
	}
	
	/**
	 * Unlike deleteDirectory, a missing file here is an error rather than a success.
	 */
	public static boolean deleteFile(File file) throws Exception {
		if(!file.exists()) {
			throw new FileNotFoundException();
		} else {
			return file.delete();
		}
	}
	
	/**
	 * A missing file gives false, the opposite of renameDeleteDirectory. The result comes from
	 * deleting the renamed path.
	 */
	public static boolean renameDeleteFile(File file) {
		if (!file.exists()) {
			return false;
		} else {
			String dst = file.getAbsolutePath() + System.currentTimeMillis();
			File dstFile = new File(dst);
			file.renameTo(dstFile);
			
			return dstFile.delete();
		}
	}
	
	/**
	 * A rename is tried first. If it fails, for example across mounts, the source is copied and
	 * then removed. Exceptions, including deleteFile's for a vanished source, end up as false.
	 */
	public static boolean move(File src, File dst) {
		boolean isSuccess;
		
		if (!src.exists()) {
			return false;
		}
		
		try {
			isSuccess = src.renameTo(dst.getAbsoluteFile());
			
			if (!isSuccess) {
				isSuccess = copy(src, dst);
				
				// keep the source when the copy did not succeed
				if (isSuccess && src.isDirectory()) {
					deleteDirectory(src);
				} else if (isSuccess) {
					deleteFile(src);
				}
			}
		} catch (Exception e) {
			mLog.error("ERROR: " + e.getMessage());
			isSuccess = false;
		}
		
		return isSuccess;
	}
	
	/**
	 * Files are streamed in 8 KB chunks, overwriting dst. Directories are copied child by child;
	 * mkdir creates only dst itself. A directory copy stops at the first failing child and leaves
	 * the children already copied in place.
	 */
	public static boolean copy(File src, File dst) {
		
		if (!src.isDirectory()) {
			InputStream inStream = null;
			OutputStream outStream = null;
			
			try {
				inStream = new FileInputStream(src);
				outStream = new FileOutputStream(dst);
				
				byte[] buffer = new byte[8192];
				
				int length;
				while ((length = inStream.read(buffer)) > 0) {
					outStream.write(buffer, 0, length);
				}
				
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				try {
					if (inStream != null) {
						inStream.close();
					}
					
					if (outStream != null) {
						outStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			if (!dst.exists()) {
				dst.mkdir();
			}
			
			for (String file : src.list()) {
				File srcFile = new File(src, file);
				File dstFile = new File(dst, file);
				
				if (!copy(srcFile, dstFile)) {
					return false;
				}
			}
			
			return true;
		}
	}
	
	/**
	 * Each line gets a trailing newline, so any line ending becomes \n and a final one is added.
	 * For example, a\r\nb yields a\nb\n. Text is decoded with the platform default charset. The
	 * reader, and with it the stream, is always closed, and a read error discards partial text.
	 */
	public static String read(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		
		try {
			while((line = reader.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
		} catch(Exception e) {
			mLog.error("ERROR: " + e.getMessage());
			return "";
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Any failure, including a missing file, is logged and yields an empty string, the same as an
	 * empty file.
	 */
	public static String read(File file) {
		FileInputStream fis = null;
		String result = "";
		
		try {
			fis = new FileInputStream(file);
			result = read(fis);
		} catch(Exception e) {
			mLog.error("ERROR: " + e.getMessage());
		} finally {
			closeStream(fis);
		}
		
		return result;
	}
	
	/**
	 * The buffer is sized from file.length() before the file is opened and is returned as it
	 * stands if reading fails.
	 */
	public static byte[] readByte(File file) {
		byte[] result = new byte[(int) file.length()];
		FileInputStream fis = null;
		
		try {
			fis =  new FileInputStream(file);
			fis.read(result);
		} catch(Exception e) {
			mLog.error("ERROR: " + e.getMessage());
		} finally {
			closeStream(fis);
		}
		
		return result;
	}
	
	/**
	 * Buffers the whole stream in memory in 2 KB chunks until read returns -1, then closes the
	 * stream. On an error, the bytes read so far are returned.
	 */
	public static byte[] readByte(InputStream is) {
		byte buffer[] = new byte[2048];
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int size;
		
		try {
			while ((size = is.read(buffer)) != -1) {
				bout.write(buffer, 0, size);
			}
		} catch (Exception e) {
			mLog.error("ERROR: " + e.getMessage());
		} finally {
			closeStream(is);
		}
		
		return (bout.toByteArray());
	}
	
	/**
	 * Opening the stream without append replaces any earlier content. The text is encoded as
	 * UTF-8.
	 */
	public static boolean write(File file, String content) {
		FileOutputStream fos = null;
		
		try {
			fos = new FileOutputStream(file);
			
			if(!file.exists())
				file.createNewFile();
			
			fos.write(content.getBytes("UTF-8"));
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeStream(fos);
		}
		
		return true;
	}
	
	/**
	 * Recurses through subdirectories and adds the absolute path of every non-directory file to
	 * the caller's list; directories themselves are not added.
	 */
	public void getChildPath(String dirPath, ArrayList<String> fileArrayList){
		File[] files = new File(dirPath).listFiles();
		
		for(File file : files){
			if(file.isDirectory()){
				getChildPath(file.getAbsolutePath(), fileArrayList);
			} else {
				fileArrayList.add(file.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Returns bare names, not paths, of the direct subdirectories only. An empty or missing base
	 * gives an empty list.
	 */
	public static ArrayList<String> getDirectories(String baseDir) {
		ArrayList<String> dirArrayList = new ArrayList<>();
		
		if(TextUtils.isEmpty(baseDir)){
			return dirArrayList;
		}
		
		File baseFile = new File(baseDir);
		
		if (!baseFile.exists()) {
			return dirArrayList;
		}
		
		for (File file : baseFile.listFiles()) {
			if (file.isDirectory()) {
				dirArrayList.add(file.getName());
			}
		}
		
		return dirArrayList;
	}
	
	public static ArrayList<String> fileList(String baseDir) {
		ArrayList<String> fileArrayList = new ArrayList<>();
		File baseFile = new File(baseDir);
		
		if (!baseFile.exists()) {
			return fileArrayList;
		}
		
		for (File file : baseFile.listFiles()) {
			if (!file.isDirectory()) {
				fileArrayList.add(file.getName());
			}
		}
		
		return fileArrayList;
	}
	
	public static boolean isExistFile(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}
	
	/**
	 * Close errors are logged and swallowed, so these calls can sit in finally blocks.
	 */
	public static void closeStream(InputStream stream) {
		if(stream != null) {
			try {
				stream.close();
			} catch(Exception e) {
				mLog.error("ERROR: " + e.getMessage());
			}
		}
	}
	
	public static void closeStream(OutputStream stream) {
		if(stream != null) {
			try {
				stream.close();
			} catch(Exception e) {
				mLog.error("ERROR: " + e.getMessage());
			}
		}
	}
}
