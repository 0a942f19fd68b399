/*
 * Keeps the icon, texts and listener from the constructor and applies them in onCreate, once the
 * layout exists. Clicks on OK and on cancel both come to the one onClick, which tells them apart
 * by view id, reports to the listener and then dismisses.
 */
package cn.telvotro.android.loan.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvotro.android.loan.R;

/**
 * A dialog with an icon, a message, an OK button and, unless cancelText is null, a cancel button.
 * A button click calls the listener and then closes the dialog. It closes only through its buttons.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

    public interface ConfirmListener {
        void onOkClick();

        void onCancel();
    }

    private int iconRes;
    private String msg, okText, cancelText;
    private ConfirmListener listener;

    /**
     * listener is called without a null check in onClick, so it must be given.
     */
    public ConfirmDialog(Context context, int iconRes, String msg, String okText, String cancelText,
            ConfirmListener listener) {
        super(context);
        this.iconRes = iconRes;
        this.msg = msg;
        this.okText = okText;
        this.cancelText = cancelText;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView; Android refuses window features once content has been
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        // With the back key and outside taps doing nothing, the listener always hears one of its
        // two callbacks before the dialog goes.
        setCancelable(false);

        ((ImageView) findViewById(R.id.confirm_icon)).setImageResource(iconRes);
        ((TextView) findViewById(R.id.confirm_msg)).setText(msg);
        TextView okBtn = findViewById(R.id.confirm_ok);
        okBtn.setText(okText);
        okBtn.setOnClickListener(this);
        TextView cancelBtn = findViewById(R.id.confirm_cancel);
        // Only null hides the cancel button and its divider; an empty string still shows an empty
        // button.
        if (cancelText == null) {
            cancelBtn.setVisibility(View.GONE);
            findViewById(R.id.confirm_btn_divider).setVisibility(View.GONE);
        } else {
            cancelBtn.setText(cancelText);
            cancelBtn.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.confirm_ok) {
            listener.onOkClick();
        } else {
            // Any click other than OK comes from the cancel button, the only other view given this
            // listener.
            listener.onCancel();
        }
        // Dismissed after the listener runs, so a listener that opens another page does so while
        // the dialog is still showing.
        dismiss();
    }
}
