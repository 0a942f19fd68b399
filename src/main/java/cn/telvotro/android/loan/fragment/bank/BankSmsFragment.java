/*
 * Second step of binding a bank card: it takes the values forwarded by BankInfoFragment, sends an
 * SMS code to the given mobile, and posts the entered code with the card details to
 * user/bank_cards. onCreate reads the Bundle keys, initViews shows the optional note, and taps go
 * to sendSmsCode or submit. A 60-second CountDownTimer keeps codeBtn disabled between sends. A
 * successful bind stores the returned bank_card in PrefsUtil and closes the page with result code
 * 1002.
 */
package cn.telvotro.android.loan.fragment.bank;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.telvotro.android.loan.LoanAct;
import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.entity.BankAddResultEntity;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.fragment.BaseFragment;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.util.PrefsUtil;
import cn.telvotro.android.loan.widgets.ToastUtil;

import java.util.Map;
import java.util.TreeMap;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 绑定银行卡：短信页
 */
@ContentView(R.layout.fragment_bank3)
public class BankSmsFragment extends BaseFragment {
    @ViewInject(R.id.noteTv)
    private TextView noteTv;
    @ViewInject(R.id.editText)
    private EditText codeEdt;
    @ViewInject(R.id.codeBtn)
    private TextView codeBtn;

    /**
     * Filled from the arguments in onCreate and sent to the server unchanged; a missing key leaves
     * the field null.
     */
    private String cardNo;
    private String mobile;
    private String note;
    private String bankId;
    private String provinceId, cityId, subBankId;

    /**
     * Runs 60000 ms in 1000 ms ticks, and each tick shows the whole seconds left: 42500 ms
     * remaining shows "重新获取42". The button stays disabled until onFinish enables it again.
     */
    CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onFinish() {
            codeBtn.setText("重新获取");
            codeBtn.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            codeBtn.setText("重新获取" + millisUntilFinished / 1000);
            codeBtn.setEnabled(false);
        }
    };

    @Override
    protected void initViews() {
        super.initViews();
        forwardToActivity(Integer.valueOf(R.string.title_bank));
        // The note row shows only when the forwarded note is non-empty.
        if (AppUtils.isNotEmpty(note)) {
            noteTv.setText(note);
            noteTv.setVisibility(View.VISIBLE);
        } else {
            noteTv.setVisibility(View.GONE);
        }
    }

    @Event(value = {R.id.submitBtn, R.id.codeBtn})
    private void onBtnClick(View view) {
        switch (view.getId()) {
            case R.id.submitBtn:
                submit();
                break;
            case R.id.codeBtn:
                sendSmsCode();
                break;
        }
    }

    /**
     * Only checks that the code is non-empty; true means the bind request was sent, not that it
     * succeeded.
     */
    private boolean submit() {
        boolean isOk = false;
        String code = codeEdt.getText().toString().trim();
        if (AppUtils.isEmpty(code)) {
            ToastUtil.showToast(getActivity(), R.string.hint_enter_sms_code);
            AppUtils.showInputMethod(codeEdt);
        } else {
            AppUtils.hideKeyboard(getActivity());
            bindBankCard(code);
            isOk = true;
        }
        return isOk;
    }

    /**
     * Sets LoanAct.needRefresh before finishing; result code 1002 also makes BankInfoFragment's
     * onActivityResult close its own page.
     */
    private void finishWithResult() {
        LoanAct.needRefresh = true;
        getActivity().setResult(1002);
        getActivity().finish();
    }

    /**
     * The button is disabled before the request so it can't be tapped again while a send is
     * pending. A failure or a null reply re-enables it at once, while a success starts the
     * countdown, which keeps it disabled.
     */
    private void sendSmsCode() {
        codeBtn.setText("发送中…");
        codeBtn.setEnabled(false);
        Map<String, String> params = new TreeMap<>();
        params.put("mobile", mobile);
        params.put("card_no", cardNo);
        ApiClient.postForm("sms/bindcard", params,
                new EntityProgressCallback<BaseEntity>() {
                    @Override
                    public void doFailure(BaseEntity entity) {
                        ToastUtil.showToast(getActivity(), entity.getMsg());
                        codeBtn.setEnabled(true);
                        codeBtn.setText("重新获取");
                    }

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
                });
    }

    /**
     * Province, city and sub-branch ids are put into the map even when null, which happens for
     * banks without sub-branches.
     */
    private void bindBankCard(String code) {
        Map<String, String> params = new TreeMap<>();
        params.put("code", code);
        params.put("bank_id", bankId);
        params.put("mobile", mobile);
        params.put("card_no", cardNo);
        params.put("province_id", provinceId);
        params.put("city_id", cityId);
        params.put("sub_bank_id", subBankId);

        ApiClient.postForm("user/bank_cards", params,
                new EntityProgressCallback<BankAddResultEntity>(getActivity()) {
                    @Override
                    public void doFailure(BaseEntity entity) {
                        ToastUtil.showToast(getActivity(), entity.getMsg());
                    }

                    @Override
                    public void doSuccess(BankAddResultEntity entity) {
                        if (entity != null) {
                            // The returned bank_card is stored before finishing, since
                            // finishWithResult ends the activity.
                            PrefsUtil.putString("bank_card", entity.bank_card);
                            finishWithResult();
                        } else {
                            ToastUtil.showToast(getActivity(), R.string.hint_unknown_error);
                        }
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            cardNo = bundle.getString("card_no");
            bankId = bundle.getString("bank_id");
            mobile = bundle.getString("mobile");
            note = bundle.getString("note");
            provinceId = bundle.getString("province_id");
            cityId = bundle.getString("city_id");
            subBankId = bundle.getString("sub_bank_id");
        }
    }

    @Override
    public void o() {
        // The countdown is cancelled first so no further ticks update codeBtn, and only then is
        // the superclass o called.
        countDownTimer.cancel();
        super.o();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes result code 1002 from a child page up to this activity and finishes it, closing
        // the chain of pages.
        if (resultCode == 1002) {
            getActivity().setResult(1002);
            getActivity().finish();
        }
    }
}
