/*
 * takePicture first checks the string parameters and the camera permission. It then starts the
 * camera or the picker through the hosting IActivity, with a callback that decodes the image,
 * scales it in save and reports the outcome. The activity must implement IActivity; otherwise the
 * cast throws inside the try, and the listener gets 0 with the message. CameraConfig is an
 * immutable holder that is filled only through its Builder.
 */
package calsator.client.deviceapis;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Base64;

import calsator.client.core.interfaces.IActivity;
import calsator.client.core.listener.OnResultListener;
import calsator.client.util.PathUtils;
import calsator.client.util.UriUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes a picture with the camera app or picks one from the gallery, scales it to fit the width
 * and height asked for and saves it as a JPEG of the given quality. The listener gets 1 with the
 * picture (a file:// address, or base64 for destType "base64"), 0 with a message on failure or
 * cancel, -1 for bad parameters and -999999 without the camera permission.
 */
public class DAPCamera {
	private static final Logger mLog = LoggerFactory.getLogger(DAPCamera.class);

	private static final String SRC_CAMERA = "camera";
	private static final String SRC_LIBRARY = "library";
	private static final String DEST_FILE = "file";
	private static final String DEST_BASE64 = "base64";

	private static final int REQ_CAMERA = 90;
	private static final int REQ_LIBRARY = 91;

	public static void takePicture(Activity activity, CameraConfig config, OnResultListener<String> listener) {
		int width, height, quality;
		// parseInt throws on null too, so a missing or non-numeric value ends with -1 before any
		// other check.
		try {
			width = Integer.parseInt(config.width);
			height = Integer.parseInt(config.height);
			quality = Integer.parseInt(config.quality);
		} catch (Exception e) {
			listener.onResult(-1, null);
			return;
		}
		boolean camera = SRC_CAMERA.equals(config.srcType);
		// For example, quality 101, width 0 or a destType of "url" each give -1.
		if (!(camera || SRC_LIBRARY.equals(config.srcType)) || !(DEST_FILE.equals(config.destType) || DEST_BASE64.equals(config.destType))
				|| width <= 0 || height <= 0 || quality < 0 || quality > 100) {
			listener.onResult(-1, null);
			return;
		}
		// Only the camera needs the permission; picking from the library is not checked here.
		if (camera && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			listener.onResult(-999999, null);
			return;
		}

		try {
			File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			// The name is built from the current milliseconds. Both sources write their scaled
			// JPEG to this file, except that base64 output writes nothing.
			final File picture = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
			Intent intent;
			if (camera) {
				// The camera app writes to the output URI, so the folder must exist before it
				// starts.
				dir.mkdirs();
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, UriUtils.fromFile(activity, picture));
				// This lets the camera app write through the URI from UriUtils.
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			} else {
				intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			}

			((IActivity) activity).startActivityForResult((requestCode, resultCode, data) -> {
				// Any result but RESULT_OK, such as backing out of the camera, reports 0 with
				// "cancel".
				if (resultCode != Activity.RESULT_OK) {
					listener.onResult(0, "cancel");
					return;
				}
				try {
					// A camera shot is read back from the file the camera app wrote. A picked
					// image's content URI is resolved to a file path by PathUtils.
					String source = camera ? picture.getAbsolutePath() : PathUtils.getRealPath(data.getData(), activity);
					listener.onResult(1, save(source, picture, width, height, quality, DEST_BASE64.equals(config.destType)));
				} catch (Exception e) {
					mLog.error("ERROR: " + e.getMessage());
					listener.onResult(0, e.getMessage());
				}
			}, intent, camera ? REQ_CAMERA : REQ_LIBRARY);
		} catch (Exception e) {
			// no app to take or pick the picture, or no storage for it
			mLog.error("ERROR: " + e.getMessage());
			listener.onResult(0, e.getMessage());
		}
	}

	private static String save(String source, File target, int width, int height, int quality, boolean base64) throws Exception {
		Bitmap bitmap = BitmapFactory.decodeFile(source);
		if (bitmap == null) {
			throw new Exception("No picture");
		}
		// The scale keeps the aspect ratio and never enlarges. A 4000x3000 photo asked to fit
		// 800x800 gets min(1, 0.2, 0.267) = 0.2, giving 800x600; a 500x400 image keeps scale 1.
		float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
		// Each side is rounded and kept at least 1, since createScaledBitmap rejects a zero size,
		// which a very thin image could otherwise reach.
		bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);

		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
		if (base64) {
			// NO_WRAP keeps the base64 on one line, with no line breaks inserted.
			return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
		}
		// The folder is made here because the library branch never created it.
		target.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(target)) {
			jpeg.writeTo(out);
		}
		return "file://" + target.getAbsolutePath();
	}

	/**
	 * Holds the five parameters as unchecked strings; takePicture parses and validates them. The
	 * private constructor leaves newBuilder as the only way to make one.
	 */
	public static class CameraConfig {
		private final String destType, srcType, width, height, quality;

		private CameraConfig(Builder builder) {
			destType = builder.destType;
			srcType = builder.srcType;
			width = builder.width;
			height = builder.height;
			quality = builder.quality;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		/**
		 * Fields left unset stay null, which takePicture reports as -1.
		 */
		public static class Builder {
			private String destType, srcType, width, height, quality;

			public Builder destType(String destType) {
				this.destType = destType;
				return this;
			}

			public Builder srcType(String srcType) {
				this.srcType = srcType;
				return this;
			}

			public Builder width(String width) {
				this.width = width;
				return this;
			}

			public Builder height(String height) {
				this.height = height;
				return this;
			}

			public Builder quality(String quality) {
				this.quality = quality;
				return this;
			}

			public CameraConfig build() {
				return new CameraConfig(this);
			}
		}
	}
}
