package cn.telvotro.android.loan.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.telvotro.android.loan.R;

public class LoadingDialog extends Dialog {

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
		// Each call builds a new dialog, kept only by its caller. It is not displayed here; the
		// caller must call show() on it.
		LoadingDialog dialog = new LoadingDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.layout_custom_progress_dialog);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}

    @Override  
    public void onWindowFocusChanged(boolean hasFocus) {  
  
        // Animates this dialog's own image. The animation restarts on every focus change.
        ImageView loadingImageView = findViewById(R.id.loadingImageView);  

        loadingImageView.startAnimation(AnimationUtils.loadAnimation(context,
        		R.anim.loading_animation));
    }
}
