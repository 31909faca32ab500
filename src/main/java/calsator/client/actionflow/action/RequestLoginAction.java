/*
 * Logs the device in to the server, stores the returned auth token and device id, and hands the
 * two secret keys to the resource and biz app key providers named in the config. execute()
 * continues the flow on success or passes the error map to doErrorAction.
 */
package calsator.client.actionflow.action;

import com.fasterxml.jackson.core.type.TypeReference;

import calsator.android.core.R;
import calsator.client.Constants;
import calsator.client.ErrorCode;
import calsator.client.core.CalsaTor;
import calsator.client.core.NetworkDelegate;
import calsator.client.core.interfaces.RetryActionBase;
import calsator.client.core.net.Network;
import calsator.client.domain.CalsaTorMessage;
import calsator.client.security.crypto.ResourceKeyProvider;
import calsator.client.util.HexUtils;
import calsator.operations.common.domain.DeviceLoginRequest;
import calsator.operations.common.domain.DeviceLoginResponse;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestLoginAction extends RetryActionBase {

	private static final Logger mLog = LoggerFactory.getLogger(RequestLoginAction.class);
	
	public RequestLoginAction(Map<String, Object> properties) { super(properties); }

	@Override
	public void execute() {
		Map<String, Object> result = this.doDeviceLogin();
		if(this.isNetworkResult(result)) {
			this.doNextAction(mActivity);
		} else {
			this.doErrorAction(result);
		}
	}
	
	@Override
	public int getLoadingScreenId() {
		return R.string.requestlogin_loading;
	}
	
	/**
	 * Returning false keeps the network layer's error handling and RETRY_COUNT retries in
	 * doDeviceLogin; returning true turns both off.
	 */
	@Override
	protected boolean isSkipErrorPolicy() {
		return false;
	}
	
	public Map<String, Object> doDeviceLogin() {
		CalsaTorMessage requestData = new CalsaTorMessage<DeviceLoginRequest>();
		requestData.setPayload(new DeviceLoginRequest());

		Network.Builder builder = Network.op()
				.service(Constants.SERVICE_ID_LOGIN).retry(Constants.RETRY_COUNT).body(requestData);
		if(this.isSkipErrorPolicy()) { builder.errorHandling(false).retry(0); }

		CalsaTorMessage<DeviceLoginResponse> result = 
				NetworkDelegate.get().net(mActivity).post(builder.build(), new TypeReference<CalsaTorMessage<DeviceLoginResponse>>() {});
				
		if(result == null) {
			mLog.error("ERROR: response == null");
			return this.errorMap("");
		}

		// A transport or server error map is returned unchanged.
		if(result.getError() != null) { return result.getError(); }
		
		DeviceLoginResponse response = result.getPayload();
		if(response == null) { mLog.error("ERROR: LoginData == null"); return this.errorMap(ErrorCode.NETWORK_INVALID_RECEIVE_DATA); }
		
		// A code starting with "E" is an error, e.g. "E100" becomes errorMap("E100", message).
		if(response.getCode() != null && response.getCode().startsWith("E")) {
			return this.errorMap(response.getCode(), response.getMessage());
		}
		
		if(response.getAuthToken() == null) {
			mLog.error("ERROR: AuthToken == null"); 
			return this.errorMap(ErrorCode.NETWORK_INVALID_RECEIVE_DATA); 
		}

		// The token and device id are stored before the keys are set, so they stay stored even if
		// setting a key throws.
		CalsaTor.get().auth().setAuthToken("operations", response.getAuthToken());
		CalsaTor.get().setPreference("deviceId", response.getDeviceId());
		
		// The hex key strings are converted to bytes; the cast requires each named provider to be
		// a ResourceKeyProvider.
		String keyProviderName = CalsaTor.get().config().json().getResourceEncryption().getKeyProviderName();
		ResourceKeyProvider keyProvider = (ResourceKeyProvider)CalsaTor.get().encryption().getKeyProvider(keyProviderName);
		keyProvider.setKey(HexUtils.convertToBytes(response.getResourceSecretKey()));
		
		if(mLog.isDebugEnabled()) { mLog.debug("RequestLogin setKey"); }

		keyProviderName = CalsaTor.get().config().json().getBizAppEncryption().getKeyProviderName();
		keyProvider = (ResourceKeyProvider)CalsaTor.get().encryption().getKeyProvider(keyProviderName);
		keyProvider.setKey(HexUtils.convertToBytes(response.getBizAppSecretKey()));

		return this.successMap();
	}
	
	@Override
	public void onDestroy() {

	}
}
