/*
 * Fetches the expected resource hashes from the server for the installed bizapps. onLoad builds a
 * request listing each installed bizapp's id and version, posts it through NetworkDelegate with
 * retries, and returns the resources from the response payload. An empty bizapp list returns an
 * empty result with no network call, and error responses become exceptions.
 */
package calsator.client.security;

import android.accounts.NetworkErrorException;
import android.app.Activity;

import com.fasterxml.jackson.core.type.TypeReference;

import calsator.client.Constants;
import calsator.client.ErrorCode;
import calsator.client.core.CalsaTor;
import calsator.client.core.NetworkDelegate;
import calsator.client.core.db.BizApp;
import calsator.client.core.net.Network;
import calsator.client.domain.BizAppVersion2;
import calsator.client.domain.CalsaTorMessage;
import calsator.client.security.interfaces.IHashLoader;
import calsator.operations.common.domain.BizAppHashMasterRequest;
import calsator.operations.common.domain.BizAppHashMasterResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class BizAppHashLoader implements IHashLoader {

    private final Activity mActivity;

    public BizAppHashLoader(Activity activity) {
        mActivity = activity;
    }

    @Override
    public List<ResourceHash> onLoad() throws Exception {


        CalsaTorMessage<BizAppHashMasterRequest> requestMessage = new CalsaTorMessage<>();

        BizAppHashMasterRequest requestObject = bizAppHashRequest();

        // With no installed bizapps there is nothing to verify, so no request is sent.
        if (requestObject.getBizAppVersions().size() == 0 ) {
            return new ArrayList<>();
        }

        requestMessage.setPayload(requestObject);

        Network.Builder builder = Network.op()
                .service(Constants.SERVICE_ID_REQUEST_BIZ_APP_RESOURCE)
                .retry(Constants.RETRY_COUNT)
                .body(requestMessage);

        CalsaTorMessage<BizAppHashMasterResponse> response = NetworkDelegate.get().net(mActivity).post(builder.build(), new TypeReference<CalsaTorMessage<BizAppHashMasterResponse>>(){});

        // A timeout error code becomes TimeoutException and any other error code
        // NetworkErrorException; ForgeryDetector.populateResourceHashes catches either and returns
        // "false".
        if (response.getError() != null) {
            if (ErrorCode.NETWORK_TIMEOUT_EXCEED.equals((String) response.getError().get("code"))) {
                throw new TimeoutException(ErrorCode.NETWORK_TIMEOUT_EXCEED);
            } else {
                throw new NetworkErrorException(ErrorCode.NETWORK_INVALID_RECEIVE_DATA);
            }
        }
        return response.getPayload().getResources();
    }

    /**
     * Creates one BizAppVersion2 entry for each bizapp in the local resource list, in the same
     * order.
     */
    private BizAppHashMasterRequest bizAppHashRequest() {
        BizAppHashMasterRequest requestObject = new BizAppHashMasterRequest();

        List<BizApp> lstBizApp = CalsaTor.get().resource().bizAppList();

        List<BizAppVersion2> lstBizAppVersion = new ArrayList<BizAppVersion2>();

        for( BizApp each : lstBizApp) {
            BizAppVersion2 bizAppVersion = new BizAppVersion2();
            bizAppVersion.setBizAppId(each.bizappId);
            bizAppVersion.setVersion(each.version);
            lstBizAppVersion.add(bizAppVersion);
        }
        requestObject.setBizAppVersions(lstBizAppVersion);
        return requestObject;
    }
}
