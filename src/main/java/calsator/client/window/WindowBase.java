/*
 * Abstract base for window views: a FrameLayout built with a WindowService, which it keeps and
 * hands back through getWindowService(). Each lifecycle callback (create, resume, pause, destroy,
 * locale change, keyboard show and hide) only writes a debug log here, so subclasses override the
 * ones they need. It also holds a property map and an animation code, both set from outside and
 * read back unchanged.
 */
package calsator.client.window;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import calsator.client.service.WindowService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WindowBase extends FrameLayout {
    private static final Logger mLog = LoggerFactory.getLogger(WindowBase.class);

    /**
     * Animation codes for setWindowAnimations; nothing in this class reads their meaning, and any
     * int is accepted without a range check.
     */
    public static final int ANI_NONE = 0;
    public static final int ANI_FROM_LEFT = 1;
    public static final int ANI_FROM_RIGHT = 2;
    public static final int ANI_FROM_TOP = 3;
    public static final int ANI_FROM_BOTTOM = 4;
    public static final int ANI_FADE_IN = 5;
    
    protected int mAnimationType;
    /**
     * Null until setProperties is called; the caller's map is stored as is, so the caller's later
     * changes show through properties().
     */
    protected Map<String, Object> mProperties;
    
    private final WindowService mWindowService;
    

    public WindowBase(Context context, WindowService service) {
        super(context);
        mWindowService = service;
    }

    /**
     * The params argument is not read here; subclasses receive both the Activity and the
     * WindowParams for the window.
     */
    public void onCreate(Activity activity, WindowParams params) {
        if (mLog.isDebugEnabled()) {
            mLog.debug("onCreate");
        }
    }
    
    public WindowService getWindowService() {
        return mWindowService;
    }

    public void onResume() {
        if (mLog.isDebugEnabled()) {
            mLog.debug("onResume");
        }
    }
    
    public void onPause() {
        if (mLog.isDebugEnabled()) {
            mLog.debug("onPause");
        }
    }
    
    public void onDestroy() {   
        if (mLog.isDebugEnabled()) {
            mLog.debug("onDestroy");
        }
    }
    
    public void onSystemLocaleChanged() {
        if (mLog.isDebugEnabled()) {
            mLog.debug("onSystemLocaleChanged");
        }
    }
    
    public void onShowKeyboard() {
        if (mLog.isDebugEnabled()) {
            mLog.debug("onShowKeyboard");
        }
    }
    
    public void onHideKeyboard() {
        if (mLog.isDebugEnabled()) {
            mLog.debug("onHideKeyboard");
        }
    }
    
    /**
     * Multiplies by the display density and casts, which cuts toward zero: 10.5 dp at density 2.0
     * gives 21, and 10.3 dp at density 1.5 gives 15 (15.45 cut).
     */
    protected int dpToPixel(float dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * 상태를 넣어준다.
     */
    public void setProperties(Map<String, Object> properties) {
        mProperties = properties;
    }
    
    /**
     * 저장해둔 상태를 가져온다.
     * @deprecated {@link #properties()} use instead
     */
    @Deprecated
    public Map<String, Object> getProperties() {
        return mProperties;
    }
    
    /**
     * 저장해둔 상태를 가져온다.
     */
    public Map<String, Object> properties() {
        return mProperties;
    }
    
    public void setWindowAnimations(int type) {
        mAnimationType = type;
    }
    
    public int windowAnimations() {
        return mAnimationType;
    }
    
    /**
     * This default reports the back press as not handled by the window.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Null here, not an empty array, stands for no required permissions, so callers must check for
     * null.
     */
    public String[] requiredPermissions() {
        return null;
    }
}
