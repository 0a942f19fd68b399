/*
 * Collects a phone number and password, checks them and posts them to auth/login. On success it
 * stores the id, token, mobile and a logged-in flag in preferences and ends with result 1002. The
 * register and forgot-password buttons both open RegisterFragment, differ only in the arg0 flag,
 * and then finish this screen. When started with backToExit, the back button is hidden and back
 * presses are intercepted, so that two presses within two seconds exit the process.
 */
package cn.telvotro.android.loan.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.SubPageAct;
import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.entity.RegisterEntity;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.util.PrefsUtil;
import cn.telvotro.android.loan.util.Validator;
import cn.telvotro.android.loan.widgets.ToastUtil;

import java.util.Map;
import java.util.TreeMap;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 登录界面
 */
@ContentView(R.layout.fragment_login)
public class LoginFragment extends BaseFragment {
    @ViewInject(R.id.phoneEdt)
    private EditText phoneEdt;

    @ViewInject(R.id.passwordEdt)
    private EditText passwordEdt;

    /**
     * Time of the last back press that showed the exit toast. Starting at zero means the first
     * press always shows it.
     */
    private long lastBackPressTime = 0L;

    @Event({R.id.submitBtn, 2131493025, R.id.registerBtn, R.id.forgetPwdBtn})
    private void onBtnClick(View v) {
        Bundle bundle = null;
        switch (v.getId()) {
            case R.id.submitBtn:
                validateInput();
                break;

            case R.id.registerBtn:// 注册
                bundle = new Bundle();
                bundle.putString("className", RegisterFragment.class.getName());
                // arg0 is false for register and true for forgot-password below; both set
                // isBackToLogin, and this screen finishes right after starting the next one.
                bundle.putBoolean("arg0", false);
                bundle.putBoolean("isBackToLogin", true);
                SubPageAct.start(this, bundle);
                c().finish();
                break;

            case R.id.forgetPwdBtn:// 忘记密码
                bundle = new Bundle();
                bundle.putString("className", RegisterFragment.class.getName());
                bundle.putBoolean("arg0", true);
                bundle.putBoolean("isBackToLogin", true);
                SubPageAct.start(this, bundle);
                c().finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        forwardToActivity(R.string.title_login);

        Bundle args = b();
        if (args != null) {
            boolean backToExit = args.getBoolean("backToExit");
            if (backToExit) {
                // 隐藏后退按钮，添加退出按钮拦截器
                ((SubPageAct) c()).setBackButtonVisible(false);
                ((SubPageAct) c()).setBackInterceptor(new SubPageAct.BackInterceptor() {
                    @Override
                    public boolean intercept() {
                        // Two presses within 2000 ms exit the app. For example, a press at 0 ms
                        // shows the toast and stores the time, a press at 1500 ms finishes and
                        // calls System.exit(0), and a press at 2500 ms would show the toast again.
                        if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
                            lastBackPressTime = System.currentTimeMillis();
                            ToastUtil.showToast(LoginFragment.this.c(), R.string.again_exit);
                        } else {
                            LoginFragment.this.c().finish();
                            System.exit(0); // 完全退出程序
                        }
                        // Returns true in both branches.
                        return true;
                    }
                });
            }
        }
    }

    private boolean validateInput() {
        final String mobile = phoneEdt.getText().toString().trim();
        // The password is trimmed too, so leading or trailing spaces are never sent.
        final String password = passwordEdt.getText().toString().trim();

        if (!Validator.isValidPhone(mobile)) {
            ToastUtil.showToast(c(), R.string.hint_enter_phone);
            AppUtils.showInputMethod(phoneEdt);
        } else if (AppUtils.isEmpty(password)) {
            ToastUtil.showToast(c(), R.string.hint_enter_password);
            AppUtils.showInputMethod(passwordEdt);
        } else {
            AppUtils.hideKeyboard(c());
            login(mobile, password);
            return true;
        }
        return false;
    }

    private void finishWithLoginResult() {
        // Result 1002 matches the code LoanFragment sets and checks.
        c().setResult(1002);
        c().finish();
    }

    /**
     * 登录
     */
    private void login(final String mobile, String password) {
        final Map<String, String> params = new TreeMap<>();
        params.put("mobile", mobile);
        params.put("password", password);

        ApiClient.postForm("auth/login", params, new EntityProgressCallback<RegisterEntity>(c()) {
            @Override
            public void doSuccess(RegisterEntity response) {
                // All four preferences are written before finishWithLoginResult, so the token and
                // the logged-in flag are in place before the screen ends.
                if (response != null) {
                    // 用户id
                    PrefsUtil.putString("userId", response.getId());
                    // 用户token
                    PrefsUtil.putString("token", response.getToken());
                    // 用户手机号
                    PrefsUtil.putString("mobile", mobile);
                    // 保存是否已登录标志
                    PrefsUtil.putBoolean("is_login", true);
                    finishWithLoginResult();
                } else {
                    ToastUtil.showToast(LoginFragment.this.c(), R.string.hint_unknown_error);
                }
            }

            @Override
            public void doFailure(BaseEntity response) {
                // Shows the server's message for a failed login.
                ToastUtil.showToast(LoginFragment.this.c(), response.getMsg());
            }
        });
    }
}
