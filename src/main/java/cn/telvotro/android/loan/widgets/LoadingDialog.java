package cn.telvotro.android.loan.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.telvotro.android.loan.R;

public class LoadingDialog extends Dialog {

	private static LoadingDialog sInstance = null;
	private Context context;

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	/**
	 * @param context
	 *            the context to show
	 * @return custom progress loading dialog
	 */
	public static LoadingDialog show(Context context) {
		// Each call builds a new dialog and replaces the static one. It is not displayed here; the
		// caller must call show() on it.
		sInstance = new LoadingDialog(context, R.style.CustomProgressDialog);
		sInstance.setContentView(R.layout.layout_custom_progress_dialog);
		sInstance.getWindow().getAttributes().gravity = Gravity.CENTER;
		return sInstance;
	}

    @Override  
    public void onWindowFocusChanged(boolean hasFocus) {  
  
        // Animates this dialog's own image. The animation restarts on every focus change.
        ImageView loadingImageView = (ImageView) findViewById(R.id.loadingImageView);  

        loadingImageView.startAnimation(AnimationUtils.loadAnimation(context,
        		R.anim.loading_animation));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A dismissed dialog is no longer kept, nor the activity it was built on.
        if (sInstance == this) {
            sInstance = null;
        }
    }
}
