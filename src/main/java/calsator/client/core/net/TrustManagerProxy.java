/*
 * Wraps the platform's default X509 trust manager and, when a server chain fails it, asks the user
 * on the UI thread whether to go on. checkServerTrusted runs on a connection thread, posts
 * showSslDialog to the Activity and polls the shared mConfirmed flag every 500 ms until a dialog
 * button sets it together with mConfirmResult. A chain accepted with the checkbox ticked is stored
 * as its SHA-256 fingerprint in the sslCertDialog preference and later passes without a dialog.
 * Without an Activity, a failed server check becomes a CertificateException.
 */
package calsator.client.core.net;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import calsator.android.core.R;
import calsator.client.core.Dialog;
import calsator.client.core.DialogDelegate;
import calsator.client.core.CalsaTor;
import calsator.client.core.interfaces.LoadingDialogBase;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrustManagerProxy implements X509TrustManager {

    private static final Logger mLog = LoggerFactory.getLogger(TrustManagerProxy.class);

    private final Activity mActivity;
    private X509TrustManager mTrustManager;
    /**
     * Written by the dialog buttons on the UI thread and polled by checkServerTrusted; reset to
     * false before each dialog so an earlier answer cannot end the next wait.
     */
    private boolean mConfirmed = false;
    /**
     * Outcome of the latest dialog; only NEGATIVE makes checkServerTrusted fail, so an accepted
     * chain leaves it POSITIVE.
     */
    private ConfirmResult mConfirmResult = ConfirmResult.NONE;

    public static X509TrustManager newInstance(Activity activity) {
        return new TrustManagerProxy(activity);
    }

    private TrustManagerProxy(Activity activity) {
        mActivity = activity;
        initX509TrustManager();
    }

    /**
     * A null KeyStore makes the factory use the system default trust store; the first
     * X509TrustManager found is kept. If none is found or setup throws, mTrustManager stays null,
     * so both check methods throw and getAcceptedIssuers returns an empty array.
     */
    private void initX509TrustManager() {
        try {
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            for (TrustManager trustManager : trustManagers) {
                if (trustManager instanceof X509TrustManager) {
                    mTrustManager = (X509TrustManager) trustManager;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        // Client checks have no dialog fallback: a rejection from the default manager propagates
        // directly.
        if (mTrustManager == null) {
            mLog.error("ERROR: mTrustManager == null");
            throw new CertificateException("mTrustManager == null");
        } else {
            mTrustManager.checkClientTrusted(x509Certificates, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        if (mTrustManager == null) {
            mLog.error("ERROR: mTrustManager == null");
            throw new CertificateException("mTrustManager == null");
        } else {
            try {
                mTrustManager.checkServerTrusted(x509Certificates, authType);
            } catch (Exception e) {
                // The fingerprint is needed both to compare with the remembered value and to store
                // it, so it is computed once before branching; an encoding error here propagates
                // as a CertificateException.
                final String fingerprint = fingerprint(x509Certificates);
                if (mActivity == null) {
                    throw new CertificateException(e);
                } else if (CalsaTor.get().preference("sslCertDialog", "0").equals(fingerprint)) {
                    if (mLog.isDebugEnabled()) {
                        mLog.debug("Ignore Server Trusted");
                    }
                } else {
                    mConfirmed = false;
                    // If this ran on the UI thread, runOnUiThread would show the dialog at once
                    // and the loop below would then block that thread, so no button could ever be
                    // pressed; the check must run on a background thread.
                    mActivity.runOnUiThread(() -> showSslDialog(fingerprint));
                    // wait until the user answers the confirmation dialog
                    while (!mConfirmed) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException interruptedException) {
                            mLog.error("ERROR: " + interruptedException.getMessage());
                        }
                    }
                    if (mConfirmResult == ConfirmResult.NEGATIVE) {
                        throw new CertificateException(e);
                    }
                }
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        if (mTrustManager == null) {
            return new X509Certificate[0];
        } else {
            return mTrustManager.getAcceptedIssuers();
        }
    }

    /**
     * The chain's SHA-256 in Base64, under which a chain the user chose to trust is remembered.
     */
    private static String fingerprint(X509Certificate[] x509Certificates) throws CertificateException {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Certificates are hashed in array order, so the same certificates in a different
            // order give a different fingerprint.
            for (X509Certificate certificate : x509Certificates) {
                digest.update(certificate.getEncoded());
            }
            // NO_WRAP keeps the 32-byte digest as one 44-character line, matching the value stored
            // in the preference.
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }
    }

    /**
     * Runs on the UI thread. Hides the loading dialog and shows the confirmation view; each button
     * records the answer, sets mConfirmed to release the waiting checkServerTrusted, and calls
     * setAwait(false) to undo the setAwait(true) made here.
     */
    private void showSslDialog(String fingerprint) {
        LoadingDialogBase.setAwait(true);
        DialogDelegate.get().loading(mActivity).hide();
        final View view = LayoutInflater.from(mActivity).inflate(R.layout.hone_ssl_confirm_dialog, null);
        CheckBox checkBox = view.findViewById(R.id.check);
        Button negativeButton = view.findViewById(R.id.negative);
        Button positiveButton = view.findViewById(R.id.positive);
        final AlertDialog dialog = DialogDelegate.get().alert(mActivity).show(Dialog.builder().view(view).build());
        negativeButton.setOnClickListener((button) -> {
            mConfirmed = true;
            mConfirmResult = ConfirmResult.NEGATIVE;
            // The alert delegate may return null, so dismissal is guarded.
            if (dialog != null) {
                dialog.dismiss();
            }
            LoadingDialogBase.setAwait(false);
        });
        positiveButton.setOnClickListener((button) -> {
            // Only a ticked checkbox remembers the chain, replacing any fingerprint stored before;
            // an unticked accept applies to this check alone.
            if (checkBox.isChecked()) {
                CalsaTor.get().setPreference("sslCertDialog", fingerprint);
            }
            mConfirmed = true;
            mConfirmResult = ConfirmResult.POSITIVE;
            if (dialog != null) {
                dialog.dismiss();
            }
            LoadingDialogBase.setAwait(false);
        });
    }

    private enum ConfirmResult {
        NONE, POSITIVE, NEGATIVE
    }
}
