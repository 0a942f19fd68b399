/*
 * Two-step check for recovering the trade password. The user requests an SMS code and submits it
 * to "check/code". Only after that succeeds can a bank card number be entered, which is posted
 * together with the code to "check/bank_no". The visibility of codeLayout acts as the step flag:
 * while it is visible, submitBtn taps go to submitCode, and once checkCode's success hides it they
 * go to submitBankCard. On the final success, the card number and code are returned to c() with
 * result 1002 and c() finishes. A back interceptor asks for confirmation before leaving.
 */
package cn.telvotro.android.loan.fragment;

import android.content.Intent;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.SubPageAct;
import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.entity.RegisterEntity;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.view.ConfirmDialog;
import cn.telvotro.android.loan.widgets.ToastUtil;

import java.util.Map;
import java.util.TreeMap;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_find_trader_pwd)
public class FindTradePwdFragment extends BaseFragment {


    @ViewInject(R.id.codeEdt)
    private EditText codeEdit;

    @ViewInject(R.id.bankCardEdt)
    private EditText bankCardEdit;

    @ViewInject(R.id.codeBtn)
    private TextView codeButton;

    @ViewInject(R.id.wrongMsTv)
    private TextView errorText;

    @ViewInject(R.id.codeLayout)
    private FrameLayout codeLayout;

    /**
     * 验证并提交短信验证码
     */
    private void submitCode() {
        String valCode = codeEdit.getText().toString().trim();
        if (AppUtils.isEmpty(valCode)) {
            ToastUtil.showToast(c(), R.string.hint_enter_code);
            AppUtils.showInputMethod(codeEdit);
        } else {
            checkCode(valCode);
        }
    }

    /**
     * 验证银行卡号
     */
    private void submitBankCard() {
        String bankCardNo = bankCardEdit.getText().toString().trim();
        if (AppUtils.isEmpty(bankCardNo)) {
            ToastUtil.showToast(c(), R.string.hint_check_bank);
            AppUtils.showInputMethod(bankCardEdit);
        } else {
            AppUtils.hideKeyboard(c());
            checkBankNo(bankCardNo);
        }
    }

