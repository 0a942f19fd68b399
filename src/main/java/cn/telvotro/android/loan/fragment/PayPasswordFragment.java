/*
 * Sets, changes or recovers the user's pay password through a NumberCodeView, using the title text
 * to mark the current step. Without a bank card number, the first completed entry is checked at
 * "check/pay_password_old"; on success the old password is kept and resetInput moves to the "set"
 * step. In the set step, the first entry is stored as firstPayCode and the title switches to
 * "enter again". A matching second entry is submitted to "user/findpaypwd" when bankNo is held,
 * and otherwise to "user/repaypwd" or "user/setpaypassword". bankNo and verifyCode come from the
 * fragment arguments in onCreate, or from a 1002 result in onActivityResult, which rebuilds the
 * views.
 */
package cn.telvotro.android.loan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.SubPageAct;
import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.entity.RegisterEntity;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.util.PrefsUtil;
import cn.telvotro.android.loan.view.CustomEmptyView;
import cn.telvotro.android.loan.widgets.ToastUtil;
import cn.telvotro.android.loan.widgets.numbercodeview.NumberCodeView;

import java.util.Map;
import java.util.TreeMap;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 功能：交易密码
 */
@ContentView(R.layout.fragment_modify_trader_pwd)
public class PayPasswordFragment extends BaseFragment {

    @ViewInject(R.id.titleTv)
    private TextView titleView;
    @ViewInject(R.id.numberCodeView)
    private NumberCodeView numberCodeView;
    @ViewInject(R.id.wrongMsTv)
    private TextView wrongMsgView;

