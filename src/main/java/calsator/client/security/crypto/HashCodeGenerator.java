/*
 * Computes a lowercase hex digest of a file's contents or of a string, using one class-wide
 * algorithm name that starts as SHA-256 and can be replaced through setAlgorithm. The file path
 * streams bytes into the digest in 8 KB chunks, while the string path digests its bytes in one
 * call, and both format the result the same way. The algorithm is static state, so a change
 * affects every later call from any caller.
 */
package calsator.client.security.crypto;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashCodeGenerator {

    private static final String DEFAULT_ALGORITHM = "SHA-256";
    private static String ALGORITHM = DEFAULT_ALGORITHM;

    public static void setAlgorithm(String algorithm) {

        ALGORITHM = algorithm;
    }

    /**
     * 지정한 파일의 해쉬 코드를 구한다.
     * 
     * @param filePath 파일 경로
     * @return 해쉬 코드 (실패 시 null)
     */
    public static String generateFileHashCode(String filePath) {
        // Opening inside the try means a missing file, an unknown algorithm or a read error prints
        // a stack trace and returns null; the finally block closes the stream only if it was
        // opened.
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            return generateHashCode(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    private static String generateHashCode(InputStream inputStream) throws NoSuchAlgorithmException, IOException {

        MessageDigest digest = MessageDigest.getInstance(ALGORITHM);

        byte[] buf = new byte[8192];
        int len = 0;
        // On a short read only the first len bytes of buf are valid, so only they go into the
        // digest.
        while ((len = inputStream.read(buf)) != -1) {

            digest.update(buf, 0, len);
        }

        byte[] bytes = digest.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, leaving
            // two zero-padded digits per byte, e.g. 0x0A gives 266, then "10a", then "0a"; SHA-256
            // yields 64 characters.
            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    private static String generateHashCode(byte[] src) throws NoSuchAlgorithmException {

        MessageDigest digest = MessageDigest.getInstance(ALGORITHM);
        digest.update(src);

        byte[] bytes = digest.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    public static String generateHashCode(String src) throws NoSuchAlgorithmException {

        // getBytes() without a charset uses the platform default encoding, so non-ASCII text
        // hashes according to that encoding.
        return generateHashCode(src.getBytes());
    }
}
