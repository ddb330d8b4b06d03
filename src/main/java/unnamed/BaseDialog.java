package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.fentaria.backup.xuyu.R;

/**
 * Base of the app's dialogs, on the same contract as {@link BaseDialog2}: subclasses give the layout
 * and {@link #init()}; the width is {@link #setWidthScale()} of the screen. Java, so Kotlin callers
 * can read the owning activity both as {@code activity} and {@code getActivity()}.
 */
public abstract class BaseDialog extends Dialog {

    private final Activity activity;

    public BaseDialog(Activity context) {
        super(context, R.style.BaseNewDialog);
        this.activity = context;
    }

    public abstract int getContentViewId();

    public abstract void init();

    public float setWidthScale() {
        return 0.85f;
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getContentViewId());
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            float scale = setWidthScale();
            if (scale <= 0) {
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            } else if (scale >= 1) {
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
            } else {
                params.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * scale);
            }
            params.dimAmount = 0.5f;
            window.setAttributes(params);
        }
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        init();
    }
}
