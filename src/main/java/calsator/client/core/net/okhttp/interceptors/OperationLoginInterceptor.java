package calsator.client.core.net.okhttp.interceptors;

import android.app.Activity;

import calsator.client.Constants;
import calsator.client.actionflow.action.RequestLoginAction;
import calsator.client.core.CalsaTor;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs the device in again before an operations request when the operations auth token has
 * expired. The login service itself and the key exchange (target "secure") pass untouched.
 */
public class OperationLoginInterceptor implements Interceptor {

    private final Activity mActivity;

    public OperationLoginInterceptor(Activity activity) {
        mActivity = activity;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String service = request.url().pathSegments().get(request.url().pathSize() - 1);

        if (Constants.TARGET_NAME_OPERATIONS.equals(request.header(Constants.X_CALSATOR_TARGET))
                && !Constants.SERVICE_ID_LOGIN.equals(service)
                && CalsaTor.get().auth().isExpiredOpAuthToken()) {
            RequestLoginAction login = new RequestLoginAction(new HashMap<>());
            login.setActivity(mActivity);
            login.doDeviceLogin();
        }

        return chain.proceed(request);
    }
}
