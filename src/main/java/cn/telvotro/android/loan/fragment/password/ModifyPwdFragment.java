/*
 * Verifies the current login password before a change is allowed. A non-empty input is posted to
 * the password check, and on success this host is finished and ResetPwdFragment is opened with the
 * old password, which selects its old-password reset route. The forget button opens
 * ForgetPwdFragment instead, whose SMS-code flow ends at the same reset page. A 1002 result from a
 * page opened here closes this host.
 */
package cn.telvotro.android.loan.fragment.password;

import android.content.Intent;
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
import cn.telvotro.android.loan.widgets.ToastUtil;

import java.util.Map;
import java.util.TreeMap;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 原密码验证
 */
@ContentView(R.layout.fragment_modify_pwd)
public class ModifyPwdFragment extends BaseFragment {

	@ViewInject(R.id.editText)
	private EditText oldPwdInput;

	/**
	 * When the trimmed input is empty, this shows a hint, refocuses the field and returns false.
	 * Otherwise it hides the keyboard, starts verification and returns true.
	 */
	private boolean submitOldPwd() {
		boolean started;
		String pwd = oldPwdInput.getText().toString().trim();
		if (AppUtils.isEmpty(pwd)) {
			ToastUtil.showToast(getHostActivity(), R.string.hint_enter_current_pwd);
			AppUtils.showInputMethod(oldPwdInput);
			started = false;
		} else {
			AppUtils.hideKeyboard(getHostActivity());
			verifyOldPwd(pwd);
			started = true;
		}
		return started;
	}

	private void verifyOldPwd(final String password) {
		Map<String, String> params = new TreeMap<>();
		params.put("password", password);
		ApiClient.postForm("check/password", params, new EntityProgressCallback<RegisterEntity>() {
			@Override
			public void doFailure(BaseEntity entity) {
				ToastUtil.showToast(getHostActivity(), entity.getMsg());
			}

			@Override
			public void doSuccess(RegisterEntity entity) {
				if (entity != null) {
					// The password that just passed the check is forwarded unchanged, and
					// ResetPwdFragment later sends it back as password_old alongside the new one.
					openResetPage(password);
				} else {
					ToastUtil.showToast(getHostActivity(), R.string.hint_unknown_error);
				}
			}
		});
	}

	private void openResetPage(String oldPassword) {
		// The host is finished first, and the reset page is then started from this fragment. Its
		// arguments are the reset fragment's class name and the old password.
		getHostActivity().finish();
		Bundle args = new Bundle();
		args.putString("className", ResetPwdFragment.class.getName());
		args.putString("password_old", oldPassword);
		SubPageAct.start(this, args);
	}

	@Event({R.id.submitBtn, R.id.forgetPwdBtn})
	private void onBtnClick(View view) {
		switch (view.getId()) {
			case R.id.submitBtn:
				submitOldPwd();
				break;
			case R.id.forgetPwdBtn:
				SubPageAct.start(this, ForgetPwdFragment.class.getName());
				break;
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		forwardToActivity(R.string.title_modify_login_pwd);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ForgetPwdFragment forwards 1002 once its reset page reports it, so this host closes
		// along with the forget flow.
		if (resultCode == 1002) {
			getHostActivity().finish();
		}
	}
}
