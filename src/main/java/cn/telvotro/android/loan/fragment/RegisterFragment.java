/*
 * Handles both account registration and password reset; the boolean under "arg0", read in
 * onCreate, chooses the mode. The code button checks the phone and calls sendCode, which locks the
 * button and starts a 60-second countdown on success. The submit button runs validateAndSubmit,
 * which checks the fields and sends them through submitRegistration. The resetPassword flag picks
 * the SMS and submit paths, the title and the button text, and what happens after success. A new
 * account stores its token and login flag and finishes with result 1002; a reset shows the server
 * message and just finishes. The countdown is cancelled in o before the superclass call.
 */
package cn.telvotro.android.loan.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.SubPageAct;
import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.callback.WebHelper;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.entity.RegisterEntity;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.util.PrefsUtil;
import cn.telvotro.android.loan.util.Validator;
import cn.telvotro.android.loan.widgets.ToastUtil;

import java.util.TreeMap;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_register)
public class RegisterFragment extends BaseFragment {

    @ViewInject(R.id.phoneEdt)
    private EditText phoneEt;
    @ViewInject(R.id.passwordEdt)
    private EditText passwordEt;
    @ViewInject(R.id.codeEdt)
    private EditText codeEt;
    @ViewInject(R.id.codeBtn)
    private TextView codeBtn;
    @ViewInject(R.id.submitBtn)
    private TextView submitBtn;
    @ViewInject(R.id.checkbox)
    private CheckBox protocolCheckBox;
    @ViewInject(R.id.protocolLayout)
    private LinearLayout protocolLayout;
    /**
     * Read from argument "arg0"; stays false when there are no arguments, which means register
     * mode.
     */
    private boolean resetPassword;
    /**
     * Read from "isBackToLogin"; when true, initViews installs a back handler that opens the login
     * page.
     */
    private boolean backToLogin;

    /**
     * Counts down 60 s in 1 s ticks. l is the remaining time in milliseconds, so integer division
     * shows whole seconds: 42500 ms is shown as 42.
     */
    CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        public void onTick(long l) {
            codeBtn.setText("重新获取" + l / 1000);
            // The button is disabled again on every tick, so a checkbox click that enables it
            // during the count is undone at the next tick.
            codeBtn.setEnabled(false);
        }

