package calsator.client.deviceapis;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;

import calsator.android.core.R;
import calsator.client.Constants;
import calsator.client.ErrorCode;
import calsator.client.core.NetworkDelegate;
import calsator.client.core.listener.OnResultListener;
import calsator.client.core.listener.OnUpdateListener;
import calsator.client.core.net.Network;
import calsator.client.domain.CalsaTorMessage;
import calsator.client.domain.MessageContainer;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CalsaTorMessage 네트워크 API를 제공
 */
public class DAPNetwork {
	private static final Logger mLog = LoggerFactory.getLogger(DAPNetwork.class);
	
	// --------------------------------------------------------------------------------------
	// sync network
	// --------------------------------------------------------------------------------------
	/**
	 * POST 프로토콜로 CalsaTorMessage 객체를 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param msgContainer 서버 통신에 사용될 CalsaTorMessage 객체를 담고 있는 MessageContainer 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, CalsaTorMessage 객체를 반환한다.
	 */
	public static void doPost(final Activity activity, MessageContainer msgContainer,
			OnResultListener<MessageContainer> onResultListener) {
		// The default type reference deserializes the payload as a plain Map.
		doRequest(activity, METHOD_POST, msgContainer, onResultListener, new TypeReference<CalsaTorMessage<Map>>() {});
	}

	/**
	 * POST 프로토콜로 CalsaTorMessage 객체를 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param msgContainer 서버 통신에 사용될 CalsaTorMessage 객체를 담고 있는 MessageContainer 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, CalsaTorMessage 객체를 반환한다.
	 * @param type 응답 값을 생성할 때 사용할 타입 리프런스
	 */
	public static void doPost(final Activity activity, MessageContainer msgContainer,
			OnResultListener<MessageContainer> onResultListener, TypeReference type) {
		doRequest(activity, METHOD_POST, msgContainer, onResultListener, type);
	}
	
	/**
	 * POST 프로토콜로 CalsaTorMessage 객체를 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param params 서버 통신에 사용될 CalsaTorMessage 객체를 담고 있는 Map 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, CalsaTorMessage 객체를 반환한다.
	 */
	public static void doPost(final Activity activity, Map<String, Object> params,
			OnResultListener<MessageContainer> onResultListener) {
		doRequest(activity, METHOD_POST, params, onResultListener, new TypeReference<CalsaTorMessage<Map>>() {});
	}
	
	/**
	 * POST 프로토콜로 CalsaTorMessage 객체를 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param params 서버 통신에 사용될 CalsaTorMessage 객체를 담고 있는 Map 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, CalsaTorMessage 객체를 반환한다.
	 * @param type 응답 값을 생성할 때 사용할 타입 리프런스
	 */
	public static void doPost(final Activity activity, Map<String, Object> params,
			OnResultListener<MessageContainer> onResultListener, TypeReference type) {
		doRequest(activity, METHOD_POST, params, onResultListener, type);
	}
	
