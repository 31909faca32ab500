/*
 * Fetches the server configuration changed since the stored lastUpdatedDate and, when the server
 * marks it as updated and ConfigChecker accepts it, applies it and saves it with the new date in
 * preferences. execute needs an auth token and then continues whenever the result counts as a
 * network result. retrieveConfiguration returns successMap on every path (null response, server
 * error shown in an alert, no payload, no update flag, rejected config), so configuration problems
 * never stop the flow.
 */
package calsator.client.actionflow.action;

import com.fasterxml.jackson.core.type.TypeReference;

import calsator.android.core.R;
import calsator.client.Constants;
import calsator.client.ErrorCode;
import calsator.client.configuration.Config;
import calsator.client.core.ConfigChecker;
import calsator.client.core.Dialog;
import calsator.client.core.CalsaTor;
import calsator.client.core.NetworkDelegate;
import calsator.client.core.interfaces.IActionController;
import calsator.client.core.interfaces.RetryActionBase;
import calsator.client.core.net.Network;
import calsator.client.domain.CalsaTorMessage;
import calsator.client.util.JsonUtils;
import calsator.operations.common.domain.RetrieveConfigurationResponse;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateConfigurationAction extends RetryActionBase implements IActionController {

    private static final Logger mLog = LoggerFactory.getLogger(UpdateConfigurationAction.class);

    public UpdateConfigurationAction(Map<String, Object> options) {
        super(options);
    }

    @Override
    public void execute() {
        if (!hasAuthToken()) {
            doErrorAction(ErrorCode.ACTION_NOT_FOUND_AUTHTOKEN);
            return;
        }

        Map<String, Object> result = retrieveConfiguration();

        if (isNetworkResult(result)) {
            doNextAction(mActivity);
        } else {
            doErrorAction(result);
        }
    }

    @Override
    public int getLoadingScreenId() {
        return R.string.updateconfiguration_loading;
    }

    @Override
    public void onDestroy() {
    }

    private Map<String, Object> retrieveConfiguration() {
        CalsaTorMessage message = new CalsaTorMessage();

        // An unparsable stored date is logged, and the request falls back to 0.
        long lastUpdatedDate = 0;

        try {
            lastUpdatedDate = Long.parseLong(CalsaTor.get().preference("lastUpdatedDate", "0"));
        } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
        }

        Map<String, Object> requestData = new HashMap<String, Object>();

        requestData.put("lastUpdatedDate", lastUpdatedDate);
        message.setPayload(requestData);

        // Error handling is always off for this call; the skip-error policy only removes the
        // retries.
        Network.Builder builder = Network.op().service(Constants.SERVICE_ID_RETRIEVE_CONFIGURATION).retry(Constants.RETRY_COUNT)
                                         .errorHandling(false).body(message);

        if (isSkipErrorPolicy()) {
            builder.retry(0);
        }

        message = NetworkDelegate.get().net(mActivity)
                                          .post(builder.build(), new TypeReference<CalsaTorMessage<RetrieveConfigurationResponse>>() {
                                          });

        if (message == null) {
            return successMap();
        }

        if (message.getError() != null) {
            Map<String, Object> error = message.getError();

            mLog.error("ERROR " + error.get("code") + "\n" + error.get("message"));

            alert(Dialog.builder().title("Error configuration.json (server)")
                        .message((String) error.get("message")));

            return successMap();
        }

        RetrieveConfigurationResponse responseData =
                (RetrieveConfigurationResponse) message.getPayload();

        if (responseData == null) {
            return successMap();
        }

        if (!responseData.isUpdatedFlag()) {
            return successMap();
        }

        Config newConfig = responseData.getConfiguration();

        // If the checker rejects the config, nothing is applied or stored, and the old
        // lastUpdatedDate is sent again next time.
        if (!ConfigChecker.checkConfig(mActivity, "Error configuration.json (server)", newConfig)) {
            return successMap();
        }

        CalsaTor.get().setConfiguration(newConfig);

        if (mLog.isDebugEnabled()) {
            mLog.debug("UPDATED CONFIGURATION");
        }

        // Save failures are only logged. The config applied above stays in effect, and if the date
        // is not saved the next request sends the older date.
        try {
            CalsaTor.get().setPreference("serverConfigData", JsonUtils.toString(newConfig));
            CalsaTor.get().setPreference("lastUpdatedDate", responseData.getLastUpdatedDate());
        } catch (Exception e) {
            mLog.error("ERROR: " + e.getMessage());
        }

        return successMap();
    }
}
