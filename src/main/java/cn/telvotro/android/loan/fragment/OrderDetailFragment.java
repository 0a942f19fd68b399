/*
 * Shows a single order's details. The order id comes from the arg0 argument in c(Bundle), and
 * loadData fetches the detail on a later message-loop pass. showOrderDetail then fills two-colored
 * label rows and sets up the one action button. The button's behaviour depends on the order's
 * operation value: "cancelable" asks for confirmation and then cancels, "repayment" opens the
 * repayment detail, and any other value hides it. A successful cancel calls loadData again, so the
 * screen shows the updated order.
 */
package cn.telvotro.android.loan.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.SubPageAct;
import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.entity.OrderDetailEntity;
import cn.telvotro.android.loan.entity.OrderEntity;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.view.ConfirmDialog;
import cn.telvotro.android.loan.widgets.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 订单详情
 */
@ContentView(R.layout.fragment_loan_detail)
public class OrderDetailFragment extends BaseFragment {
    @ViewInject(R.id.orderNo)
    private TextView orderNoTv;

    /**
     * 借款金额
     */
    @ViewInject(R.id.text1)
    private TextView borrowAmountTv;

    /**
     * 分期数
     */
    @ViewInject(R.id.text2)
    private TextView installmentNumTv;

    /**
     * 月还款
     */
    @ViewInject(R.id.text3)
    private TextView monthlyPayTv;

    /**
     * 还款日
     */
    @ViewInject(R.id.text4)
    private TextView repaymentDateTv;

    /**
     * 申请日期
     */
    @ViewInject(R.id.text5)
    private TextView applicationDateTv;

    /**
     * 收款方
     */
    @ViewInject(R.id.text11)
    private TextView payeeTv;

    /**
     * 账户类型
     */
    @ViewInject(R.id.text12)
    private TextView payeeTypeTv;

    /**
     * 收款方账户
     */
    @ViewInject(R.id.text13)
    private TextView payeeAccountTv;

    @ViewInject(R.id.statusTv)
    private TextView statusTv;

    @ViewInject(R.id.operateBtn)
    private TextView operateBtn;

    /**
     * Both colors are resolved once in c(Bundle) and passed to every colored row as its label and
     * value colors.
     */
    private int grayColor;
    private int labelColor;

    /**
     * 订单id
     */
    private String orderId;