	/**
	 * The values 0 to 3 double as NetworkTask types and bound the range check in doInBackground.
	 */
	public static final int METHOD_POST = 0;
	public static final int METHOD_GET = 1;
	public static final int METHOD_PUT = 2;
	public static final int METHOD_DELETE = 3;
	/**
	 * POST, GET, PUT, DELETE 중에서 지정된 프로토콜로 CalsaTorMessage 객체를 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param method 사용할 프로토콜(METHOD_POST, METHOD_GET, METHOD_PUT, METHOD_DELETE중 한 개)
	 * @param msgContainer 서버 통신에 사용될 CalsaTorMessage 객체를 담고 있는 MessageContainer 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, CalsaTorMessage 객체를 반환한다.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void doRequest(Activity activity,
			int method,
			MessageContainer msgContainer,
			OnResultListener<MessageContainer> onResultListener) {
		doRequest(activity, method, msgContainer, onResultListener, new TypeReference<CalsaTorMessage<Map>>() {});
	}
	
	/**
	 * POST, GET, PUT, DELETE 중에서 지정된 프로토콜로 CalsaTorMessage 객체를 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param method 사용할 프로토콜(METHOD_POST, METHOD_GET, METHOD_PUT, METHOD_DELETE중 한 개)
	 * @param msgContainer 서버 통신에 사용될 CalsaTorMessage 객체를 담고 있는 MessageContainer 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, CalsaTorMessage 객체를 반환한다.
	 */
	public static void doRequest(final Activity activity,
			int method,
			MessageContainer msgContainer,
			OnResultListener<MessageContainer> onResultListener, TypeReference type) {
		// Without a listener, nothing is sent; the call is only logged.
		if (onResultListener == null) {
			mLog.error("ERROR: listener == null");
			return;
		}

		// msgContainer and its context must be non-null; neither is checked.
		Map context = msgContainer.getContext();
		CalsaTorMessage msg = msgContainer.getMessage();

		Network.Builder builder;
		// The context must hold "targetName", or toString throws here. The value "operations"
		// routes to Network.op with the required "serviceName"; any other value goes through
		// Network.hub with the whole container.
		if ("operations".equals(context.get("targetName").toString())) {
			builder = Network.op()
					.service(context.get("serviceName").toString());

			if(context.containsKey("errorHandling")) {
				// The "errorHandling" value must be a Boolean, or this cast throws.
				builder.errorHandling((Boolean) context.get("errorHandling"));
			}
		} else {
			builder = Network.hub(msgContainer);
		}

		// Both routes get three retries. The upload and download paths do not call retry.
		builder.retry(Constants.RETRY_COUNT).body(msg);

		CalsaTorMessage receiveMsg;
		switch (method) {
			case METHOD_GET:
				receiveMsg = NetworkDelegate.get().net(activity).get(builder.build(), type);
				break;
			case METHOD_PUT:
				receiveMsg = NetworkDelegate.get().net(activity).put(builder.build(), type);
				break;
			case METHOD_DELETE:
				receiveMsg = NetworkDelegate.get().net(activity).delete(builder.build(), type);
				break;
			case METHOD_POST:
			// Any value outside the four constants is sent as POST.
			default:
				receiveMsg = NetworkDelegate.get().net(activity).post(builder.build(), type);
				break;
		}

		// A null response is turned into an E32000 error message, so the listener always receives
		// a container with the request's own context.
		if (receiveMsg == null) {
			receiveMsg = new CalsaTorMessage();
			receiveMsg.setError(genErrorMap(activity, ErrorCode.NETWORK_UNKNOWN_ERROR, R.string.network_unknown_error));
			onResultListener.onResult(0, new MessageContainer(context, receiveMsg));
		} else {
			MessageContainer resultMsgContainer = new MessageContainer(context, receiveMsg);

			// A response that carries an error map is reported as 0 even though the server
			// answered.
			if (receiveMsg.getError() != null) {
				onResultListener.onResult(0, resultMsgContainer);
			} else {
				onResultListener.onResult(1, resultMsgContainer);
			}
		}
	}

	/**
	 * POST, GET, PUT, DELETE 중에서 지정된 프로토콜로 CalsaTorMessage 객체를 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param method 사용할 프로토콜(METHOD_POST, METHOD_GET, METHOD_PUT, METHOD_DELETE중 한 개)
	 * @param params 서버 통신에 사용될 CalsaTorMessage 객체를 담고 있는 Map 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, CalsaTorMessage 객체를 반환한다.
	 */
	public static void doRequest(Activity activity, // Activity 객체를 명시적으로 전달한다.
			int method,
			Map<String, Object> params, OnResultListener<MessageContainer> onResultListener) {
		doRequest(activity, method, params, onResultListener, new TypeReference<CalsaTorMessage<Map>>() {});
	}

	/**
	 * POST, GET, PUT, DELETE 중에서 지정된 프로토콜로 CalsaTorMessage 객체를 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param method 사용할 프로토콜(METHOD_POST, METHOD_GET, METHOD_PUT, METHOD_DELETE중 한 개)
	 * @param params 서버 통신에 사용될 CalsaTorMessage 객체를 담고 있는 Map 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, CalsaTorMessage 객체를 반환한다.
	 * @param type 응답 값을 생성할 때 사용할 타입 리프런스
	 */
	public static void doRequest(Activity activity, // Activity 객체를 명시적으로 전달한다.
			int method,
			Map<String, Object> params, OnResultListener<MessageContainer> onResultListener, TypeReference type) {
		// params must hold "context". "message" may be a ready CalsaTorMessage or a Map with
		// "header" and "payload". Any other value, including null, leaves the container's message
		// unset.
		Map context = (Map) params.get("context");
		Object message = params.get("message");
		
		MessageContainer msgContainer = new MessageContainer();
		msgContainer.setContext(context);
		if(message instanceof CalsaTorMessage) {
			msgContainer.setMessage((CalsaTorMessage) message);
		} else if(message instanceof Map){
			Map messageMap = (Map) message;
			
			Map header = (Map) messageMap.get("header");
			Map payload = (Map) messageMap.get("payload");

			msgContainer.setMessage(new CalsaTorMessage(header, payload));
		}
		
		doRequest(activity, method, msgContainer, onResultListener, type);
	}

