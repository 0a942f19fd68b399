/*
 * Handles the SMS-code step of recovering a login password. The code button requests a code and
 * starts a 60-second countdown, and the submit button sends the typed code to be checked. When the
 * check succeeds, the code is handed to ResetPwdFragment in a new sub page. When a page opened
 * from here returns result 1002, this page passes the same result to its own host and closes. The
 * countdown timer is shared by the send path and o(), which cancels it before delegating to its
 * parent.
 */
package cn.telvotro.android.loan.fragment.password;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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

@ContentView(R.layout.fragment_forget_pwd)
public class ForgetPwdFragment extends BaseFragment {

	@ViewInject(R.id.editText)
	private EditText codeInput;
	@ViewInject(R.id.codeBtn)
	private TextView codeButton;
	/**
	 * Counts down 60 seconds in 1-second ticks and shows the remaining whole seconds on the label.
	 * For example, 59400 ms left gives 59400/1000 = 59, so the label reads 重新获取59. Each tick keeps
	 * the button disabled, and only onFinish re-enables it with the plain label.
	 */
	CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
		public void onTick(long millisUntilFinished) {
			codeButton.setText("重新获取" + millisUntilFinished / 1000);
			codeButton.setEnabled(false);
		}

		public void onFinish() {
			codeButton.setText("重新获取");
			codeButton.setEnabled(true);
		}
	};

	/**
	 * When the trimmed code is empty, no request is sent: a hint is shown, the input is focused
	 * and the method returns false. A return of true only means verifyCode was started, not that
	 * the code passed.
	 */
	private boolean submitCode() {
		boolean started;
		String code = codeInput.getText().toString().trim();
		if (AppUtils.isEmpty(code)) {
			ToastUtil.showToast(getHostActivity(), R.string.hint_enter_sms_code);
			AppUtils.showInputMethod(codeInput);
			started = false;
		} else {
			AppUtils.hideKeyboard(getHostActivity());
			verifyCode(code);
			started = true;
		}
		return started;
	}

	private void sendSmsCode() {
		// The button is disabled before posting, which blocks repeat taps while the request is in
		// flight. Both error branches restore the label and re-enable the button, while success
		// leaves that to the countdown.
		codeButton.setText("发送中…");
		codeButton.setEnabled(false);
		Map<String, String> params = new TreeMap<>();
		ApiClient.postForm("sms/repwd/is_login", params, new EntityProgressCallback<BaseEntity>() {
			@Override
			public void doFailure(BaseEntity entity) {
				ToastUtil.showToast(getHostActivity(), entity.getMsg());
				codeButton.setEnabled(true);
				codeButton.setText("重新获取");
			}

			@Override
			public void doSuccess(BaseEntity entity) {
				if (entity != null) {
					ToastUtil.showToast(getHostActivity(), entity.getMsg());
					//倒计时
					countDownTimer.start();
				} else {
					ToastUtil.showToast(getHostActivity(), R.string.hint_unknown_error);
					codeButton.setEnabled(true);
					codeButton.setText("重新获取");
				}
			}
		});
	}

	private void verifyCode(final String code) {
		// The typed code goes with a fixed action value of 2. The TreeMap keeps both keys in
		// sorted order.
		Map<String, String> params = new TreeMap<>();
		params.put("code", code);
		params.put("action", "2");
		ApiClient.postForm("check/code", params, new EntityProgressCallback<RegisterEntity>() {
			@Override
			public void doFailure(BaseEntity entity) {
				ToastUtil.showToast(getHostActivity(), entity.getMsg());
			}

			@Override
			public void doSuccess(RegisterEntity entity) {
				if (entity != null) {
					// The verified code is forwarded as the code argument, which makes
					// ResetPwdFragment use its SMS-code reset route.
					openResetPage(code);
				} else {
					ToastUtil.showToast(getHostActivity(), R.string.hint_unknown_error);
				}
			}
		});
	}

    private void openResetPage(String code) {
        Bundle args = new Bundle();
        args.putString("className", ResetPwdFragment.class.getName());
        args.putString("code", code);
        SubPageAct.start(this, args);
    }

	@Event({R.id.submitBtn, R.id.codeBtn})
	private void onBtnClick(View view) {
		switch (view.getId()) {
			case R.id.submitBtn:
				submitCode();
				break;
			case R.id.codeBtn:
				sendSmsCode();
				break;
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		forwardToActivity(R.string.title_find_login_pwd);
	}

	@Override
	public void o() {
		countDownTimer.cancel();
		super.o();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ResetPwdFragment sets 1002 through finishWithSuccess. Forwarding it here lets the page
		// that opened this one react in turn.
		if (resultCode == 1002) {
			getHostActivity().setResult(1002);
			getHostActivity().finish();
		}
	}
}