    @Override
    protected void loadData() {
        super.loadData();
        // The one-millisecond post runs the detail request on a later pass of the message loop
        // instead of inside loadData.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadOrderDetail();
            }
        }, 1);
    }

    @Override
    protected void initViews() {
        super.initViews();
        forwardToActivity(R.string.title_loan_detail);
    }

    /**
     * Reads the order id from arg0. orderId stays null when no arguments were given.
     */
    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        Bundle args = b();
        if (args != null) {
            orderId = args.getString("arg0");
        }
        grayColor = d().getColor(R.color.label_gray);
        labelColor = d().getColor(R.color.label);
    }

    /**
     * 订单详情
     */
    private void loadOrderDetail() {
        // buildOrderDetailPath turns the stored order id into the request path.
        ApiClient.getForm(ApiClient.buildOrderDetailPath(orderId), null,
                new EntityProgressCallback<OrderDetailEntity>(c()) {
                    @Override
                    public void doSuccess(OrderDetailEntity response) {
                        if (response != null) {
                            // 设置订单信息
                            showOrderDetail(response);
                        } else {
                            ToastUtil.showToast(OrderDetailFragment.this.c(), R.string.hint_unknown_error);
                        }
                    }

                    @Override
                    public void doFailure(BaseEntity response) {
                        ToastUtil.showToast(OrderDetailFragment.this.c(), response.getMsg());
                    }

                    @Override
                    public void onFinished() {
                        // Only delegates to the superclass.
                        super.onFinished();
                    }
                });
    }

    /**
     * 显示订单详情
     */
    private void showOrderDetail(OrderDetailEntity p) {
        orderNoTv.setText("订单编号：" + p.order_no);
        statusTv.setText(p.status_msg + "");

        borrowAmountTv.setText(AppUtils.formatColoredResource(c(), R.string.format_borrow_amount,
                p.borrow_amount, labelColor, grayColor));
        installmentNumTv.setText(AppUtils.formatColoredResource(c(), R.string.format_borrow_num,
                p.fenqi_num, labelColor, grayColor));
        // This row combines two values, the per-period payment and the service charge, into one
        // string before coloring it, unlike the single-value rows.
        String format_monty_pay = AppUtils.formatResource(R.string.format_monty_pay, p.per_pay_price, p.service_charge);
        monthlyPayTv.setText(AppUtils.formatColoredText(format_monty_pay,
                labelColor, grayColor));
        repaymentDateTv.setText(AppUtils.formatColoredResource(c(), R.string.format_repayment_date,
                p.bill_day, labelColor, grayColor));
        applicationDateTv.setText(AppUtils.formatColoredResource(c(), R.string.format_application_date,
                p.created_at, labelColor, grayColor));
        payeeTv.setText(AppUtils.formatColoredResource(c(), R.string.format_payee,
                p.payee, labelColor, grayColor));
        payeeTypeTv.setText(AppUtils.formatColoredResource(c(), R.string.format_payee_type,
                p.payee_type, labelColor, grayColor));
        payeeAccountTv.setText(AppUtils.formatColoredResource(c(), R.string.format_payee_account,
                p.payee_account, labelColor, grayColor));

        // The detail entity is used as an OrderEntity so that the action button can read its
        // operation and _id.
        setupOperateButton((OrderEntity) p);
    }

    private void setupOperateButton(final OrderEntity orderEntity) {
        String operateText = "";
        // Made visible first. The final else hides the button again with INVISIBLE, which keeps
        // its layout space.
        operateBtn.setVisibility(View.VISIBLE);

        if("cancelable".equals(orderEntity.operation)){ //取消借款
            operateText = "取消";
            operateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new ConfirmDialog(c(), R.mipmap.alert_icon, "确认取消订单？", "确定", "取消", new ConfirmDialog.ConfirmListener() {
                        /**
                         * 点击“确定”按钮回调
                         */
                        @Override
                        public void onOkClick() {
                            // The cancel request is sent only after the user confirms.
                            cancelOrder(orderEntity._id);
                        }

                        /**
                         * 点击“取消”按钮回调
                         */
                        @Override
                        public void onCancel() {

                        }
                    }).show();
                }
            });
        }else if ("repayment".equals(orderEntity.operation)) {   //去还款
            operateText = "去还款";
            operateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("className", RefundDetailFragment.class.getName());
                    // Passes the order id as arg0, the same key this screen reads its own id from.
                    bundle.putString("arg0", orderEntity._id);
                    SubPageAct.start(c(), bundle);
                }
            });

        }else {
            operateBtn.setVisibility(View.INVISIBLE);
        }

        // The text stays empty when no operation applies.
        operateBtn.setText(operateText);
    }


    /**
     * 取消订单
     */
    private void cancelOrder(String id) {
        // Sends the order id under the key id.
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        ApiClient.postForm("orders/cancel", params,
                new EntityProgressCallback<BaseEntity>(c()) {
                    @Override
                    public void doSuccess(BaseEntity response) {
                        if (response != null) {
                            // Reloads the detail so that the status and the action button reflect
                            // the order after cancelling.
                            loadData();
                        } else {
                            ToastUtil.showToast(OrderDetailFragment.this.c(), R.string.hint_unknown_error);
                        }
                    }

                    @Override
                    public void doFailure(BaseEntity response) {
                        // Shows the server's message, and the screen keeps its current state.
                        ToastUtil.showToast(OrderDetailFragment.this.c(), response.getMsg());
                    }
                });
    }
}