    /**
     * A 60 s countdown with 1 s ticks that keeps codeButton disabled after a code is sent. onTick
     * shows whole seconds by integer division, so 45600 ms gives "重新获取45". onFinish enables the
     * button again.
     */
    CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            codeButton.setText("重新获取" + millisUntilFinished / 1000);
            codeButton.setEnabled(false);
        }

        @Override
        public void onFinish() {
            codeButton.setText("重新获取");
            codeButton.setEnabled(true);

        }
    };


    /**
     * 发送找回交易密码短信验证码
     */
    private void sendSmsCode() {
        // The button is disabled while the request runs, so repeated taps do not send several
        // codes. Each failure path below re-enables it, and on success the countdown keeps it
        // disabled.
        codeButton.setText("发送中…");
        codeButton.setEnabled(false);
        ApiClient.postForm("sms/repaypwd", new TreeMap<String, String>(), new EntityProgressCallback<BaseEntity>() {
            @Override
            public void doFailure(BaseEntity baseEntity) {
                ToastUtil.showToast(FindTradePwdFragment.this.c(), baseEntity.getMsg());
                codeButton.setEnabled(true);
                codeButton.setText("重新获取");
            }

            @Override
            public void doSuccess(BaseEntity baseEntity) {
                if (baseEntity != null) {
                    ToastUtil.showToast(FindTradePwdFragment.this.c(), baseEntity.getMsg());
                    // The countdown starts only after the server accepts the request, so a failed
                    // send does not lock the button for 60 s.
                    countDownTimer.start();
                } else {
                    ToastUtil.showToast(FindTradePwdFragment.this.c(), R.string.hint_unknown_error);
                    codeButton.setEnabled(true);
                    codeButton.setText("重新获取");
                }
            }
        });
    }

    /**
     * 验证短信验证码是否正确
     */
    private void checkCode(String valCode) {
        Map<String, String> params = new TreeMap<>();
        params.put("code", valCode);
        ApiClient.postForm("check/code", params, new EntityProgressCallback<RegisterEntity>() {
            @Override
            public void doFailure(BaseEntity baseEntity) {
                ToastUtil.showToast(FindTradePwdFragment.this.c(), baseEntity.getMsg());
                // The error appears both as a toast and in errorText, which stays visible until a
                // later check succeeds.
                errorText.setText(baseEntity.getMsg());
                errorText.setVisibility(View.VISIBLE);
            }

            @Override
            public void doSuccess(RegisterEntity registerEntity) {
                if (registerEntity != null) {
                    // Switches to the bank card step. codeLayout becomes GONE, so the next
                    // submitBtn tap goes to submitBankCard instead of submitCode.
                    bankCardEdit.setVisibility(View.VISIBLE);
                    codeLayout.setVisibility(View.GONE);
                    errorText.setText("");
                    errorText.setVisibility(View.GONE);
                } else {
                    ToastUtil.showToast(FindTradePwdFragment.this.c(), R.string.hint_unknown_error);
                }
            }
        });
    }


    private void checkBankNo(String bankCardNo) {
        Map<String, String> params = new TreeMap<>();
        params.put("bank_no", bankCardNo);
        // The code is read again from codeEdit, whose text this class never clears, and sent along
        // with the card number.
        params.put("code", codeEdit.getText().toString().trim());
        ApiClient.postForm("check/bank_no", params, new EntityProgressCallback<RegisterEntity>() {
            @Override
            public void doFailure(BaseEntity baseEntity) {
                ToastUtil.showToast(FindTradePwdFragment.this.c(), baseEntity.getMsg());
                errorText.setText(baseEntity.getMsg());
                errorText.setVisibility(View.VISIBLE);

            }

            @Override
            public void doSuccess(RegisterEntity registerEntity) {
                if (registerEntity != null) {
                    Intent intent = new Intent();
                    intent.putExtra("bank_no", bankCardEdit.getText().toString().trim());
                    intent.putExtra("code", codeEdit.getText().toString().trim());
                    // Both values are read again from the fields and returned to the caller under
                    // the extras "bank_no" and "code", with result code 1002.
                    FindTradePwdFragment.this.c().setResult(1002, intent);
                    FindTradePwdFragment.this.c().finish();
                } else {
                    ToastUtil.showToast(FindTradePwdFragment.this.c(), R.string.hint_unknown_error);
                }

            }
        });
    }

    @Event(value = {R.id.submitBtn, R.id.codeBtn})
    private void onBtnClick(TextView view) {
        switch (view.getId()) {

            case R.id.submitBtn:
                if (codeLayout.getVisibility() == View.VISIBLE) {
                    submitCode();
                } else {
                    submitBankCard();
                }
                break;
            case R.id.codeBtn:
                sendSmsCode();
                break;
            default:
                break;
        }

    }

    @Override
    protected void initViews() {
        super.initViews();
        forwardToActivity(R.string.title_find_trader_pwd);

        ((SubPageAct) c()).setBackInterceptor(new SubPageAct.BackInterceptor() {

            @Override
            public boolean intercept() {
                // Always returns true, so leaving the page depends on the dialog: onOkClick
                // finishes c(), and onCancel does nothing.
                ConfirmDialog confirmDialog = new ConfirmDialog(c(), R.mipmap.alert_icon, "确认放弃找回交易密码？", "确定", "取消", new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onOkClick() {
                        c().finish();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                confirmDialog.show();
                return true;
            }
        });
    }

    @Override
    public void o() {
        // Cancelled before super.o(), so no later tick or finish from this timer updates
        // codeButton.
        countDownTimer.cancel();
        super.o();
    }
}
