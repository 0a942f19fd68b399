/*
 * Lists the user's repayment items with pull-to-refresh, multi-select and a pay action. loadData
 * shows the refresh spinner and calls loadRefunds. The result fills the adapter, then
 * refreshEmptyState chooses between the empty views and the bottom pay bar. Selection state lives
 * in the adapter: its listener and the checkbox click handler both re-read the selected total to
 * update the label and enable the pay button. Tapping a row opens that item's detail page, and a
 * 1002 result from a child page reloads the list with the selection cleared.
 */
package cn.telvotro.android.loan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.SubPageAct;
import cn.telvotro.android.loan.adapter.RefundAdapter;
import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.entity.RefundEntity;
import cn.telvotro.android.loan.entity.RefundListEntity;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.util.PrefsUtil;
import cn.telvotro.android.loan.view.CustomEmptyView;
import cn.telvotro.android.loan.widgets.RefreshLayout;
import cn.telvotro.android.loan.widgets.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_my_refund)
public class RefundListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    @ViewInject(R.id.refreshLayout)
    private RefreshLayout refreshLayout;
    @ViewInject(R.id.list)
    private ListView listView;

    @ViewInject(R.id.checkbox)
    private CheckBox checkBox;
    @ViewInject(R.id.operateBtn1)
    private TextView operateBtn;
    @ViewInject(R.id.bottomLayout)
    private FrameLayout bottomLayout;

    @ViewInject(R.id.emptyLayout)
    private CustomEmptyView emptyView;
    @ViewInject(R.id.emptyLayout1)
    private CustomEmptyView goLoanEmptyView;

    /**
     * Optional filter sent as the "params" value. Null means no filter, and a pull-to-refresh
     * resets it to null.
     */
    private String filterParams;

    private RefundAdapter adapter;
    /**
     * Set when a child page returns 1002. The next successful load clears the selection once and
     * then resets the flag.
     */
    boolean selectAllPending = false;

    private void loadRefunds() {
        Map<String, String> param = new HashMap<>();
        // The key is added only for a non-empty filter, so an unset filter sends an empty map.
        if (AppUtils.isNotEmpty(filterParams)) {
            param.put("params", filterParams);
        }
        ApiClient.getForm("orders/repayment", param, new EntityProgressCallback<RefundListEntity>() {
            @Override
            public void doSuccess(RefundListEntity entity) {
                if (entity != null) {
                    adapter.setItems(entity.data);
                    if (selectAllPending) {
                        // selectAll(false) clears the selection on the fresh items. The label and
                        // the button are refreshed by hand, the same way the checkbox handler does
                        // it.
                        adapter.selectAll(false);
                        checkBox.setText("已选" + adapter.getSelectedTotal() + "元");
                        operateBtn.setEnabled(!adapter.getSelectedTotal().equals("0.00"));
                        selectAllPending = false;
                    }
                    // Only reached on success with a body. On failure or a null body, the previous
                    // items and the previous empty or bar state stay as they were.
                    refreshEmptyState();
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
                // Both spinner states are cleared here, not in doSuccess, so a failed request also
                // stops the spinner started by loadData or by a swipe.
                super.onFinished();
                refreshLayout.setLoading(false);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void refreshEmptyState() {
        // A null adapter counts as empty. The go-loan view is shown only when the stored
        // auth_status is exactly "2"; otherwise this branch leaves that view's visibility
        // unchanged.
        if (adapter == null || adapter.getCount() == 0) {
            emptyView.setEmptyInfo(R.mipmap.empty_money, R.string.hint_empty_refund);
            if ("2".equals(PrefsUtil.getString("auth_status"))) {
                goLoanEmptyView.setOperateButton(R.string.btn_go_loan, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SubPageAct.start(RefundListFragment.this, LoanFragment.class.getName());
                    }
                });
                goLoanEmptyView.setVisibility(View.VISIBLE);
            }
            emptyView.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            goLoanEmptyView.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    @Event(R.id.operateBtn1)
    private void onBtnClick(View view) {
        switch (view.getId()) {
            case R.id.operateBtn1:
                Bundle bundle = new Bundle();
                bundle.putString("className", RefundGoFragment.class.getName());
                bundle.putString("money", adapter.getSelectedTotal());
                // The order text comes from the adapter's getSelectedOrderText, not from a header
                // label as on the detail page.
                bundle.putString("orderNo", adapter.getSelectedOrderText());
                bundle.putStringArrayList("billNo", adapter.getSelectedIds());
                SubPageAct.start(RefundListFragment.this, bundle);
                break;
        }
    }

    @Override
    protected void loadData() {
        super.loadData();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Turns the spinner on before the request; onFinished in loadRefunds turns it off
                // again.
                refreshLayout.setRefreshing(true);
                loadRefunds();
            }
        }, 100);
    }

    @Override
    protected void initViews() {
        super.initViews();
        forwardToActivity(R.string.title_my_refund);

        refreshLayout.setChildView(listView);
        // The adapter is kept when the views are rebuilt, so its items and selection survive; the
        // list and listeners are rebound each time.
        if (adapter == null) {
            adapter = new RefundAdapter(getActivity());
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(RefundListFragment.this);

        adapter.listener = new RefundAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged() {
                checkBox.setText("已选" + adapter.getSelectedTotal() + "元");
                checkBox.setChecked(adapter.isAllSelected());
                // The same "0.00" string test as the checkbox handler decides whether the pay
                // button is enabled.
                operateBtn.setEnabled(!adapter.getSelectedTotal().equals("0.00"));
            }
        };

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox has already toggled when onClick runs, so isChecked is the state to
                // apply to every item.
                adapter.selectAll(checkBox.isChecked());
                checkBox.setText("已选" + adapter.getSelectedTotal() + "元");
                operateBtn.setEnabled(!adapter.getSelectedTotal().equals("0.00"));
            }
        });

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A manual refresh drops any filter. It does not start the spinner itself, because
                // the swipe gesture is what triggered the refresh.
                filterParams = null;
                loadRefunds();
            }
        });
        refreshLayout.setLoadMore(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1002 triggers the reload; the request code is ignored.
        if (resultCode == 1002) {
            selectAllPending = true;
            loadData();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        bundle.putString("className", RefundDetailFragment.class.getName());
        // Rows are RefundEntity items. The row's _id is passed as "arg0", which
        // RefundDetailFragment reads as its order number.
        bundle.putString("arg0", ((RefundEntity) parent.getAdapter().getItem(position))._id);
        SubPageAct.start(RefundListFragment.this, bundle);
    }
}
