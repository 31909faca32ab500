package calsator.client.core;

import android.content.DialogInterface;
import android.view.View;

import calsator.android.core.R;
import calsator.client.core.listener.OnResultListener;

import java.io.Serializable;

/**
 * You use this class to specify alert dialog or confirm dialog fields.
 * <p>This class initializes via <code>builder()</code> function
 * <p>Initially if you set set title, message at least.
 * <p>If you need confirm dialog, events will return to OnResultListener when yes,no button is pressed.
 * <p><code>Dialog.builder().title(String title).message(String message).listener(OnResultListener confirmListener).finish().cancelable(boolean cancelable).view(View customView).object(Object object).type(int index).positiveText(Strign yesButtonText).negativeText(String noButtonText)</code>.
 *
 * @see Dialog#builder()
 */
@SuppressWarnings("serial")
public class Dialog implements Serializable {

    /**
     * Dialog type (default).
     */
    public static final int TYPE_DEFAULT = -9999999;

    /**
     * Title string.
     */
    public String title;

    /**
     * Message string.
     */
    public String message;

    /**
     * Positive button text if you need confirm dialog.
     */
    public String positiveText;

    /**
     * Negative button text if you need confirm dialog.
     */
    public String negativeText;

    /**
     * Set true if you need finish activity when Dialog dismisses
     */
    public boolean finish;

    /**
     * Whether dialog can cancel by outside-touch judgement.
     */
    public boolean cancelable;

    /**
     * CustomView of dialog.
     */
    public View view;

    /**
     * Object which used for delivery arbitrary data to call-back listener.
     */
    public Object object;

    /**
     * Dialog type. It will be used of discriminate a called-back event.
     * <p><b>Note</b> : Be used in combination with the OnResultListener If the event is being called-back from outer source
     *
     */
    public int type;

    /**
     * Listener which receives the result of the dialog.
     */
    public OnResultListener<DialogInterface> listener;

    /**
     * If set true(and the value of <code>finish</code> is also true), kill current process when finishActivity.
     *
     */
    public boolean processKill;

    /**
     * Each text field takes its resource id when the id is nonzero and the plain string otherwise,
     * so an id always wins over a string, whatever order the builder calls came in. For example,
     * title(R.string.x).title("Hi") shows the resource text. Resolving an id needs
     * CalsaTor.setContext() to have run, because context() is null until then.
     */
    private Dialog(Builder builder) {
        this.type = builder.type;
        this.view = builder.view;
        this.finish = builder.finish;
        this.object = builder.object;
        this.cancelable = builder.cancelable;
        this.listener = builder.listener;
        this.processKill = builder.processKill;

        // Get localized title string.
        if (builder.titleId != 0) {
            // The string is read from resources here, at build time, in the locale the application
            // context has at that moment.
            this.title = CalsaTor.get().context().getString(builder.titleId);
        } else {
            this.title = builder.title;
        }

        // Get localized message string.
        if (builder.messageId != 0) {
            this.message = CalsaTor.get().context().getString(builder.messageId);
        } else {
            this.message = builder.message;
        }

        // Get localized negative text string.
        if (builder.negativeTextId != 0) {
            this.negativeText = CalsaTor.get().context().getString(builder.negativeTextId);
        } else {
            this.negativeText = builder.negativeText;
        }

        // Get localized positive text string.
        if (builder.positiveTextId != 0) {
            this.positiveText = CalsaTor.get().context().getString(builder.positiveTextId);
        } else {
            this.positiveText = builder.positiveText;
        }
    }

    /**
     * Creates a new builder of Dialog.
     *
     * @return new Builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The <code>Dialog</code> builder class to create instance in convenient way.
     *
     * @see Dialog
     */
    public static class Builder {

        /**
         * Each text has a string and an id. An id of 0 means it was not set, and 0 is never a
         * valid Android resource id.
         */
        private String title, message, positiveText, negativeText;
        private int titleId, messageId, positiveTextId, negativeTextId;

        private boolean finish, cancelable, processKill;
        private Object object;

        private View view;
        private OnResultListener<DialogInterface> listener;

        private int type;

