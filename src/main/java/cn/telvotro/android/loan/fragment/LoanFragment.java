/*
 * Drives the loan application screen. After the views are set up, it fetches the borrowing
 * configuration, builds the period choices from it, and recomputes the monthly payment and fee
 * whenever the amount or the chosen period changes. Submitting checks the amount and period and
 * requires a login, then checks the auth status (cached or freshly fetched) before requiring a
 * stored bank card and a pay-password entry. The fields loanConfig, selectedPeriod, periodsOptions
 * and periodsPicker are shared state: the config callback and the picker listener fill them, and
 * the click, filter and charge code read them. A successful borrow sets result 1002, calls
 * finish() and opens the order list.
 */
package cn.telvotro.android.loan.fragment;

import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telvotro.android.loan.LoanApp;
import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.SubPageAct;
import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.callback.WebHelper;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.entity.LoanConfigEntity;
import cn.telvotro.android.loan.entity.Rate;
import cn.telvotro.android.loan.entity.Status;
import cn.telvotro.android.loan.fragment.bank.BankCardFragment;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.util.PrefsUtil;
import cn.telvotro.android.loan.util.Validator;
import cn.telvotro.android.loan.view.ConfirmDialog;
import cn.telvotro.android.loan.view.NumberCodeDialog;
import cn.telvotro.android.loan.widgets.ToastUtil;
import cn.telvotro.android.loan.widgets.numbercodeview.NumberCodeView;

import com.bigkoo.pickerview.a;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 借款界面
 */
@ContentView(R.layout.fragment_loan)
public class LoanFragment extends BaseFragment {
    @ViewInject(R.id.amountEdt)
    private EditText amountEdt;

    @ViewInject(R.id.periodsTv)
    private TextView periodsTv;

    @ViewInject(R.id.montyPayTv)
    private TextView monthlyPayTv;

    @ViewInject(R.id.accountTv)
    private TextView accountTv;

    @ViewInject(R.id.chargeTv)
    private TextView chargeTv;

    @ViewInject(R.id.submitBtn)
    private TextView submitBtn;

    @ViewInject(R.id.protocolTv)
    private TextView protocolTv;

    @ViewInject(R.id.refundProtocolTv)
    private TextView refundProtocolTv;

    @ViewInject(R.id.checkbox)
    private CheckBox agreeCheckBox;

    @ViewInject(R.id.accountLayout)
    private LinearLayout accountLayout;


    /**
     * 申请配置
     */
    private LoanConfigEntity loanConfig;
    /**
     * 已选择期数
     */
    private Rate selectedPeriod;
    /**
     * Built only once, in showPeriodsPicker, and stays null until a config response with periods
     * arrives, so every caller checks it or runs only after the config has loaded.
     */
    private a periodsPicker;
    /**
     * Labels handed to periodsPicker. filterPeriodsByAmount clears and refills this same list,
     * always as a prefix of loanConfig.periods starting at index 0, so a picked index still maps
     * straight onto loanConfig.periods.
     */
    private ArrayList<String> periodsOptions = new ArrayList<>();
    /**
     * Kept in a field so that a failed borrow request can clear or dismiss the same dialog the pay
     * password was typed into.
     */
    NumberCodeDialog confirmDialog;


    /**
     * Submit starts the whole check-and-borrow chain. The checkbox case keeps the submit button
     * enabled only while the agreement box is checked.
     */
    @Event({R.id.submitBtn, 2131493025, R.id.checkbox, R.id.periodsTv})
    private void onBtnClick(View v) {
        switch (v.getId()) {
            case R.id.submitBtn:
                validateAndSubmit();
                break;

            case R.id.periodsTv:
                // The choices are filtered by amount, so an amount must be entered before the
                // period list can be shown.
                if (AppUtils.isEmpty(amountEdt.getText().toString())) {
                    ToastUtil.showToast(c(), "请输入借款金额");
                    AppUtils.showInputMethod(amountEdt);
                } else {
                    AppUtils.hideKeyboard(c());
                    // Narrows periodsOptions to the current amount before the list is displayed.
                    filterPeriodsByAmount();
                    // 借款配置未加载时没有期数选择控件
                    if (periodsPicker != null) {
                        periodsPicker.showAtLocation(periodsTv, Gravity.BOTTOM, 0, 0);
                    }
                }
                break;

            case R.id.checkbox:
                submitBtn.setEnabled(agreeCheckBox.isChecked());
                break;

            default:
                break;
        }
    }