	/**
	 * UPLOAD 프로토콜로 CalsaTorMessage 객체를 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param params operationName, clusterName, message CalsaTorMessage 객체를 담고 있는 Map 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, CalsaTorMessage 객체를 반환한다.
	 */
	public static void doUpload(Activity activity, // Activity 객체를 명시적으로 전달한다.
			Map<String, Object> params, OnResultListener<MessageContainer> onResultListener) {
		doUploadWithProgress(activity, params, onResultListener, null);
	}

	/**
	 * UPLOAD 프로토콜로 CalsaTorMessage 객체를 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param params operationName, clusterName, message CalsaTorMessage 객체를 담고 있는 Map 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, CalsaTorMessage 객체를 반환한다.
	 */
	public static void doUploadWithProgress(Activity activity, // Activity 객체를 명시적으로 전달한다.
			Map<String, Object> params, OnResultListener<MessageContainer> onResultListener,
			OnUpdateListener updateListener) {
		if (onResultListener == null) {
			mLog.error("ERROR: listener == null");
			return;
		}

		// These lines run outside the try below. A missing or non-Map "message" therefore throws
		// to the caller instead of becoming an error result. "message" must be a Map here; a
		// CalsaTorMessage is not accepted as it is in doRequest.
		Map context = (Map) params.get("context");
		Map messageMap = (Map) params.get("message");

		Map messageMapHeader = (Map) messageMap.get("header");
		Map messageMapPayload = (Map) messageMap.get("payload");

		CalsaTorMessage msg = new CalsaTorMessage(messageMapHeader, messageMapPayload);

		try {
			// The local files are checked before anything is sent, so a missing file is reported
			// without a network call.
			checkExistFile(messageMapPayload);

			CalsaTorMessage receiveMsg = NetworkDelegate.get().net(activity)
					.post(Network.hub(params, true)
							.body(msg)
							.uploadListener(updateListener)
							.build(), new TypeReference<CalsaTorMessage<Map>>() {});

			if (receiveMsg == null) {
				receiveMsg = new CalsaTorMessage();
				receiveMsg.setError(genErrorMap(activity, ErrorCode.NETWORK_UNKNOWN_ERROR, R.string.network_unknown_error));
				onResultListener.onResult(0, new MessageContainer(context, receiveMsg));
			} else {
				if (receiveMsg.getError() != null) {
					onResultListener.onResult(0, new MessageContainer(context, receiveMsg));
				} else {
					onResultListener.onResult(1, new MessageContainer(context, receiveMsg));
				}
			}
		} catch (FileNotFoundException e) {
			CalsaTorMessage receiveMsg = new CalsaTorMessage();
			receiveMsg.setError(genErrorMap(activity, "E22004", R.string.network_not_found_upload_file));
			onResultListener.onResult(0, new MessageContainer(context, receiveMsg));
		} catch (NoSuchFieldException e) {
			CalsaTorMessage receiveMsg = new CalsaTorMessage();
			receiveMsg.setError(genErrorMap(activity, "E22004", R.string.network_not_found_file_payload));
			onResultListener.onResult(0, new MessageContainer(context, receiveMsg));
		} catch (Exception e) {
			CalsaTorMessage receiveMsg = new CalsaTorMessage();
			receiveMsg.setError(genErrorMap("E22004", e.getMessage()));
			onResultListener.onResult(0, new MessageContainer(context, receiveMsg));
		}
	}

	/**
	 * DOWNLOAD 프로토콜로 CalsaTorMessage 객체를 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param msgContainer 서버 통신에 사용될 CalsaTorMessage 객체를 담고 있는 MessageContainer 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, payload내 path에 서버에서 받은 다운로드 파일의 클라이언트
	 *      경로를 반환한다.
	 */
	public static void doDownload(Activity activity, // Activity 객체를 명시적으로 전달한다.
			MessageContainer msgContainer, OnResultListener<Object> onResultListener) {
		doDownloadWithProgress(activity, msgContainer, onResultListener, null);
	}

