/*
 * Bottom-sheet dialog around a NumberCodeView for entering the pay password. show(boolean,
 * callback) decides what appears. With a pay password set, it hands the callback to the view and
 * shows the dialog. Without one, it shows a ConfirmDialog leading to PayPasswordFragment instead.
 * attachFragment and clearInput forward to the view.
 */
package cn.telvotro.android.loan.view;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.SubPageAct;
import cn.telvotro.android.loan.fragment.PayPasswordFragment;
import cn.telvotro.android.loan.widgets.numbercodeview.NumberCodeView;

/**
 * 输入交易密码的对话框；未设置交易密码时引导去设置
 */
public class NumberCodeDialog extends Dialog {

    /**
     * Kept to build the ConfirmDialog and start the setup page from show().
     */
    private Context context;
    private NumberCodeView numberCodeView;

    public NumberCodeDialog(Context context) {
        super(context);
        this.context = context;
        // Set up in the constructor rather than onCreate, so numberCodeView is ready for
        // attachFragment and clearInput before the first show. The no-title feature must precede
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_number_code);
        // Called after setContentView so the window spans the screen width and sits at the bottom.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
        numberCodeView = findViewById(R.id.numberCodeView);
        findViewById(R.id.numberCodeCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * @param isSetPayPassword 已设置交易密码时输入密码，否则提示先去设置
     * @param callback         输满六位时回调
     */
    public void show(boolean isSetPayPassword, NumberCodeView.NumberCodeCallback callback) {
        if (isSetPayPassword) {
            numberCodeView.setNumberCodeCallback(callback);
            // The callback is set before showing, so the sixth digit typed always reaches it.
            show();
        } else {
            // The password dialog itself is not shown on this path, only the prompt; cancelling
            // the prompt does nothing.
            new ConfirmDialog(context, R.mipmap.alert_icon, "您还未设置交易密码，请先设置", "去设置", "取消",
                    new ConfirmDialog.ConfirmListener() {
                @Override
                public void onOkClick() {
                    SubPageAct.start(context, PayPasswordFragment.class.getName());
                }

                @Override
                public void onCancel() {
                }
            }).show();
        }
    }

    /**
     * "忘记交易密码"从该页面打开
     */
    public void attachFragment(Fragment fragment) {
        // The forgot-password entry appears once an owner is set, and only while the view's input
        // flag is true.
        numberCodeView.setOwner(fragment);
    }

    /**
     * Empties the typed digits and the boxes, e.g. so the user can retype after a wrong password.
     */
    public void clearInput() {
        numberCodeView.clearInput();
    }
}