    /**
     * Set only after the server accepts it. While it is set, a later submit becomes a change
     * rather than a first-time set.
     */
    private String oldPayPassword;//原交易密码
    /**
     * Holds the first of the two entries that must match; resetInput empties it.
     */
    private String firstPayCode;//第一次输入的交易密码
    private String bankNo;//银行卡号
    private String verifyCode;//验证码

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When there are no arguments, bankNo and verifyCode stay null and the page starts in the
        // old-password flow.
        Bundle args = getArguments();
        if (args != null) {
            bankNo = args.getString("bank_no");
            verifyCode = args.getString("code");
        }
    }

    /**
     * 忘记交易密码后：凭FindTradePwdFragment返回的银行卡号和验证码，打开设置新交易密码的页面
     */
    static void startWithFound(Fragment from, Intent found) {
        // The className extra names this fragment, and all extras of found, including that one,
        // are passed to SubPageAct.start.
        found.putExtra("className", PayPasswordFragment.class.getName());
        SubPageAct.start(from, found.getExtras());
    }

    /**
     * 数字输入重置
     */
    private void resetInput() {
        // Returns to the first-entry step by setting the title, clearing the error text and the
        // input, and emptying firstPayCode.
        titleView.setText(R.string.hint_set_pay_code);
        wrongMsgView.setText("");
        wrongMsgView.setVisibility(View.INVISIBLE);
        numberCodeView.setInputEnabled(false);
        numberCodeView.clearInput();
        firstPayCode = "";
    }

    /**
     * 验证原交易密码
     */
    private void checkOldPassword(final String oldPwd) {
        Map<String, String> map = new TreeMap<>();
        map.put("pay_password_old", oldPwd);
        ApiClient.postForm("check/pay_password_old", map, new EntityProgressCallback<RegisterEntity>(getActivity()) {

            @Override
            public void doFailure(BaseEntity be) {
                ToastUtil.showToast(getActivity(), be.getMsg());
                // On a rejected old password the input is cleared and the server message is shown.
                // The title doesn't change, so the next entry is checked again.
                numberCodeView.clearInput();
                wrongMsgView.setText(be.getMsg());
                wrongMsgView.setVisibility(View.VISIBLE);
            }

            @Override
            public void doSuccess(RegisterEntity registerEntity) {
                if (registerEntity != null) {
                    // Moving the title to the "set" step sends the next completed entry to the
                    // first-entry handling.
                    resetInput();//重置输入框状态
                    oldPayPassword = oldPwd;
                } else {
                    ToastUtil.showToast(getActivity(), R.string.hint_unknown_error);
                }
            }
        });
    }

    /**
     * 提交设置的密码
     */
    private void submitPayPassword(final String payPwd) {
        Map<String, String> map = new TreeMap<>();
        // The old password is sent, and the change endpoint used, only when checkOldPassword
        // succeeded earlier. Otherwise the first-time set endpoint receives only pay_password.
        if(AppUtils.isNotEmpty(oldPayPassword)) {
            map.put("pay_password_old", oldPayPassword);
        }
        map.put("pay_password", payPwd);
        String api = AppUtils.isNotEmpty(oldPayPassword) ? "user/repaypwd" : "user/setpaypassword";
        ApiClient.postForm(api, map, new EntityProgressCallback<RegisterEntity>(getActivity()) {

            @Override
            public void doFailure(BaseEntity be) {
                ToastUtil.showToast(getActivity(), be.getMsg());
            }

            @Override
            public void doSuccess(RegisterEntity registerEntity) {
                if (registerEntity != null) {
                    ToastUtil.showToast(getActivity(), registerEntity.getMsg());
                    // The activity is finished here without setting a result code, unlike in
                    // findPayPassword.
                    getActivity().finish();
                } else {
                    ToastUtil.showToast(getActivity(), R.string.hint_unknown_error);
                }
            }
        });
    }

    /**
     * 凭银行卡号和验证码设置交易密码
     */
    private void findPayPassword(final String payPwd) {
        Map<String, String> map = new TreeMap<>();
        map.put("bank_no", bankNo);
        map.put("code", verifyCode);
        map.put("pay_password", payPwd);
        ApiClient.postForm("user/findpaypwd", map, new EntityProgressCallback<RegisterEntity>(getActivity()) {

            @Override
            public void doFailure(BaseEntity be) {
                ToastUtil.showToast(getActivity(), be.getMsg());
            }

            @Override
            public void doSuccess(RegisterEntity registerEntity) {
                if (registerEntity != null) {
                    ToastUtil.showToast(getActivity(), registerEntity.getMsg());
                    // Result 1002 is set before finishing, for the page that opened this one.
                    getActivity().setResult(1002);
                    getActivity().finish();
                } else {
                    ToastUtil.showToast(getActivity(), R.string.hint_unknown_error);
                }
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        forwardToActivity(R.string.title_modify_trader_pwd);
        //有银行卡号时，就不用键入原交易密码
        if (AppUtils.isNotEmpty(bankNo)) {
            // With a bank card number, the old-password step is skipped by starting at the "set"
            // title. Without one, the view gets this fragment as owner and the title keeps its
            // layout text, so the first entry goes to checkOldPassword.
            titleView.setText(R.string.hint_set_pay_code);
        } else {
            numberCodeView.setOwner(this);
        }
        // The step is chosen by comparing the title text with string resources. Example: entries
        // "123456" then "654321" show the mismatch message and clear the input. If the next entry
        // also differs, the message is already showing, so resetInput returns to the first-entry
        // step after 100 ms.
        numberCodeView.setNumberCodeCallback(new NumberCodeView.NumberCodeCallback() {
            @Override
            public void onInputComplete(String payCode) {
                //第一次键入交易密码
                if (titleView.getText().toString().equals(getStringRes(R.string.hint_set_pay_code))) {
                    titleView.setText(R.string.hint_enter_pay_code_again);
                    firstPayCode = payCode;
                    //延迟清空输入
                    numberCodeView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            numberCodeView.clearInput();
                        }
                    }, 100);
                }
                //再次输入交易密码
                else if (titleView.getText().toString().equals(getStringRes(R.string.hint_enter_pay_code_again))) {
                    // Equal entries are submitted, and findPayPassword is chosen whenever a bank
                    // card number is held.
                    if (payCode.equals(firstPayCode)) {
                        if (AppUtils.isNotEmpty(bankNo)) {
                            findPayPassword(payCode);
                        } else {
                            submitPayPassword(payCode);
                        }
                    } else {
                        if (wrongMsgView.getText().toString().equals(getStringRes(R.string.hint_pay_code_discord))) {
                            //已提示过不一致，重置输入
                            numberCodeView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    resetInput();//再次输入，但是不一致，应该重新输入
                                }
                            }, 100);
                        } else {
                            wrongMsgView.setText(R.string.hint_pay_code_discord);
                            wrongMsgView.setVisibility(View.VISIBLE);
                            //延迟清空输入
                            numberCodeView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    numberCodeView.clearInput();
                                }
                            }, 100);
                        }
                    }
                } else {
                    // Any title other than the two set-step prompts means the old password is
                    // still expected.
                    checkOldPassword(payCode);//验证原交易密码是否正确
                }
            }
        });

        //提示设置交易密码
        if (!PrefsUtil.getBoolean("is_set_pay_password")) {
            // When the stored is_set_pay_password flag is false, an empty-state view with a "set
            // now" button is inserted as the first child of the content view. Tapping the button
            // hides that view and resets to the first-entry step.
            final CustomEmptyView emptyView = new CustomEmptyView(getActivity());
            emptyView.setEmptyInfo(R.mipmap.empty_trader_pwd, R.string.hint_empty_trader_code);
            emptyView.setOperateButton(R.string.btn_set_now, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emptyView.setVisibility(View.GONE);
                    resetInput();//点击之后，确保是初始状态
                }
            });
            ViewGroup contentView = (ViewGroup) getContentView();
            contentView.addView(emptyView, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1002 && data != null) {
            // A 1002 result with data supplies the bank card number and code. initViews runs again
            // so the title moves to the "set" step, and then setInputEnabled(false) is called on
            // the number view.
            bankNo = data.getStringExtra("bank_no");
            verifyCode = data.getStringExtra("code");
            initViews();
            numberCodeView.setInputEnabled(false);
        }
    }
}
