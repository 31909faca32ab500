/*
 * Full-screen popup dialog with positive and negative buttons that reports which one was pressed.
 */
package calsator.client.window;

import android.content.Context;
import android.view.View;

import calsator.android.core.R;
import calsator.client.service.WindowService;

public class DefaultPopupWindow extends PopupWindowBase implements View.OnClickListener {
    public DefaultPopupWindow(Context context, WindowService service) {
        super(context, service);
        setContentView(R.layout.default_native_popup_layout);

        setFullscreen();

        // findViewById finds these buttons because setContentView has already inflated the layout
        // into the dialog.
        mDialog.findViewById(R.id.hone_native_positive_button).setOnClickListener(this);
        mDialog.findViewById(R.id.hone_native_negative_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the listener runs. Result code 1 carries true for the
        // positive button and false for any other view.
        dismiss();
        if (mListener != null) {
            mListener.onResult(1, v.getId() == R.id.hone_native_positive_button);
        }
    }
}