	/**
	 * DOWNLOAD 프로토콜로 CalsaTorMessage 객체를 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param msgContainer 서버 통신에 사용될 CalsaTorMessage 객체를 담고 있는 MessageContainer 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, payload내 path에 서버에서 받은 다운로드 파일의 클라이언트
	 *      경로를 반환한다.
	 */
	public static void doDownloadWithProgress(Activity activity, // Activity 객체를 명시적으로 전달한다.
			MessageContainer msgContainer, OnResultListener<Object> onResultListener,
			OnUpdateListener updateListener) {
		// Result codes: 1 means success with the response container, 0 means failure with a
		// container whose message carries the error map, and -1 means the response arrived without
		// a usable path and comes with a String.
		if (onResultListener == null) {
			mLog.error("ERROR: listener == null");
			return;
		}

		CalsaTorMessage receiveMsg = NetworkDelegate.get().net(activity).post(Network.hub(msgContainer)
				.body(msgContainer.getMessage())
				.downloadListener(updateListener)
				.build(), new TypeReference<CalsaTorMessage<Map>>() {});

		if (receiveMsg == null) {
			receiveMsg = new CalsaTorMessage();
			receiveMsg.setError(genErrorMap(activity, ErrorCode.NETWORK_UNKNOWN_ERROR, R.string.network_unknown_error));
			onResultListener.onResult(0, new MessageContainer(msgContainer.getContext(), receiveMsg));
		} else {
			MessageContainer resultMsgContainer = new MessageContainer(msgContainer.getContext(), receiveMsg);

			if (receiveMsg.getError() != null) {
				onResultListener.onResult(0, resultMsgContainer);
			} else {
				try {
					Map receivePayload = (Map) receiveMsg.getPayload();
					// A successful download must carry a non-empty "path" in its payload.
					// Otherwise the listener gets -1 with a String message instead of a container,
					// which is why the listener is typed Object.
					if (!receivePayload.containsKey("path") || TextUtils.isEmpty(receivePayload.get("path").toString())) {
						onResultListener.onResult(-1, activity.getString(R.string.network_invalid_receive_data));
						return;
					}
				} catch (Exception e) {
					mLog.error("ERROR: " + e.getMessage());
					onResultListener.onResult(-1, e.getMessage());
					return;
				}

				onResultListener.onResult(1, resultMsgContainer);
			}
		}
	}

	/**
	 * DOWNLOAD 프로토콜로 CalsaTorMessage 객체를 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param params 서버 통신에 사용될 CalsaTorMessage 객체를 담고 있는 Map 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, payload내 path에 서버에서 받은 다운로드 파일의 클라이언트
	 *      경로를 반환한다.
	 */
	public static void doDownload(Activity activity, // Activity 객체를 명시적으로 전달한다.
			Map<String, Object> params, OnResultListener<Object> onResultListener) {
		doDownloadWithProgress(activity, params, onResultListener, null);
	}

	/**
	 * DOWNLOAD 프로토콜로 CalsaTorMessage 객체를 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param params 서버 통신에 사용될 CalsaTorMessage 객체를 담고 있는 Map 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, payload내 path에 서버에서 받은 다운로드 파일의 클라이언트
	 *      경로를 반환한다.
	 */
	public static void doDownloadWithProgress(Activity activity, // Activity 객체를 명시적으로 전달한다.
			Map<String, Object> params, OnResultListener<Object> onResultListener,
			OnUpdateListener updateListener) {
		// This uses the same conversion as the request form and then delegates. The listener null
		// check happens in the container overload.
		Map context = (Map) params.get("context");
		Object message = params.get("message");
		
		MessageContainer msgContainer = new MessageContainer();
		msgContainer.setContext(context);
		if(message instanceof CalsaTorMessage) {
			msgContainer.setMessage((CalsaTorMessage) message);
		} else if(message instanceof Map){
			Map messageMap = (Map) message;
			
			Map header = (Map) messageMap.get("header");
			Map payload = (Map) messageMap.get("payload");

			msgContainer.setMessage(new CalsaTorMessage(header, payload));
		}
		
		doDownloadWithProgress(activity, msgContainer, onResultListener, updateListener);
	}

