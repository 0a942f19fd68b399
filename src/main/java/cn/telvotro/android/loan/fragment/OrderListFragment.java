/*
 * Shows the user's orders in a paged ListView fed from "orders", with pull-to-refresh and
 * load-more. The field beginId is the paging cursor that all requests share: loadData and the pull
 * gesture reset it to null for a first page, loadMore sends its current value, and each successful
 * reply moves it on to the reply's begin_id. doSuccess discards replies whose cursor no longer
 * matches, clears the adapter for first pages, and then calls updateEmptyState to choose which
 * empty-state views to show. Confirming the adapter's dialog posts "orders/cancel" and reloads
 * from the first page. Tapping a row opens OrderDetailFragment for that order.
 */
package cn.telvotro.android.loan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.SubPageAct;
import cn.telvotro.android.loan.adapter.OrderAdapter;
import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.entity.OrderEntity;
import cn.telvotro.android.loan.entity.OrderListEntity;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.util.PrefsUtil;
import cn.telvotro.android.loan.view.ConfirmDialog;
import cn.telvotro.android.loan.view.CustomEmptyView;
import cn.telvotro.android.loan.widgets.RefreshLayout;
import cn.telvotro.android.loan.widgets.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 功能：订单列表
 */
@ContentView(R.layout.fragment_empty_refresh_layout)
public class OrderListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    @ViewInject(R.id.refreshLayout)
    private RefreshLayout refreshLayout;
    @ViewInject(R.id.list)
    private ListView listView;
    @ViewInject(R.id.emptyLayout)
    private CustomEmptyView emptyView;
    @ViewInject(R.id.emptyLayout1)
    private CustomEmptyView loanEmptyView;

    /**
     * Null or empty means the first page; otherwise it holds the begin_id from the last reply that
     * was applied.
     */
    private String beginId;//加载更多时，参数用到
    private OrderAdapter orderAdapter;

    /**
     * Load-more reuses the current cursor, so the request continues after the last page received.
     */
    private void loadMore() {
        loadOrders();
    }

    /**
     * 加载订单历史
     */
    private void loadOrders() {
        Map<String, String> map = new HashMap<>();
        // begin_id is sent only when the cursor is set, so a first-page request carries no
        // parameters.
        if (AppUtils.isNotEmpty(beginId)) {
            map.put("begin_id", beginId);
        }
        // the cursor this request was sent with: an answer that a refresh has overtaken is dropped
        final String requestedId = beginId;
        ApiClient.getForm("orders", map, new EntityProgressCallback<OrderListEntity>() {
            @Override
            public void doFailure(BaseEntity baseEntity) {
                ToastUtil.showToast(getActivity(), baseEntity.getMsg());
            }

            @Override
            public void doSuccess(OrderListEntity orderListEntity) {
                // Example: a load-more leaves with requestedId "X", and before it returns the user
                // pulls to refresh, which sets beginId to null. The refresh reply matches null and
                // is applied, but the late "X" reply no longer matches and is dropped, so old rows
                // are not added to the fresh list.
                if (!TextUtils.equals(requestedId, beginId)) {
                    return;
                }
                if (orderListEntity != null) {
                    // An empty cursor here means this reply is a first page, so the earlier rows
                    // are cleared before the new ones are added.
                    if (AppUtils.isEmpty(beginId)) {
                        orderAdapter.clear();
                    }
                    orderAdapter.addOrders(orderListEntity.objs);
                    // The cursor moves on only when the reply carries a begin_id; otherwise the
                    // next load-more sends the same cursor again.
                    if (AppUtils.isNotEmpty(orderListEntity.begin_id)) {
                        beginId = orderListEntity.begin_id;
                    }
                    // has_more decides whether the load-more footer stays enabled.
                    refreshLayout.setLoadMore(orderListEntity.has_more);
                    updateEmptyState();
                } else {
                    ToastUtil.showToast(getActivity(), R.string.hint_unknown_error);
                }
            }

            @Override
            public void onFinished() {
                super.onFinished();
                // Both indicators are cleared because this one callback serves refreshes and
                // load-more requests alike.
                refreshLayout.setLoading(false);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * 更新emptyView状态
     * 当订单列表为空时，显示空数据提示
     */
    private void updateEmptyState() {
        // A missing adapter counts as empty.
        if (orderAdapter == null || orderAdapter.getCount() == 0) {
            emptyView.setEmptyInfo(R.mipmap.empty_money, R.string.hint_empty_loan);
            String status = PrefsUtil.getString("auth_status");
            // The go-loan view is shown only when the stored auth_status is "2". For any other
            // status its visibility is left as it was.
            if ("2".equals(status)) {
                loanEmptyView.setOperateButton(R.string.btn_go_loan, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SubPageAct.start(OrderListFragment.this, LoanFragment.class.getName());
                    }
                });
                loanEmptyView.setVisibility(View.VISIBLE);
            }
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // Both empty views are hidden once any order is listed.
            emptyView.setVisibility(View.GONE);
            loanEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * 取消订单/放弃贷款
     */
    private void cancelOrder(String orderId) {
        Map<String, String> map = new HashMap<>();
        map.put("id", orderId);
        ApiClient.postForm("orders/cancel", map, new EntityProgressCallback<BaseEntity>(getActivity()) {
            @Override
            public void doFailure(BaseEntity baseEntity) {
                ToastUtil.showToast(getActivity(), baseEntity.getMsg());
            }

            @Override
            public void doSuccess(BaseEntity baseEntity) {
                if (baseEntity != null) {
                    // On success the list is reloaded from the first page through loadData, with
                    // the spinner.
                    loadData();
                } else {
                    ToastUtil.showToast(getActivity(), R.string.hint_unknown_error);
                }
            }
        });
    }

    @Override
    protected void loadData() {
        super.loadData();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The cursor is cleared inside the delayed runnable, just before the request, so
                // the reply is treated as a first page.
                beginId = null;
                refreshLayout.setRefreshing(true);
                loadOrders();
            }
        }, 100);
    }

    @Override
    protected void initViews() {
        super.initViews();
        forwardToActivity(R.string.title_my_loan);//我的贷款
        refreshLayout.setChildView(listView);

        // The adapter is created once and reused if the views are rebuilt, keeping its rows and
        // its confirm listener.
        if (orderAdapter == null) {
            orderAdapter = new OrderAdapter(getActivity());
            orderAdapter.setOnBtnClick(new ConfirmDialog.ConfirmListener() {

                @Override
                public void onCancel() {

                }

                @Override
                public void onOkClick() {
                    // Confirming the dialog cancels the order whose id the adapter holds in
                    // selectedId.
                    cancelOrder(orderAdapter.selectedId);
                }
            });
        }
        listView.setAdapter(orderAdapter);
        listView.setOnItemClickListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                beginId = null;
                loadOrders();
            }
        });

        refreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                loadMore();
            }
        });
        // Load-more stays off until a reply reports has_more.
        refreshLayout.setLoadMore(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child page returning 1002 reloads the list from the first page.
        if (resultCode == 1002) {
            loadData();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle args = new Bundle();
        args.putString("className", OrderDetailFragment.class.getName());
        // Passes the tapped order's _id as "arg0", with className naming OrderDetailFragment.
        args.putString("arg0", ((OrderEntity) parent.getAdapter().getItem(position))._id);
        SubPageAct.start(this, args);
    }
}