        public Builder() {
            // TYPE_DEFAULT is the value callers get back when type() was never called, so they can
            // tell it from their own type codes.
            this.type = Dialog.TYPE_DEFAULT;
            this.titleId = this.messageId = this.positiveTextId = this.negativeTextId = 0;
            // These match Java's field defaults and are written out so the "0 means unset" rule is
            // visible.
            this.finish = this.cancelable = this.processKill = false;
        }

        /**
         * This function is what used to generate new dialog with the specified builder.
         *
         * @return new Dialog
         */
        public Dialog build() {
            // Each call returns a new Dialog. The builder is not reset, so building twice gives
            // two dialogs with the same settings.
            return new Dialog(this);
        }

        /**
         * Sets the type of dialog.
         * <p> Type of dialog will be used to identify title and message in a specified context
         * when dialog's returning-events are called-back.</p>
         *
         * @param type {@link Dialog#TYPE_DEFAULT}
         * @return this
         */
        public Builder type(int type) {
            this.type = type;
            return this;
        }

        /**
         * Sets the title.
         *
         * @param titleId title id
         * @return this
         */
        public Builder title(int titleId) {
            this.titleId = titleId;
            return this;
        }

        /**
         * Sets the title and message for error.
         * <p> Set error title and message.</p>
         *
         * @param messageId error message id
         * @return this
         */
        public Builder error(int messageId) {
            // This sets the title id, so it overrides any title(String) given before or after. The
            // message id then takes precedence over a message string.
            this.titleId = R.string.button_error;
            this.messageId = messageId;
            return this;
        }

        /**
         * Sets the title and message for error.
         * <p> Set error title and message.</p>
         *
         * @param message error message
         * @return this
         */
        public Builder error(String message) {
            // The title still comes from the error resource. The string message is shown only if
            // no message id was set, because a nonzero messageId takes precedence.
            this.titleId = R.string.button_error;
            this.message = message;
            return this;
        }

        /**
         * Sets the message of the popup.
         *
         * @param messageId message id
         * @return this
         */
        public Builder message(int messageId) {
            this.messageId = messageId;
            return this;
        }

        /**
         * Sets the text to positive button.
         *
         * @param positiveTextId positive text id
         * @return this
         */
        public Builder positiveText(int positiveTextId) {
            this.positiveTextId = positiveTextId;
            return this;
        }

        /**
         * Sets the text to negative button.
         *
         * @param negativeTextId negative text id
         * @return this
         */
        public Builder negativeText(int negativeTextId) {
            this.negativeTextId = negativeTextId;
            return this;
        }

        /**
         * Sets the custom view on dialog.
         *
         * @param view custom view
         * @return this
         */
        public Builder view(View view) {
            this.view = view;
            return this;
        }

        /**
         * Sets the title.
         *
         * @param title title
         * @return this
         */
        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /**
         * Sets the message of the popup.
         *
         * @param message message
         * @return this
         */
        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Sets the object which is passed to the call-back listener.
         *
         * @param object object
         * @return this
         */
        public Builder object(Object object) {
            this.object = object;
            return this;
        }

        /**
         * Sets the text to positive button.
         *
         * @param positiveText positive text
         * @return this
         */
        public Builder positiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        /**
         * Sets the text to negative button.
         *
         * @param negativeText negative text
         * @return this
         */
        public Builder negativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        /**
         * Sets flag of finish current activity when dialog dismiss.
         *
         * @return this
         */
        public Builder finish() {
            // There is no way to clear this flag once it is set. processKill is read together with
            // finish.
            this.finish = true;
            return this;
        }

        /**
         * Set a flag to indicate whether this dialog can be canceled by touching
         * the outside of the dialog space.
         *
         * @param cancelable cancelable
         * @return this
         */
        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Set a flag to indicate whether this dialog kills current process when the <code>finish</code> value is true.
         * If so, process killing occurs when current activity is destroyed.
         *
         * @see Dialog.Builder#finish()
         * @return this
         */
        public Builder processKill() {
            // This has no effect on its own. It is meant to be used together with finish().
            this.processKill = true;
            return this;
        }

        /**
         * Set up proper event listener use this dialog.
         *
         * @param listener confirm listener
         * @return this
         */
        public Builder listener(OnResultListener<DialogInterface> listener) {
            this.listener = listener;
            return this;
        }

    }
}