	/**
	 * DOWNLOAD 프로토콜로 CalsaTorMessage 객체를 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param downloadUrl 다운로드할 파일 경로
	 */
	public static void doDownload(Activity activity,
			String downloadUrl,
			OnResultListener<Object> onResultListener) {
		doDownloadWithProgress(activity, downloadUrl, onResultListener, null);
	}

	// --------------------------------------------------------------------------------------
	/**
	 * DOWNLOAD 프로토콜로 CalsaTorMessage 객체를 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param downloadUrl 다운로드할 파일 경로
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, 다운로드 파일의 클라이언트
	 *      경로를 반환한다.
	 */
	public static void doDownloadWithProgress(Activity activity,
			String downloadUrl,
			OnResultListener<Object> onResultListener,
			OnUpdateListener updateListener) {
		if (onResultListener == null) {
			mLog.error("ERROR: listener == null");
			return;
		}

		// The URL download uses GET with errorHandling(false). Results differ from the container
		// form: 0 with null when there is no response, 0 with the error code, 0 with a String when
		// the file is missing, and 1 with the local path String.
		CalsaTorMessage receiveMsg = NetworkDelegate.get().net(activity).get(Network
				.builder(downloadUrl)
				.errorHandling(false)
				.downloadListener(updateListener)
				.build(), new TypeReference<CalsaTorMessage<Map>>() {});

		if (receiveMsg == null) {
			onResultListener.onResult(0, null);
		} else if (receiveMsg.getError() != null) {
			Map errorMap = receiveMsg.getError();
			mLog.error("ERROR: " + errorMap.get("code"));
			// Only the error code is handed to the listener; the message is only in the map.
			onResultListener.onResult(0, errorMap.get("code"));
		} else {
			Map payload = (Map) receiveMsg.getPayload();
			// Success also requires the reported file to exist on the device, not only a path in
			// the payload.
			File file = new File((String) payload.get("path"));
			if (!file.exists() ) {
				onResultListener.onResult(0, activity.getString(R.string.network_invalid_receive_data));
			} else {
				onResultListener.onResult(1, payload.get("path"));
			}
		}
	}

	// --------------------------------------------------------------------------------------
	// internal method
	// --------------------------------------------------------------------------------------
	@Deprecated
	private static final String LOADING_POPUP = "loadingPopup";
	private static final String ERROR_CODE = "code";
	private static final String ERROR_MESSAGE = "message";

	/**
	 * The Context is used to resolve the string resource, so it must be non-null.
	 */
	private static Map<String, Object> genErrorMap(Context context, String code, int stringId) {
		return genErrorMap(code, context.getResources().getString(stringId));
	}
	
	/**
	 * The keys are "code" and "message". The URL download reads "code" back from the server's
	 * error map under the same name.
	 */
	protected static Map<String, Object> genErrorMap(String code, String message) {
		Map<String, Object> errorMap = new HashMap<String, Object>();
		errorMap.put(ERROR_CODE, code);
		errorMap.put(ERROR_MESSAGE, message);
		return errorMap;
	}
	
	private static void checkExistFile(Map messageMapPayload) throws FileNotFoundException, NoSuchFieldException {
		// Only "file" is checked when it is present; "files" is looked at only when "file" is
		// absent. For example, file=[] and files=["/missing"] passes, because the empty list has
		// nothing to check. Both values must be ArrayLists, or the cast fails.
		ArrayList<String> singleFileList = (ArrayList<String>) messageMapPayload.get("file");
		ArrayList<String> fileList = (ArrayList<String>) messageMapPayload.get("files");
		
		// The NoSuchFieldException thrown when neither key exists is turned into the "no file
		// payload" error by doUploadWithProgress.
		if(singleFileList == null && fileList == null) {
			throw new NoSuchFieldException();
		} else if(singleFileList != null) {
			for(String path : singleFileList) {
				if(new File(path).exists() == false) {
					throw new FileNotFoundException();
				}
			}
		} else {
			for(String path : fileList) {
				if(new File(path).exists() == false) {
					throw new FileNotFoundException();
				}
			}
		}
	}
	
