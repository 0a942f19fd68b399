/*
 * Collects a new login password and submits it by one of two routes chosen from the page
 * arguments. With password_old it calls the old-password reset; otherwise, with a code, it calls
 * the SMS-code reset. Both values are read once in onCreate. Success and a confirmed back-press
 * both finish the host with result 1002, which the opening pages act on. A back interceptor on
 * SubPageAct turns the back key into a confirmation dialog.
 */
package cn.telvotro.android.loan.fragment.password;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.SubPageAct;
import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.entity.RegisterEntity;
import cn.telvotro.android.loan.fragment.BaseFragment;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.view.ConfirmDialog;
import cn.telvotro.android.loan.widgets.ToastUtil;

import java.util.Map;
import java.util.TreeMap;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 重置密码
 */
@ContentView(R.layout.fragment_reset_pwd)
public class ResetPwdFragment extends BaseFragment {

	@ViewInject(R.id.editText)
	private EditText newPwdInput;
	/**
	 * Filled from the page arguments in onCreate: ModifyPwdFragment supplies oldPwd and
	 * ForgetPwdFragment supplies smsCode.
	 */
	private String oldPwd, smsCode;

	private boolean submitNewPwd() {
		boolean started;
		String pwd = newPwdInput.getText().toString().trim();
		if (AppUtils.isEmpty(pwd)) {
			ToastUtil.showToast(getHostActivity(), R.string.hint_set_new_pwd);
			AppUtils.showInputMethod(newPwdInput);
			started = false;
		} else {
			AppUtils.hideKeyboard(getHostActivity());
			// oldPwd takes precedence when both are present. When neither is present, no request
			// is sent, yet the method still returns true after hiding the keyboard.
			if (AppUtils.isNotEmpty(oldPwd)) {
				resetPassword(pwd);
			} else if (AppUtils.isNotEmpty(smsCode)) {
				resetPasswordByCode(pwd);
			}
			started = true;
		}
		return started;
	}

    /**
     * Shared by both success callbacks and the dialog's confirm button, so each of these exits
     * reports 1002 to the page that opened this one.
     */
    private void finishWithSuccess() {
        getHostActivity().setResult(1002);
        getHostActivity().finish();
    }

	private void resetPassword(String newPassword) {
		Map<String, String> params = new TreeMap<>();
		params.put("password", newPassword);
		params.put("password_old", oldPwd);
		// The old password travels with the new one in a single form, and this callback is built
		// with the host activity.
		ApiClient.postForm("user/reset_password", params, new EntityProgressCallback<RegisterEntity>(getHostActivity()) {
			@Override
			public void doFailure(BaseEntity entity) {
				ToastUtil.showToast(getHostActivity(), entity.getMsg());
			}

			@Override
			public void doSuccess(RegisterEntity entity) {
				if (entity != null) {
					ToastUtil.showToast(getHostActivity(), entity.getMsg());
                    finishWithSuccess();
				} else {
					ToastUtil.showToast(getHostActivity(), R.string.hint_unknown_error);
				}
			}
		});
	}

	private void resetPasswordByCode(String newPassword) {
		Map<String, String> params = new TreeMap<>();
		params.put("code", smsCode);
		params.put("password", newPassword);
		// Sends the code that earlier passed check/code in ForgetPwdFragment, together with the
		// new password.
		ApiClient.postForm("user/repwd/is_login", params, new EntityProgressCallback<RegisterEntity>(getHostActivity()) {
			@Override
			public void doFailure(BaseEntity entity) {
				ToastUtil.showToast(getHostActivity(), entity.getMsg());
			}

			@Override
			public void doSuccess(RegisterEntity entity) {
				if (entity != null) {
					ToastUtil.showToast(getHostActivity(), entity.getMsg());
                    finishWithSuccess();
				} else {
					ToastUtil.showToast(getHostActivity(), R.string.hint_unknown_error);
				}
			}
		});
	}

	@Event({R.id.submitBtn, R.id.forgetPwdBtn})
	private void onBtnClick(View view) {
		switch (view.getId()) {
			case R.id.submitBtn:
				submitNewPwd();
				break;
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		forwardToActivity(R.string.title_modify_login_pwd);
		((SubPageAct) getHostActivity()).setBackInterceptor(new SubPageAct.BackInterceptor() {
			@Override
			public boolean intercept() {
				// Returning true reports the back press as intercepted. The page then waits on the
				// dialog: confirm finishes with 1002, and cancel does nothing.
				new ConfirmDialog(getHostActivity(), R.mipmap.alert_icon, "确认放弃修改登录密码？", "确定", "取消",
						new ConfirmDialog.ConfirmListener() {
							@Override
							public void onOkClick() {
                                finishWithSuccess();
							}

							@Override
							public void onCancel() {

							}
						}).show();
				return true;
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the arguments are null, both fields stay null and submitNewPwd sends nothing.
		Bundle args = getArgs();
		if (args != null) {
			oldPwd = args.getString("password_old");
			smsCode = args.getString("code");
		}
	}
}