        public void onFinish() {
            codeBtn.setText("重新获取");
            codeBtn.setEnabled(true);
        }
    };

    /**
     * Checks the phone, then the code, then the password, and stops at the first failure with a
     * toast and the keyboard on that field. Returns true only when the request has been sent.
     */
    private boolean validateAndSubmit() {
        // Every value is trimmed, so a password made only of spaces counts as empty and is
        // rejected.
        String phone = phoneEt.getText().toString().trim();
        String password = passwordEt.getText().toString().trim();
        String code = codeEt.getText().toString().trim();
        if (!Validator.isValidPhone(phone)) {
            ToastUtil.showToast(getActivity(), R.string.hint_enter_phone);
            AppUtils.showInputMethod(phoneEt);
        } else if (AppUtils.isEmpty(code)) {
            ToastUtil.showToast(getActivity(), R.string.hint_enter_code);
            AppUtils.showInputMethod(codeEt);
        } else if (AppUtils.isEmpty(password)) {
            ToastUtil.showToast(getActivity(), R.string.hint_set_password);
            AppUtils.showInputMethod(passwordEt);
        } else {
            AppUtils.hideKeyboard(getActivity());
            submitRegistration(phone, password, code);
            return true;
        }
        return false;
    }

    private void finishWithSuccess() {
        getActivity().setResult(1002);
        getActivity().finish();
    }

    private void sendCode(final String phone) {
        // The button is locked before the request. It is unlocked only on failure or an empty
        // reply; on success the countdown keeps it disabled until onFinish.
        codeBtn.setText("发送中…");
        codeBtn.setEnabled(false);
        TreeMap<String, String> params = new TreeMap<>();
        params.put("mobile", phone);
        // resetPassword picks the SMS path for a reset or for a new registration; the mobile is
        // the only parameter.
        ApiClient.postForm(resetPassword ? "sms/repwd" : "sms/register", params, new EntityProgressCallback<BaseEntity>() {
            @Override
            public void doSuccess(BaseEntity entity) {
                if (entity != null) {
                    ToastUtil.showToast(getActivity(), entity.getMsg());
                    countDownTimer.start();
                } else {
                    ToastUtil.showToast(getActivity(), R.string.hint_unknown_error);
                    codeBtn.setEnabled(true);
                    codeBtn.setText("重新获取");
                }
            }

            @Override
            public void doFailure(BaseEntity entity) {
                ToastUtil.showToast(getActivity(), entity.getMsg());
                codeBtn.setEnabled(true);
                codeBtn.setText("重新获取");
            }
        });
    }

    private void submitRegistration(final String phone, String password, String code) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("mobile", phone);
        params.put("code", code);
        params.put("password", password);
        ApiClient.postForm(resetPassword ? "user/repwd" : "user", params, new EntityProgressCallback<RegisterEntity>() {
            @Override
            public void doSuccess(RegisterEntity entity) {
                if (entity != null) {
                    // userId and mobile are stored in both modes; only a new registration stores
                    // the token and the login flag.
                    PrefsUtil.putString("userId", entity.getId());
                    PrefsUtil.putString("mobile", phone);
                    if (!resetPassword) {
                        PrefsUtil.putString("token", entity.getToken());
                        PrefsUtil.putBoolean("is_login", true);
                        finishWithSuccess();
                    } else {
                        ToastUtil.showToast(getActivity(), entity.getMsg());
                        // A reset finishes without a result code, unlike finishWithSuccess, which
                        // reports 1002.
                        getActivity().finish();
                    }
                } else {
                    ToastUtil.showToast(getActivity(), R.string.hint_unknown_error);
                }
            }

            @Override
            public void doFailure(BaseEntity entity) {
                ToastUtil.showToast(getActivity(), entity.getMsg());
            }

        });
    }

    @Event({R.id.submitBtn, R.id.codeBtn, R.id.checkbox, R.id.protocolTv})
    private void onBtnClick(View view) {
        switch (view.getId()) {
            case R.id.submitBtn:
                validateAndSubmit();
                break;
            case R.id.codeBtn:
                String phone = phoneEt.getText().toString().trim();
                if (!Validator.isValidPhone(phone)) {
                    ToastUtil.showToast(getActivity(), R.string.hint_enter_phone);
                    AppUtils.showInputMethod(phoneEt);
                } else {
                    sendCode(phone);
                    AppUtils.showInputMethod(codeEt);
                }
                break;
            case R.id.checkbox:
                // Both buttons follow the agreement checkbox, so unchecking it blocks both code
                // requests and submission.
                submitBtn.setEnabled(protocolCheckBox.isChecked());
                codeBtn.setEnabled(protocolCheckBox.isChecked());
                break;
            case R.id.protocolTv:
                WebHelper.openUrl(getActivity(), "http://www.lender.example/topic/user_register_protocol");
                break;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        forwardToActivity(resetPassword ? R.string.title_reset_password : R.string.title_register);

        submitBtn.setText(resetPassword ? R.string.btn_ok : R.string.title_register);

        // Installed only when isBackToLogin was set. On back it opens the login page, closes this
        // screen and returns true.
        if (backToLogin) {
            ((SubPageAct) getActivity()).setBackInterceptor(new SubPageAct.BackInterceptor() {
                @Override
                public boolean intercept() {
                    SubPageAct.start(getActivity(), LoginFragment.class.getName());
                    getActivity().finish();
                    return true;
                }
            });
        }
        if (resetPassword) {
            // Reset mode pre-fills the last stored mobile and hides the agreement row.
            phoneEt.setText(PrefsUtil.getString("mobile"));
            protocolLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            resetPassword = bundle.getBoolean("arg0");
            backToLogin = bundle.getBoolean("isBackToLogin");
        }
    }

    @Override
    public void o() {
        // The timer is cancelled first, so no later onTick or onFinish updates codeBtn.
        countDownTimer.cancel();
        super.o();
    }
}
