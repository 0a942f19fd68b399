/*
 * Builds short toasts from the app's ui_toast layout, centred and offset 200 px down, with text
 * taken from a resource id or a CharSequence. makeToast returns the toast unshown so callers can
 * change it further, while both showToast overloads build and show it in one step.
 */
package cn.telvotro.android.loan.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.telvotro.android.loan.R;

/**
 * Inflating with a null root drops the layout parameters of ui_toast's root view.
 */
@SuppressLint("InflateParams")
public class ToastUtil {

	public static void showToast(Context context, int strId) {
		Toast toast = makeToast(context, context.getResources().getText(strId));
		toast.show();
	}

	public static void showToast(Context context, CharSequence charSequence) {
		Toast toast = makeToast(context, charSequence);
		toast.show();
	}

	public static Toast makeToast(Context context, CharSequence charSequence) {
		Toast toast = new Toast(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.ui_toast, null);
		toast.setView(view);

		// ui_toast must contain a TextView with the id android.R.id.message, or setText has no
		// view to write to.
		TextView tv = view.findViewById(android.R.id.message);
		tv.setText(charSequence);
		toast.setGravity(Gravity.CENTER, 0, 200);
		toast.setDuration(Toast.LENGTH_SHORT);
		return toast;
	}

}
