/*
 * Profile page that sends its buttons to the password, payment-password and bank-list sub-pages,
 * and runs logout after a confirmation dialog. initViews fills the bank card text and the
 * payment-password button from PrefsUtil. onActivityResult keeps that text current when a sub-page
 * returns result code 1002, and passes the same code on to this activity's caller.
 */
package cn.telvotro.android.loan.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.SubPageAct;
import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.fragment.bank.BankListFragment;
import cn.telvotro.android.loan.fragment.password.ModifyPwdFragment;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.util.PrefsUtil;
import cn.telvotro.android.loan.view.ConfirmDialog;

import java.util.HashMap;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 资料
 */
@ContentView(R.layout.fragment_user_info)
public class UserInfoFragment extends BaseFragment {

    @ViewInject(R.id.bankCardTv)
    private TextView bankCardView;
    @ViewInject(R.id.modifyTraderPwdBtn)
    private TextView modifyPwdView;

    @Event({R.id.resetPwdBtn, R.id.modifyTraderPwdBtn, R.id.bankBtn, R.id.logoutBtn})
    private void onBtnClick(View view) {
        switch (view.getId()) {
            case R.id.resetPwdBtn:
                SubPageAct.start(this, ModifyPwdFragment.class.getName());
                break;
            case R.id.modifyTraderPwdBtn:
                SubPageAct.start(this, PayPasswordFragment.class.getName());
                break;
            case R.id.bankBtn:
                SubPageAct.start(this, BankListFragment.class.getName());
                break;
            case R.id.logoutBtn:
                // Logout runs only from the dialog's OK button; cancelling does nothing.
                new ConfirmDialog(getActivity(), R.mipmap.alert_icon, "确认退出登录？", "确定", "取消", new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onOkClick() {
                        logout();
                    }
                }).show();
                break;
        }
    }

    private void logout() {
        // No form fields are sent with the logout request.
        HashMap<String, String> params = null;
        ApiClient.postForm("auth/logout", params, new EntityProgressCallback<BaseEntity>(getActivity()) {
            @Override
            public void doFailure(BaseEntity entity) {
                entity.getMsg();
            }

            @Override
            public void doSuccess(BaseEntity entity) {
            }

            // Local logout happens in onFinished, so prefs are cleared, result 1001 is set and the
            // activity closes whether the server call succeeded or failed.
            @Override
            public void onFinished() {
                super.onFinished();
                PrefsUtil.clearAll();
                getActivity().setResult(1001);
                getActivity().finish();
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        forwardToActivity(R.string.title_user_info);

        // Both views show prefs as they are when the view is built; the payment-password button
        // stays hidden until is_set_pay_password is true.
        bankCardView.setText(PrefsUtil.getString("bank_card"));
        //是否已经设置过交易密码
        modifyPwdView.setVisibility(PrefsUtil.getBoolean("is_set_pay_password") ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // BankListFragment sets 1002 without any data after an unbind, so in that case only the
        // code is passed on and the label keeps its old text; it changes only when a non-empty
        // data extra comes back.
        if (resultCode == 1002) {
            getActivity().setResult(1002);
            if (data != null && AppUtils.isNotEmpty(data.getStringExtra("data"))) {
                bankCardView.setText(data.getStringExtra("data"));
            }
        }
    }
}
