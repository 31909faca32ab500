/*
 * Logs in to or out of a named target over the network and keeps the returned auth token in the
 * CalsaTor auth store, keyed by the target name from the request context. Both flows post
 * synchronously through doPost and pass the message container to the listener with 1 for success
 * or 0 for failure. The async variants run the same flows in an AsyncTask, so there the listener
 * is called on the background thread, not the UI thread.
 */
package calsator.client.deviceapis;

import android.app.Activity;
import android.os.AsyncTask;

import com.fasterxml.jackson.core.type.TypeReference;

import calsator.client.Constants;
import calsator.client.core.CalsaTor;
import calsator.client.core.NetworkDelegate;
import calsator.client.core.interfaces.NetworkBase;
import calsator.client.core.listener.OnResultListener;
import calsator.client.core.net.Network;
import calsator.client.domain.CalsaTorMessage;
import calsator.client.domain.MessageContainer;

import java.lang.ref.WeakReference;
import java.util.Map;

public class DAPAuthentication {

    public static void doLogin(final Activity activity, MessageContainer authRequest, final OnResultListener<Object> resultListener) {
        // This blocks until the post returns; asyncDoLogin runs the same flow off the calling
        // thread.
        MessageContainer messageContainer = doPost(activity, authRequest);

        if (messageContainer.getMessage().getError() != null) {
            resultListener.onResult(0, messageContainer);
            return;
        }

        Object payload = messageContainer.getMessage().getPayload();
        // The payload is taken to be a string map holding the token under KEY_AUTH_TOKEN.
        // targetName comes from the request context that doPost copies into the response.
        @SuppressWarnings("unchecked")
        Map<String, String> tokenMap = (Map<String, String>) payload;

        String token = tokenMap.get(Constants.KEY_AUTH_TOKEN);
        String targetName = (String) messageContainer.getContext().get("targetName");

        if (token == null) {
            resultListener.onResult(0, messageContainer);
            return;
        }
        CalsaTor.get().auth().setAuthToken(targetName, token);
        resultListener.onResult(1, messageContainer);
    }

    public static void doLogout(final Activity activity, MessageContainer authRequest, final OnResultListener<Object> resultListener) {
        String targetName = (String) authRequest.getContext().get("targetName");
        String authToken = CalsaTor.get().auth().getAuthToken(targetName);

        // With no token stored there is nothing to revoke remotely: the entry is cleared, no
        // request is sent, and the original request is returned with code 0.
        if (authToken == null || authToken.equals("")) {
            CalsaTor.get().auth().removeAuthToken(targetName);
            resultListener.onResult(0, authRequest);
            return;
        }

        MessageContainer mc = doPost(activity, authRequest);

        // On a server error the stored token is kept, so a later logout can try again.
        if (mc.getMessage().getError() != null) {
            resultListener.onResult(0, mc);
            return;
        }

        CalsaTor.get().auth().removeAuthToken(targetName);
        resultListener.onResult(1, mc);
    }

    public static void asyncDoLogin(final Activity activity, MessageContainer authRequest, final OnResultListener<Object> resultListener) {
        AuthenticationTask.newInstance(AuthenticationTask.LOGIN, activity, authRequest, resultListener);
    }

    public static void asyncDoLogout(final Activity activity, MessageContainer authRequest, final OnResultListener<Object> resultListener) {
        AuthenticationTask.newInstance(AuthenticationTask.LOGOUT, activity, authRequest, resultListener);
    }

    private static MessageContainer doPost(final Activity activity, MessageContainer authRequest) {
        Network.Builder builder = Network.hub(authRequest);
        NetworkBase net = NetworkDelegate.get().net(activity);
        CalsaTorMessage authMessage = net.post(builder.build(), new TypeReference<CalsaTorMessage<Map>>() {
        });
        // The response is paired with the request's context so callers can still read values such
        // as targetName.
        return new MessageContainer(authRequest.getContext(), authMessage);
    }

    static class AuthenticationTask extends AsyncTask<Void, Integer, Boolean> {

        public static final int LOGIN    = 1;
        public static final int LOGOUT   = 0;

        int mType;
        /**
         * The activity is held weakly so a pending task does not keep it alive; the value passed
         * on may be null if it has been collected.
         */
        WeakReference<Activity> mWeak;
        MessageContainer mRequest;
        OnResultListener<Object> mListener;

        /**
         * Creates and starts a new task on each call.
         */
        static void newInstance(int type, Activity activity, MessageContainer request, OnResultListener<Object> listener) {
            new AuthenticationTask(type, activity, request, listener).execute();
        }

        AuthenticationTask(int type, Activity activity, MessageContainer request, OnResultListener<Object> listener) {
            mType = type;
            mWeak = new WeakReference<>(activity);
            mRequest = request;
            mListener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            switch (mType) {
                case LOGIN:
                    DAPAuthentication.doLogin(mWeak.get(), mRequest, mListener);
                    break;
                // Any type other than LOGIN runs a logout.
                default:
                    DAPAuthentication.doLogout(mWeak.get(), mRequest, mListener);
                    break;

            }
            // Results reach the caller through the listener, so the task itself returns nothing.
            return null;
        }
    }
}
