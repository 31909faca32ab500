/*
 * Bridges network requests from the web page to DAPNetwork. execute parses the first parameter as
 * a JSON map, picks a transfer by action name, and maps each completion status onto the shared
 * PluginData reply. The progress variants build an OnUpdateListener and then fall through into the
 * plain upload or download case, so both share one request call and differ only in whether the
 * listener is null. Progress replies are pushed while the transfer runs, and the completion
 * callback clears keep-alive and sets the final code.
 */
package calsator.client.plugin;

import android.Manifest;
import android.app.Activity;

import calsator.client.core.interfaces.PluginBase;
import calsator.client.core.listener.OnUpdateListener;
import calsator.client.deviceapis.DAPNetwork;
import calsator.client.domain.MessageContainer;
import calsator.client.util.JsonUtils;

import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkPlugin extends PluginBase {

	private static final Logger mLog = LoggerFactory.getLogger(NetworkPlugin.class);

	private static final String PROGRESS = "loading";
	private static final String RECEIVED_BYTE = "receivedByte";
	private static final String TOTAL_BYTE = "totalByte";
	private static final String SENT_BYTE = "sentByte";
	private static final String PERCENT = "percent";

	private static final String ACTION_DO_POST = "doPost";
	private static final String ACTION_DO_UPLOAD = "doUpload";
	private static final String ACTION_DO_UPLOAD_WITH_PROGRESS = "doUploadWithProgress";
	private static final String ACTION_DO_DOWNLOAD = "doDownload";
	private static final String ACTION_DO_DOWNLOAD_WITH_PROGRESS = "doDownloadWithProgress";

	public NetworkPlugin(Activity activity) {
		super(activity);
	}

	/**
	 * doPost needs no storage permission and yields null; every other action name, unknown ones
	 * included, yields WRITE_EXTERNAL_STORAGE.
	 */
	@Override
	protected String[] requiredPermissions(String action) {
		if (ACTION_DO_POST.equals(action)) {
			return null;
		} else {
			return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
		}
	}

	@Override
	public void execute(final String action, final PluginData data) throws Exception {

		String[] params = data.getParams();
		// Only params[0] is read; it must hold a JSON object, which becomes the request settings
		// map passed unchanged to DAPNetwork.
		Map parameter = JsonUtils.unmarshal(params[0], Map.class);

		// Stays null for doUpload and doDownload, which reach the shared call without passing
		// through a listener-building case.
		OnUpdateListener listener = null;
		switch (action) {
			case ACTION_DO_POST:
				DAPNetwork.doPost(getActivity(), parameter, (status, result) -> {
					// Status 1 is success and 0 is an error carrying a result; any other status
					// reports that result if present, else the generic execute error.
					switch (status) {
						case 0:
							data.setExecuteError(result);
							break;
						case 1:
							data.setResultData(result);
							break;
						default:
							if (result != null) {
								data.setExecuteError(result);
							} else {
								data.setExecuteError();
							}
							break;
					}
				});
				break;
			case ACTION_DO_UPLOAD_WITH_PROGRESS:
				// Each progress tick becomes {"loading":{"totalByte":…,"sentByte":…,"percent":…}},
				// is stored as a keep-alive progress reply and is pushed to the page at once.
				listener = new OnUpdateListener() {
					@Override
					public void onProgress(long sentByte, long totalByte, int percent) {
						try {
							JSONObject progressData = new JSONObject();
							JSONObject json = new JSONObject();
							json.put(TOTAL_BYTE, totalByte);
							json.put(SENT_BYTE, sentByte);
							json.put(PERCENT, percent);
							progressData.put(PROGRESS, json);
							data.setProgressData(progressData);
							data.asyncEvaluateJavascript(action);
						} catch (Exception e) {
							mLog.error("ERROR: " + e.getMessage());
						}
					}
				};
			// There is no break above, so doUploadWithProgress falls into this case carrying its
			// listener.
			case ACTION_DO_UPLOAD:
				DAPNetwork.doUploadWithProgress(getActivity(), parameter, (status, result) -> {
					// Cleared first so the final reply, success or error, is sent with keepAlive
					// false, unlike the progress replies.
					data.setKeepAlive(false);
					switch (status) {
						case 0:
							data.setExecuteError(result);
							break;
						case 1:
							// The code is set back to success because any progress reply left it
							// at P00000.
							data.setResultCode(PluginData.PLUGIN_SUCCESS);
							data.setResultData(result);
							break;
						default:
							data.setExecuteError();
							break;
					}

				}, listener);
				break;
			case ACTION_DO_DOWNLOAD_WITH_PROGRESS:
				listener = new OnUpdateListener() {
					@Override
					public void onProgress(long receivedByte, long totalByte, int percent) {
						try {
							JSONObject progressData = new JSONObject();
							JSONObject json = new JSONObject();
							json.put(TOTAL_BYTE, totalByte);
							json.put(RECEIVED_BYTE, receivedByte);
							json.put(PERCENT, percent);
							progressData.put(PROGRESS, json);
							data.setProgressData(progressData);
							data.asyncEvaluateJavascript(action);
						} catch (Exception e) {
							mLog.error("ERROR: " + e.getMessage());
						}
					}
				};
			// This is the same fall-through as for upload: the download progress case arrives here
			// with its listener set.
			case ACTION_DO_DOWNLOAD:

				DAPNetwork.doDownloadWithProgress(getActivity(), parameter, (status, result) -> {
					data.setKeepAlive(false);
					switch (status) {
						// Download results are typed by status: -1 carries a String message, while
						// 0 and 1 carry a MessageContainer.
						case -1:
							data.setExecuteError((String) result);
							break;
						case 0:
							data.setExecuteError((MessageContainer) result);
							break;
						case 1:
							data.setResultCode(PluginData.PLUGIN_SUCCESS);
							data.setResultData((MessageContainer) result);
							break;
						default:
							data.setExecuteError();
							break;
					}

				}, listener);
				break;
			default:
				// Any other action name sets the invalid-action error without calling DAPNetwork.
				data.setInvalidActionError();
		}
	}
}