	// --------------------------------------------------------------------------------------
	// async network
	// --------------------------------------------------------------------------------------
	/**
	 * POST 프로토콜로 CalsaTorMessage 객체를 비동기로 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param msgContainer 서버 통신에 사용될 CalsaTorMessage 객체를 담고 있는 MessageContainer 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, CalsaTorMessage 객체를 반환한다.
	 */
	public static void asyncDoPost(final Activity activity, MessageContainer msgContainer,
			OnResultListener<MessageContainer> onResultListener) {
		asyncDoRequest(activity, METHOD_POST, msgContainer, onResultListener, new TypeReference<CalsaTorMessage<Map>>() {});
	}

	/**
	 * POST 프로토콜로 CalsaTorMessage 객체를 비동기로 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param msgContainer 서버 통신에 사용될 CalsaTorMessage 객체를 담고 있는 MessageContainer 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, CalsaTorMessage 객체를 반환한다.
	 */
	public static void asyncDoPost(final Activity activity, MessageContainer msgContainer,
			OnResultListener<MessageContainer> onResultListener, TypeReference type) {
		asyncDoRequest(activity, METHOD_POST, msgContainer, onResultListener, type);
	}

	/**
	 * POST 프로토콜로 CalsaTorMessage 객체를 비동기로 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param params 서버 통신에 사용될 CalsaTorMessage 객체를 담고 있는 Map 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, CalsaTorMessage 객체를 반환한다.
	 */
	public static void asyncDoPost(final Activity activity, Map<String, Object> params,
			OnResultListener<MessageContainer> onResultListener) {
		asyncDoRequest(activity, METHOD_POST, params, onResultListener, new TypeReference<CalsaTorMessage<Map>>() {});
	}

	/**
	 * POST 프로토콜로 CalsaTorMessage 객체를 비동기로 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param params 서버 통신에 사용될 CalsaTorMessage 객체를 담고 있는 Map 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, CalsaTorMessage 객체를 반환한다.
	 */
	public static void asyncDoPost(final Activity activity, Map<String, Object> params,
			OnResultListener<MessageContainer> onResultListener, TypeReference type) {
		asyncDoRequest(activity, METHOD_POST, params, onResultListener, type);
	}

	/**
	 * POST, GET, PUT, DELETE 중에서 지정된 프로토콜로 CalsaTorMessage 객체를 비동기로 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param method 사용할 프로토콜(METHOD_POST, METHOD_GET, METHOD_PUT, METHOD_DELETE중 한 개)
	 * @param msgContainer 서버 통신에 사용될 CalsaTorMessage 객체를 담고 있는 MessageContainer 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, CalsaTorMessage 객체를 반환한다.
	 */
	public static void asyncDoRequest(Activity activity, int method,
			MessageContainer msgContainer,
			OnResultListener<MessageContainer> onResultListener) {
		asyncDoRequest(activity, method, msgContainer, onResultListener, new TypeReference<CalsaTorMessage<Map>>() {});
	}

	/**
	 * POST, GET, PUT, DELETE 중에서 지정된 프로토콜로 CalsaTorMessage 객체를 비동기로 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param method 사용할 프로토콜(METHOD_POST, METHOD_GET, METHOD_PUT, METHOD_DELETE중 한 개)
	 * @param msgContainer 서버 통신에 사용될 CalsaTorMessage 객체를 담고 있는 MessageContainer 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, CalsaTorMessage 객체를 반환한다.
	 */
	public static void asyncDoRequest(Activity activity, int method,
			MessageContainer msgContainer,
			OnResultListener<MessageContainer> onResultListener, TypeReference type) {
		// This returns at once. The listener is called later from the worker thread.
		NetworkTask.newInstance(method, activity, msgContainer, onResultListener, type);
	}

	/**
	 * POST, GET, PUT, DELETE 중에서 지정된 프로토콜로 CalsaTorMessage 객체를 비동기로 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param method 사용할 프로토콜(METHOD_POST, METHOD_GET, METHOD_PUT, METHOD_DELETE중 한 개)
	 * @param params 서버 통신에 사용될 CalsaTorMessage 객체를 담고 있는 Map 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, CalsaTorMessage 객체를 반환한다.
	 */
	public static void asyncDoRequest(Activity activity, int method,
			Map<String, Object> params,
			OnResultListener<MessageContainer> onResultListener) {
		asyncDoRequest(activity, method, params, onResultListener, new TypeReference<CalsaTorMessage<Map>>() {});
	}