    @Override
    protected void loadData() {
        super.loadData();
        // Posting with a one-millisecond delay runs the config request on a later pass of the
        // message loop instead of inside loadData itself.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadLoanConfig();
            }
        }, 1);
    }

    @Override
    protected void initViews() {
        super.initViews();
        forwardToActivity(R.string.title_loan);

        amountEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputes on every keystroke. Until a period is picked, selectedPeriod is null
                // and both labels show zero.
                updateCharge(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The account row is shown only when a bank card value is already stored in preferences.
        boolean hasBankLogo = AppUtils.isNotEmpty(PrefsUtil.getString("bank_card"));
        accountLayout.setVisibility(hasBankLogo ? View.VISIBLE : View.GONE);
    }

    private boolean validateAndSubmit() {
        final String amount = amountEdt.getText().toString().trim();
        // The tag holds the numeric period count set by the picker listener, turned into a string
        // here.
        final String periods = periodsTv.getTag() + "";

        if (!Validator.isValidAmount(amount)) {
            ToastUtil.showToast(c(), R.string.hint_loan_amount);
            AppUtils.showInputMethod(amountEdt);
        } else if (AppUtils.isEmpty(periods)) {
            ToastUtil.showToast(c(), R.string.hint_enter_periods);
            AppUtils.hideKeyboard(c());
        } else {
            AppUtils.hideKeyboard(c());
            // Validation has already passed at this point, so the method returns true even when
            // checkLogin fails and nothing is submitted.
            if (LoanApp.checkLogin(this)) {
                String auth_status = PrefsUtil.getString("auth_status");
                // Only auth status "2" lets the borrow go ahead. A cached "2" skips the network
                // check entirely.
                if (!"2".equals(auth_status)) {
                    ApiClient.getStatus(new EntityProgressCallback<Status>(c()) {
                        // Starts empty and is set only by a "2" response, so a failed request or
                        // any other status leaves it empty and leads to the prompt.
                        String authStatus = "";

                        @Override
                        public void doSuccess(Status response) {
                            // The status is saved to preferences only when it is "2", so later
                            // submits can skip the request.
                            if (response != null && "2".equals(response.auth_status)) {
                                authStatus = response.auth_status;
                                // 保存额度认证状态到本地
                                PrefsUtil.putString("auth_status", response.auth_status);
                            }
                        }

                        @Override
                        public void doFailure(BaseEntity response) {
                        }

                        @Override
                        public void onFinished() {
                            super.onFinished();
                            // onFinished makes the decision after the request ends, whichever of
                            // doSuccess or doFailure ran.
                            if ("2".equals(authStatus)) {
                                checkBankCardAndConfirm(amount, periods);
                            } else {
                                // Offers to open MyAuthFragment. Cancelling does nothing, and the
                                // borrow is not submitted.
                                new ConfirmDialog(LoanFragment.this.c(), R.mipmap.alert_icon, "先提升额度才可以贷款哦", "去认证", "取消", new ConfirmDialog.ConfirmListener() {
                                    @Override
                                    public void onCancel() {
                                    }

                                    @Override
                                    public void onOkClick() {
                                        SubPageAct.start(LoanFragment.this, MyAuthFragment.class.getName());
                                    }
                                }).show();
                            }
                        }
                    });
                } else {
                    checkBankCardAndConfirm(amount, periods);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 获取借款配置
     */
    private void loadLoanConfig() {
        ApiClient.getForm("user/borrow/config", null,
                new EntityProgressCallback<LoanConfigEntity>(c()) {
                    @Override
                    public void doSuccess(final LoanConfigEntity response) {
                        // A null config shows a generic error and leaves the picker unbuilt, so
                        // tapping the period label only filters nothing and shows nothing.
                        if (response != null) {
                            // 计息规则
                            loanConfig = response;
                            // 初始化期数选择控件
                            showPeriodsPicker();
                            // 借款账户
                            if (AppUtils.isNotEmpty(response.bank_card)) {
                                // The account label keeps its layout text when the config has no
                                // bank card.
                                accountTv.setText(response.bank_card + "");
                            }
                            // 设置协议
                            if (response.protocol != null) {
                                // 借款协议
                                if (response.protocol.size() > 0) {
                                    // Entry 0 of protocol feeds the loan agreement link and entry
                                    // 1 feeds the deduction agreement link. Each link is shown
                                    // only if the list has that entry, and both are left as they
                                    // were when protocol is null.
                                    protocolTv.setText(response.protocol.get(0).name);
                                    protocolTv.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            WebHelper.openUrl(LoanFragment.this.c(), response.protocol.get(0).jump);
                                        }
                                    });
                                    protocolTv.setVisibility(View.VISIBLE);
                                } else {
                                    protocolTv.setVisibility(View.GONE);
                                }
                                // 划扣协议
                                if (response.protocol.size() > 1) {
                                    refundProtocolTv.setText(response.protocol.get(1).name);
                                    refundProtocolTv.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            WebHelper.openUrl(LoanFragment.this.c(), response.protocol.get(1).jump);
                                        }
                                    });
                                    refundProtocolTv.setVisibility(View.VISIBLE);
                                } else {
                                    refundProtocolTv.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            ToastUtil.showToast(LoanFragment.this.c(), R.string.hint_unknown_error);
                        }
                    }

                    @Override
                    public void doFailure(BaseEntity response) {
                        // Shows the server's message for a failed config request.
                        ToastUtil.showToast(LoanFragment.this.c(), response.getMsg());
                    }
                });
    }

    /**
     * 初始化期数选择控件
     */
    private void showPeriodsPicker() {
        // Because of the null check on periodsPicker, a later config reload keeps the first picker
        // and its option list unchanged.
        if (loanConfig != null && loanConfig.periods != null && periodsPicker == null) {
            periodsPicker = new a(c());
            periodsPicker.a("选择期数");
            for (int i = 0; i < loanConfig.periods.size(); i++) {
                // Labels are the period count followed by 期, in the order the config lists them.
                periodsOptions.add(loanConfig.periods.get(i).periods + "期");
            }
            periodsPicker.a(periodsOptions);
            periodsPicker.a(0);
            periodsPicker.a(new a.a_2() {
                @Override
                public void a(int options1, int option2, int options3) {
                    // options1 indexes loanConfig.periods directly, which holds because the option
                    // list is always a prefix of that list.
                    selectedPeriod = loanConfig.periods.get(options1);
                    periodsTv.setText(selectedPeriod.periods + "期");
                    updateCharge(amountEdt.getText().toString());
                    // The tag is what validateAndSubmit later reads as the period value.
                    periodsTv.setTag(selectedPeriod.periods);
                }
            });
        }
    }

    /**
     * 过滤期数
     */
    private void filterPeriodsByAmount() {
        if (loanConfig != null && loanConfig.periods != null) {
            String amountText = amountEdt.getText().toString();
            if (AppUtils.isNotEmpty(amountText)) {
                double amount = Double.valueOf(amountText);
                periodsOptions.clear();
                // Example: amount 1000 with periods 3, 6 and 12 gives 333.3 for 3, which is kept;
                // 6 gives 166.7, which is below 300, so the loop stops and only 3期 remains. The
                // first entry is always kept, and the loop stops at the first failing entry
                // instead of skipping it.
                for (int i = 0; i < loanConfig.periods.size(); i++) {
                    // 每期金额（借款金额/期数）不低于300，至少保留一项
                    if (!((amount / loanConfig.periods.get(i).periods) >= 300) && periodsOptions.size() > 0)
                        break;

                    periodsOptions.add(loanConfig.periods.get(i).periods + "期");
                }
                // Hands the refilled list back to the picker just before the click handler shows
                // it.
                periodsPicker.a(periodsOptions);
            }
        }
    }

    /**
     * 检查是否绑定银行卡
     */
    private void checkBankCardAndConfirm(final String amount, final String periods) {
        // Without a stored bank card, the user is sent to BankCardFragment to bind one, and this
        // borrow attempt stops there.
        if (AppUtils.isEmpty(PrefsUtil.getString("bank_card"))) {
            SubPageAct.start(this, BankCardFragment.class.getName());
        } else {
            confirmDialog = new NumberCodeDialog(c());
            // Passes is_set_pay_password to the dialog, and a completed code submits the borrow
            // with it. This reads loanConfig, so the config must already have loaded.
            confirmDialog.show(loanConfig.is_set_pay_password, new NumberCodeView.NumberCodeCallback() {
                @Override
                public void onInputComplete(String payPassword) {
                    submitBorrow(amount, periods, payPassword);
                }
            });
            confirmDialog.attachFragment(this);
        }
    }

    /**
     * 提交借款申请
     */
    private void submitBorrow(String amount, String periods, String payPassword) {
        // TreeMap keeps the request parameters ordered by key.
        final Map<String, String> params = new TreeMap<>();
        params.put("borrow_amount", amount);
        params.put("periods", periods);
        params.put("pay_password", payPassword);

        ApiClient.postForm("user/borrow", params, new EntityProgressCallback<BaseEntity>(c()) {
            @Override
            public void doSuccess(BaseEntity response) {
                if (response != null) {
                    // Result 1002 is the same code that login sets and that a(...) below checks.
                    LoanFragment.this.c().setResult(1002);

                    // 关闭当前界面
                    LoanFragment.this.c().finish();

                    // 跳转到订单列表
                    SubPageAct.start(LoanFragment.this.c(), OrderListFragment.class.getName());

                } else {
                    ToastUtil.showToast(LoanFragment.this.c(), R.string.hint_unknown_error);
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                // Only delegates to the superclass.
                super.onSuccess(response);
            }

            @Override
            public void doFailure(BaseEntity response) {
                ToastUtil.showToast(LoanFragment.this.c(), response.getMsg());
                // Status -70009 keeps the dialog open with its input cleared for another try, and
                // -70004 closes it. Any other status leaves the dialog as it is after the toast.
                if (response.getStatus() == -70009) {
                    confirmDialog.clearInput();
                } else if (response.getStatus() == -70004) {
                    confirmDialog.dismiss();
                }
            }
        });
    }

    /**
     * 计算还款额
     *
     * @param amount 借款额
     * @param rate   年利率
     * @param months 期数
     * @return 月还款
     */
    public double calcMonthlyPayment(double amount, double rate, double months) {
        // Turns the annual rate into a monthly rate r. The loop then makes scale equal to (1 + r)
        // raised to the power months.
        rate = rate / 12;
        double scale = rate + 1;
        for (int i = 0; i < months - 1; i++) {
            scale = scale * (1 + rate);
        }
        // Applies P·r·(1+r)^n / ((1+r)^n − 1). Example: 1200 at 0.12 over 12 months gives r = 0.01
        // and scale ≈ 1.126825, for a payment of about 106.62.
        double monthlyPay = amount * scale * rate / (scale - 1);
        return monthlyPay;
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        super.a(requestCode, resultCode, data);
        // On result 1002 the same code is set again through c(). The returned data, when present,
        // is passed to PayPasswordFragment.startWithFound.
        if (resultCode == 1002) {
            c().setResult(1002);
            // 忘记交易密码返回银行卡号和验证码：去设置新的交易密码
            if (data != null) {
                PayPasswordFragment.startWithFound(this, data);
            }
        }
    }

    /**
     * 更新月还款和费用金额
     *
     * @param amountStr 借款金额
     */
    public void updateCharge(String amountStr) {
        // Empty text counts as an amount of zero, which makes both labels show zero.
        double amount = 0;
        if (AppUtils.isNotEmpty(amountStr)) {
            amount = Double.valueOf(amountStr.toString());
        }
        double monthlyPay = 0;
        double principalPerMonth = 0;
        if (amount > 0 && selectedPeriod != null) {
            principalPerMonth = amount / selectedPeriod.periods;
            // A zero rate field means equal principal only and no charge. Otherwise the amortised
            // payment uses getRate().
            if (selectedPeriod.rate == 0) {
                monthlyPay = principalPerMonth;
            } else {
                monthlyPay = calcMonthlyPayment(amount, selectedPeriod.getRate(), selectedPeriod.periods);
            }
        }
        monthlyPayTv.setText(AppUtils.formatTwoDecimals(monthlyPay));
        // The charge is the part of the monthly payment above equal principal. In the
        // 1200-over-12-months example it is 106.62 − 100 = 6.62.
        double charge = monthlyPay - principalPerMonth;
        chargeTv.setText(AppUtils.formatResource(R.string.format_charge, AppUtils.formatTwoDecimals(charge)));
    }
}
