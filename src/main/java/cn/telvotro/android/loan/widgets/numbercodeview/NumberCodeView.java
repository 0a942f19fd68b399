/*
 * Six-digit password entry built from an inflated layout of mask boxes, an on-screen number pad
 * and a forgot-password link. Pad clicks arrive in onClick, which changes the code buffer and
 * redraws the boxes through updateBoxes. When the sixth digit is in, it reports the code to the
 * callback. The owner fragment and inputEnabled together decide, in updateForgotView, whether the
 * link shows.
 */
package cn.telvotro.android.loan.widgets.numbercodeview;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.SubPageAct;
import cn.telvotro.android.loan.fragment.FindTradePwdFragment;

/**
 * 六位数字密码输入：六个掩码框加自带的数字键盘（不弹出系统键盘）
 */
public class NumberCodeView extends LinearLayout implements View.OnClickListener {

    /**
     * Sets both the pad's limit and the moment the callback fires.
     */
    public static final int CODE_LENGTH = 6;

    public interface NumberCodeCallback {
        void onInputComplete(String code);
    }

    private ViewGroup boxLayout;
    private TextView forgotView;
    /**
     * The digits typed so far, never more than CODE_LENGTH; only del or clearInput shortens it.
     */
    private StringBuilder code = new StringBuilder();
    private NumberCodeCallback callback;
    /**
     * Fragment that opens the forgot-password page and gets its result; while it is null the link
     * stays hidden.
     */
    private Fragment owner;
    /**
     * True while the code typed is the existing password, the one that can be forgotten. False
     * while a new password is being set: the "forgot" entry is hidden, the pad still takes digits.
     */
    private boolean inputEnabled = true;

    public NumberCodeView(Context context) {
        this(context, null);
    }

    public NumberCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_number_code, this, true);
        boxLayout = findViewById(R.id.codeBoxLayout);
        forgotView = findViewById(R.id.forgotPayPwdTv);
        forgotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The owner receives FindTradePwdFragment's 1002 result (bank_no, code)
                SubPageAct.start(owner, FindTradePwdFragment.class.getName());
            }
        });
        // 键盘的每个键以tag标明：数字或"del"
        ViewGroup padLayout = findViewById(R.id.numberPadLayout);
        // Walks two levels, pad then rows, so every child of the pad must be a ViewGroup. Keys
        // without a tag get no listener and stay inert.
        for (int i = 0; i < padLayout.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) padLayout.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                View key = row.getChildAt(j);
                if (key.getTag() != null) {
                    key.setOnClickListener(this);
                }
            }
        }
        // No owner exists yet, so the link starts hidden.
        updateForgotView();
    }

    @Override
    public void onClick(View key) {
        // The key's tag is its value: "del", or the digit to append as typed.
        String tag = key.getTag().toString();
        if ("del".equals(tag)) {
            // A delete on an empty code is ignored.
            if (code.length() > 0) {
                code.deleteCharAt(code.length() - 1);
                updateBoxes();
            }
        } else if (code.length() < CODE_LENGTH) {
            // Reached only below six digits, so further digits are ignored until one is deleted or
            // clearInput runs.
            code.append(tag);
            updateBoxes();
            // Fires once, on the sixth digit: with "12345" typed, tapping 6 sends "123456". The
            // code stays in place afterwards; the caller clears it through clearInput.
            if (code.length() == CODE_LENGTH && callback != null) {
                callback.onInputComplete(code.toString());
            }
        }
    }

    private void updateBoxes() {
        // One box per child of boxLayout: the first code.length() boxes show a dot and the rest
        // are blank, so three digits fill boxes 0 to 2.
        for (int i = 0; i < boxLayout.getChildCount(); i++) {
            ((TextView) boxLayout.getChildAt(i)).setText(i < code.length() ? "●" : "");
        }
    }

    private void updateForgotView() {
        // Shown only with an owner to return to and while inputEnabled is true.
        forgotView.setVisibility(owner != null && inputEnabled ? View.VISIBLE : View.GONE);
    }

    public void setNumberCodeCallback(NumberCodeCallback callback) {
        this.callback = callback;
    }

    public void clearInput() {
        code.setLength(0);
        updateBoxes();
    }

    /**
     * Changes only the forgot link; the pad keeps working either way.
     */
    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
        updateForgotView();
    }

    /**
     * 设置"忘记交易密码"的发起页面
     */
    public void setOwner(Fragment owner) {
        this.owner = owner;
        updateForgotView();
    }
}