	/**
	 * POST, GET, PUT, DELETE 중에서 지정된 프로토콜로 CalsaTorMessage 객체를 비동기로 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param method 사용할 프로토콜(METHOD_POST, METHOD_GET, METHOD_PUT, METHOD_DELETE중 한 개)
	 * @param params 서버 통신에 사용될 CalsaTorMessage 객체를 담고 있는 Map 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, CalsaTorMessage 객체를 반환한다.
	 */
	public static void asyncDoRequest(Activity activity, int method,
			Map<String, Object> params,
			OnResultListener<MessageContainer> onResultListener, TypeReference type) {
		NetworkTask.newInstance(method, activity, params, onResultListener, type);
	}

	// --------------------------------------------------------------------------------------
	/**
	 * UPLOAD 프로토콜로 CalsaTorMessage 객체를 비동기로 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param params operationName, clusterName, message CalsaTorMessage 객체를 담고 있는 Map 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, CalsaTorMessage 객체를 반환한다.
	 */
	public static void asyncDoUpload(Activity activity, Map<String, Object> params,
			OnResultListener<MessageContainer> onResultListener,
			OnUpdateListener updateListener) {
		// Upload tasks carry no type reference; the upload path always uses
		// CalsaTorMessage<Map>.
		NetworkTask.newInstance(NetworkTask.UPLOAD, activity, params, onResultListener, updateListener);
	}

	/**
	 * DOWNLOAD 프로토콜로 CalsaTorMessage 객체를 비동기로 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param msgContainer 서버 통신에 사용될 CalsaTorMessage 객체를 담고 있는 MessageContainer 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, payload내 path에 서버에서 받은 다운로드 파일의 클라이언트
	 *      경로를 반환한다.
	 */
	public static void asyncDoDownload(Activity activity, MessageContainer msgContainer,
			OnResultListener<Object> onResultListener,
			OnUpdateListener updateListener) {
		NetworkTask.newInstance(NetworkTask.DOWNLOAD, activity, msgContainer, onResultListener, updateListener);
	}

	/**
	 * DOWNLOAD 프로토콜로 CalsaTorMessage 객체를 비동기로 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param params 서버 통신에 사용될 CalsaTorMessage 객체를 담고 있는 Map 객체
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, payload내 path에 서버에서 받은 다운로드 파일의 클라이언트
	 *      경로를 반환한다.
	 */
	public static  void asyncDoDownload(Activity activity, Map<String, Object> params,
			OnResultListener<Object> onResultListener,
			OnUpdateListener updateListener) {
		NetworkTask.newInstance(NetworkTask.DOWNLOAD, activity, params, onResultListener, updateListener);
	}

	/**
	 * DOWNLOAD 프로토콜로 CalsaTorMessage 객체를 비동기로 서버 통신
	 * @param activity 자신을 호출한 Activity
	 * @param url 다운로드 파일의 url 
	 * @param onResultListener 자신을 호출한 Activity에 응답 결과 값을 수신하는 리스너, 다운로드 파일의 클라이언트
	 *      경로를 반환한다.
	 */
	public static void asyncDoDownload(Activity activity, String url,
			OnResultListener<Object> onResultListener,
			OnUpdateListener updateListener) {
		NetworkTask.newInstance(NetworkTask.DOWNLOAD, activity, url, onResultListener, updateListener);
	}
	
	// --------------------------------------------------------------------------------------
	// thread
	// --------------------------------------------------------------------------------------
	static class NetworkTask extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * The task holds the Activity weakly so a pending request does not keep it alive. get()
		 * returns null once the Activity has been collected, and that null is passed on unchanged
		 * to the synchronous methods.
		 */
		WeakReference<Activity> mWeak;
		int mType;
		MessageContainer mContainer;
		Map<String, Object> mParamsMap;
		OnResultListener mListener;
		OnUpdateListener mUpdateListener;
		TypeReference mTypeRef;
		String mUrl;

		/**
		 * These values must stay outside METHOD_POST..METHOD_DELETE (0 to 3). doInBackground uses
		 * that range to decide whether to send a plain request after the switch, so an overlapping
		 * value would make one task send two requests.
		 */
		public static final int UPLOAD = 5;
		public static final int DOWNLOAD = 6;

