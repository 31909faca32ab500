/*
 * Holds the settings for a loading dialog: type, spinner or horizontal style, message, maximum, an
 * optional view and a number-format flag. Values are set through the fluent Builder and copied
 * once into public fields by the private constructor.
 */
package calsator.client.core;

import android.view.View;

import java.io.Serializable;

public class LoadingDialog implements Serializable {
    
    /*===========================================================================
    * CONSTANTS
    *---------------------------------------------------------------------------
    */
    public final static int TYPE_DEFAULT = 0;
    /**
     * Negative type codes mark update progress, for the launcher and for a biz app. TYPE_DEFAULT,
     * 0, is also what a builder yields when type() is never called.
     */
    public final static int TYPE_UPDATE_LAUNCHER = -1;
    public final static int TYPE_UPDATE_BIZAPP = -2;
    
    /**
     * STYLE_SPINNER is the builder's default style.
     */
    public final static int STYLE_SPINNER = 0;
    public final static int STYLE_HORIZONTAL = 1;
    
    
    /*===========================================================================
    * PUBLIC ATTRIBUTES AND CLASSES
    *---------------------------------------------------------------------------
    */
    public int type;
    public int style;
    public String message;
    public long max;
    public View view;
    public boolean numberFormat;
    
    /**
     * Copies every builder field, so changes to the builder after build() do not affect this
     * instance.
     */
    private LoadingDialog(Builder builder) {
        this.type = builder.type;
        this.style = builder.style;
        this.max = builder.max;
        this.view = builder.view;
        this.message = builder.message;
        this.numberFormat = builder.numberFormat;
    }
    
    public static Builder builder() {
        return new Builder();
    }
    
    
    public static class Builder {
        
        private int type;
        private int messageId = 0;
        private int style = STYLE_SPINNER;
        /**
         * Stays 0 unless max() is called.
         */
        private long max;
        private View view;
        private String message;
        private boolean numberFormat = false;
        
        public LoadingDialog build() {
            return new LoadingDialog(this);
        }
    
        /**
         * Resolves the resource string at call time through the framework's context, so the
         * framework must already be initialized. Both message overloads write the same field, and
         * the last call wins.
         */
        public Builder message(int messageId) {
            this.message = CalsaTor.get().context().getString(messageId);
            return this;
        }
    
        public Builder type(int type) {
            this.type = type;
            return this;
        }
    
        public Builder style(int style) {
            this.style = style;
            return this;
        }
    
        /**
         * Shortcut for style(STYLE_HORIZONTAL).
         */
        public Builder horizontal() {
            this.style = STYLE_HORIZONTAL;
            return this;
        }
    
        public Builder max(long max) {
            this.max = max;
            return this;
        }
    
        public Builder view(View view) {
            this.view = view;
            return this;
        }
    
        public Builder message(final String message) {
            this.message = message;
            return this;
        }
    
        public Builder numberFormat(boolean numberFormat) {
            this.numberFormat = numberFormat;
            return this;
        }
    
    }
    
}
