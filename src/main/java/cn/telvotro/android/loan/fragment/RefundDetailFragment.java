/*
 * Shows one order's repayment bills and lets the user choose which to pay. onCreate reads the
 * order number from the arguments, loadDetail fetches that order's bills, and bindDetail fills the
 * header and the adapter. The adapter's selection listener, the select-all checkbox and bindDetail
 * each re-read the adapter's selected total to update the label and the pay button. The order
 * button opens the order detail page, and the pay button opens a payment page with the selection.
 * When a child page returns result code 1002, the bills are reloaded with the selection cleared.
 */
package cn.telvotro.android.loan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.SubPageAct;
import cn.telvotro.android.loan.adapter.RefundAdapter;
import cn.telvotro.android.loan.adapter.RefundDetailAdapter;
import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.entity.RefundDetailEntity;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.widgets.ToastUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_refund_detail)
public class RefundDetailFragment extends BaseFragment {

    @ViewInject(R.id.orderNo)
    private TextView orderNoTv;
    @ViewInject(R.id.text)
    private TextView billStepTv;
    @ViewInject(R.id.list)
    private ListView listView;
    @ViewInject(R.id.checkbox)
    private CheckBox checkBox;
    @ViewInject(R.id.operateBtn)
    private TextView operateBtn;

    private RefundDetailAdapter adapter;

    private String orderNo;

    /**
     * Set when a child page returns 1002. The next bindDetail clears the selection once and then
     * resets the flag.
     */
    boolean selectAllPending = false;

    private void loadDetail() {
        // The path is built from orderNo, so onCreate must have read it from the arguments before
        // this runs.
        ApiClient.getForm(ApiClient.buildOrderBillsPath(orderNo), null, new EntityProgressCallback<RefundDetailEntity>(getActivity()) {
            @Override
            public void doSuccess(RefundDetailEntity entity) {
                if (entity != null) {
                    bindDetail(entity);
                } else {
                    ToastUtil.showToast(getActivity(), R.string.hint_unknown_error);
                }
            }

            @Override
            public void doFailure(BaseEntity entity) {
                ToastUtil.showToast(getActivity(), entity.getMsg());
            }

            @Override
            public void onFinished() {
                super.onFinished();
            }
        });
    }

    private void bindDetail(RefundDetailEntity detail) {
        // Header fields are only written when the value is non-empty, so a missing value leaves
        // the previous text in place.
        if (AppUtils.isNotEmpty(detail.order_no)) {
            orderNoTv.setText("订单编号：" + detail.order_no);
        }
        if (AppUtils.isNotEmpty(detail.bill_step)) {
            billStepTv.setText("已还：" + detail.bill_step + "期");
        }
        adapter.setItems(detail.bills);
        // selectAll(false) clears the selection on the reloaded bills. The label and the button
        // are then updated here by hand, in the same way as the checkbox handler.
        if (selectAllPending) {
            adapter.selectAll(false);
            checkBox.setText("已选" + adapter.getSelectedTotal() + "元");
            // The total is compared with the exact string "0.00", so the button is enabled for any
            // other formatted amount the adapter returns.
            operateBtn.setEnabled(!adapter.getSelectedTotal().equals("0.00"));
            selectAllPending = false;
        }
    }

    @Event({R.id.orderBtn, R.id.operateBtn})
    private void onBtnClick(View view) {
        switch (view.getId()) {
            case R.id.orderBtn:
                Bundle detailBundle = new Bundle();
                // Child pages are opened through SubPageAct: the target fragment's class name goes
                // under "className" and its argument under "arg0".
                detailBundle.putString("className", OrderDetailFragment.class.getName());
                detailBundle.putString("arg0", orderNo);
                SubPageAct.start(RefundDetailFragment.this, detailBundle);
                break;
            case R.id.operateBtn:
                Bundle bundle = new Bundle();
                bundle.putString("className", RefundGoFragment.class.getName());
                bundle.putString("money", adapter.getSelectedTotal());
                // The order text is the header label's displayed text, prefix included, joined
                // with the adapter's selected sequence string; it is not the raw orderNo.
                bundle.putString("orderNo", orderNoTv.getText().toString() + adapter.getSelectedSequences());
                bundle.putStringArrayList("billNo", adapter.getSelectedIds());
                SubPageAct.start(RefundDetailFragment.this, bundle);
                break;
        }
    }

    @Override
    protected void loadData() {
        super.loadData();
        // Waits 100 ms on a Handler before requesting. onActivityResult calls this method again to
        // reload.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loadDetail();
            }
        }, 100);
    }

    @Override
    protected void initViews() {
        super.initViews();
        forwardToActivity(R.string.title_refund_detail);

        // The adapter is reused when the views are rebuilt; the list is always rebound and the
        // listener reassigned below.
        if (adapter == null) {
            adapter = new RefundDetailAdapter(getActivity());
        }
        listView.setAdapter(adapter);
        // Runs when a selection changes inside the adapter. Unlike the checkbox handler, it also
        // sets the checkbox's checked state from isAllSelected.
        adapter.listener = new RefundAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged() {
                checkBox.setText("已选" + adapter.getSelectedTotal() + "元");
                checkBox.setChecked(adapter.isAllSelected());
                operateBtn.setEnabled(!adapter.getSelectedTotal().equals("0.00"));
            }
        };
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox has already toggled when onClick runs, so isChecked gives the new
                // state to apply to every bill.
                adapter.selectAll(checkBox.isChecked());
                checkBox.setText("已选" + adapter.getSelectedTotal() + "元");
                operateBtn.setEnabled(!adapter.getSelectedTotal().equals("0.00"));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1002 triggers the reload; the request code is not checked.
        if (resultCode == 1002) {
            selectAllPending = true;
            loadData();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            orderNo = bundle.getString("arg0");
        }
    }
}
