/*
 * Repayment page. The arguments carry the amount, order number and bill ids, and initViews shows
 * them together with the stored bank card. The pay button opens a NumberCodeDialog for the pay
 * password, and completing the code calls payBills, which posts the comma-joined bill ids with the
 * password. Success finishes the page with 1002, a wrong-password reply clears the dialog for
 * another try, and other failures close it.
 */
package cn.telvotro.android.loan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.util.PrefsUtil;
import cn.telvotro.android.loan.view.NumberCodeDialog;
import cn.telvotro.android.loan.widgets.ToastUtil;
import cn.telvotro.android.loan.widgets.numbercodeview.NumberCodeView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 还款：支付选中的账单，成功后返回1002
 */
@ContentView(R.layout.fragment_refund_go)
public class RefundGoFragment extends BaseFragment {

    @ViewInject(R.id.refundMoneyTv)
    private TextView moneyView;
    @ViewInject(R.id.refundOrderTv)
    private TextView orderView;
    @ViewInject(R.id.refundCardTv)
    private TextView cardView;

    private String money;
    private String orderNo;
    /**
     * Read from the "billNo" argument list; payBills joins them into the single bill_ids field.
     */
    private ArrayList<String> billIds;
    private NumberCodeDialog confirmDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            money = args.getString("money");
            orderNo = args.getString("orderNo");
            billIds = args.getStringArrayList("billNo");
        }
    }

    @Event(R.id.refundPayBtn)
    private void onBtnClick(View view) {
        // A new dialog is made on each tap, and the field holds the latest one, so payBills'
        // callbacks act on the dialog that took the password.
        confirmDialog = new NumberCodeDialog(getActivity());
        // The stored "is_set_pay_password" flag is passed to the dialog, which reports the entered
        // code through onInputComplete.
        confirmDialog.show(PrefsUtil.getBoolean("is_set_pay_password"), new NumberCodeView.NumberCodeCallback() {
            @Override
            public void onInputComplete(String payPassword) {
                payBills(payPassword);
            }
        });
        confirmDialog.attachFragment(this);
    }

    /**
     * 支付选中的账单
     */
    private void payBills(String payPassword) {
        Map<String, String> params = new TreeMap<>();
        // For example, ids "12" and "15" become "12,15".
        params.put("bill_ids", TextUtils.join(",", billIds));
        params.put("pay_password", payPassword);
        ApiClient.postForm("orders/repayment/pay", params, new EntityProgressCallback<BaseEntity>(getActivity()) {
            @Override
            public void doSuccess(BaseEntity entity) {
                if (entity != null) {
                    ToastUtil.showToast(getActivity(), entity.getMsg());
                    confirmDialog.dismiss();
                    getActivity().setResult(1002);
                    getActivity().finish();
                } else {
                    ToastUtil.showToast(getActivity(), R.string.hint_unknown_error);
                }
            }

            @Override
            public void doFailure(BaseEntity entity) {
                ToastUtil.showToast(getActivity(), entity.getMsg());
                // 交易密码错误时清空重输
                if (entity.getStatus() == -70009) {
                    confirmDialog.clearInput();
                } else {
                    // Any other failure closes the dialog; paying again means tapping the button,
                    // which builds a fresh dialog.
                    confirmDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 忘记交易密码返回银行卡号和验证码：去设置新的交易密码
        if (resultCode == 1002 && data != null) {
            PayPasswordFragment.startWithFound(this, data);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        forwardToActivity(R.string.title_refund_go);
        // The amount is shown as given with the 元 unit appended, so "500" shows as "500元"; no
        // formatting is applied.
        moneyView.setText(money + "元");
        orderView.setText(orderNo);
        // The card shown comes from the stored "bank_card" preference, not from the opener's
        // arguments.
        cardView.setText(PrefsUtil.getString("bank_card"));
    }
}