		static void newInstance(int type, Activity activity, MessageContainer container,
								OnResultListener<MessageContainer> listener, TypeReference typeRef) {
			// THREAD_POOL_EXECUTOR lets tasks run in parallel. With plain execute() they would
			// queue one after another on AsyncTask's serial executor.
			new NetworkTask(type, activity, container, listener, typeRef)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		static void newInstance(int type, Activity activity, Map<String, Object> params,
								OnResultListener listener, TypeReference typeRef) {
			new NetworkTask(type, activity, params, listener, typeRef)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		static void newInstance(int type, Activity activity, MessageContainer container,
								OnResultListener listener, OnUpdateListener updateListener) {
			new NetworkTask(type, activity, container, listener, updateListener)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		static void newInstance(int type, Activity activity, Map<String, Object> params,
								OnResultListener listener, OnUpdateListener updateListener) {
			new NetworkTask(type, activity, params, listener, updateListener)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		static void newInstance(int type, Activity activity, String url,
								OnResultListener listener, OnUpdateListener updateListener) {
			new NetworkTask(type, activity, url, listener, updateListener)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		NetworkTask(int type, Activity activity, MessageContainer container,
					OnResultListener listener, TypeReference typeRef) {
			this.mType = type;
			this.mWeak = new WeakReference<>(activity);
			this.mContainer = container;
			this.mListener = listener;
			this.mTypeRef = typeRef;
		}

		NetworkTask(int type, Activity activity, Map<String, Object> params,
					OnResultListener<MessageContainer> listener, TypeReference typeRef) {
			this.mType = type;
			this.mWeak = new WeakReference<>(activity);
			this.mParamsMap = params;
			this.mListener = listener;
			this.mTypeRef = typeRef;
		}

		NetworkTask(int type, Activity activity, MessageContainer container,
					OnResultListener<MessageContainer> listener, OnUpdateListener updateListener) {
			this.mType = type;
			this.mWeak = new WeakReference<>(activity);
			this.mContainer = container;
			this.mListener = listener;
			this.mUpdateListener = updateListener;
		}

		NetworkTask(int type, Activity activity, Map<String, Object> params,
					OnResultListener<MessageContainer> listener, OnUpdateListener updateListener) {
			this.mType = type;
			this.mWeak = new WeakReference<>(activity);
			this.mParamsMap = params;
			this.mListener = listener;
			this.mUpdateListener = updateListener;
		}

		NetworkTask(int type, Activity activity, String url,
					OnResultListener<MessageContainer> listener, OnUpdateListener updateListener) {
			this.mType = type;
			this.mWeak = new WeakReference<>(activity);
			this.mUrl = url;
			this.mListener = listener;
			this.mUpdateListener = updateListener;
		}

		/**
		 * Every listener call made from here runs on the worker thread, not the UI thread.
		 * Listeners that touch views must post back to the main thread themselves.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// The activity is gone (collected) before the task ran: there is nobody to answer and
			// no context to build the request or its error message with.
			Activity activity = mWeak.get();
			if (activity == null) {
				return false;
			}
			switch (mType) {
				case UPLOAD:
					doUploadWithProgress(activity, mParamsMap, mListener, mUpdateListener);
					break;
				case DOWNLOAD:
					// Each constructor sets only one of container, params map or url, so exactly
					// one branch applies. If several were set, the container would win, then the
					// map.
					if (mContainer != null) {
						doDownloadWithProgress(activity, mContainer, mListener, mUpdateListener);
					} else if (mParamsMap != null) {
						doDownloadWithProgress(activity, mParamsMap, mListener, mUpdateListener);
					} else if (mUrl != null) {
						doDownloadWithProgress(activity, mUrl, mListener, mUpdateListener);
					}
					break;
			}

			// UPLOAD and DOWNLOAD were handled by the switch above. This range check covers only
			// the four request methods (0 to 3), so a task never runs both an upload or download
			// and a plain request. Any new type constant must stay outside 0 to 3.
			if (mType >= METHOD_POST && mType <= METHOD_DELETE) {
				if (mContainer != null) {
					doRequest(activity, this.mType, mContainer, mListener, mTypeRef);
				} else if (mParamsMap != null) {
					doRequest(activity, this.mType, mParamsMap, mListener, mTypeRef);
				}
			}

			// The result is true once the request ran and onPostExecute is not overridden. Callers
			// learn the outcome only through the listener.
			return true;
		}
	}
}
