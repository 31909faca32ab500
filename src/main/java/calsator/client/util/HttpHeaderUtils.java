/*
 * Reads a quoted filename from a Content-Disposition value and looks up a service target's
 * encryption or compression settings. The name operations is read from the pre-configuration's
 * operations section, and any other non-empty name from the main configuration's service targets.
 * Null or empty names give null, and so does any exception during the lookup, which is logged.
 */
package calsator.client.util;

import android.text.TextUtils;

import calsator.client.configuration.child.NetworkCompressionConfig;
import calsator.client.configuration.child.config.EncryptionConfig;
import calsator.client.core.CalsaTor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpHeaderUtils {
	private static final Logger mLog = LoggerFactory.getLogger(HttpHeaderUtils.class);
	
	public static String retrieveFilenameFromContentDisposition( String contentDisposition ){
		String fileName = null;
		// The lookbehind and lookahead keep the quotes out of the match, and the lazy .*? stops at
		// the first closing quote. So attachment; filename="a.pdf" gives a.pdf, while an unquoted
		// filename gives null.
		Pattern pattern = Pattern.compile( "(?<=filename=\").*?(?=\")" );
		Matcher matcher = pattern.matcher( contentDisposition );
		
		if( matcher.find() )
			fileName = matcher.group();
		
		return fileName;
	}
	
	public static EncryptionConfig getEncryptionConfig(String serviceTarget) {
		EncryptionConfig encryptionConfig = null;
		
		try {
			if("operations".equals(serviceTarget)) {
				encryptionConfig = CalsaTor.get().preConfig().json().getOperations().getNetworkEncryption();
			} else if(!TextUtils.isEmpty(serviceTarget)) {
				encryptionConfig = CalsaTor.get().config().json()
						.getServiceTargets().get(serviceTarget).getNetworkEncryption();
			}
		} catch(Exception e) {
			mLog.error("ERROR: " + e.getMessage());
		}
		
		return encryptionConfig;
	}
	
	public static NetworkCompressionConfig getCompressConfig(String serviceTarget) {
		NetworkCompressionConfig compressConfig = null;
		
		try {
			if("operations".equals(serviceTarget)) {
				compressConfig = CalsaTor.get().preConfig().json().getOperations().getNetworkCompression();
			} else if(!TextUtils.isEmpty(serviceTarget)) {
				compressConfig = CalsaTor.get().config().json()
						.getServiceTargets().get(serviceTarget).getNetworkCompression();
			}
		} catch(Exception e) {
			mLog.error("ERROR: " + e.getMessage());
		}
		
		return compressConfig;
	}
}
