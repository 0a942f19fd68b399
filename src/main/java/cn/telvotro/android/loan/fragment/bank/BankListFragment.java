/*
 * Bank-card list page that first uses the stored auth status to decide whether the user may see
 * cards. A status of "2" builds the list, footer and swipe-to-unbind menu in initView and loads
 * cards from the server. Any other value triggers a fresh status check, and only a server answer
 * of "2" leads to the same list; otherwise an empty view with a message for the status is added.
 * Unbinding reloads the list and sets result 1002 on the activity, and a 1002 result from the
 * add-card page also reloads it. loadData relies on authStatus having been read in onCreate.
 */
package cn.telvotro.android.loan.fragment.bank;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.SubPageAct;
import cn.telvotro.android.loan.adapter.BankListAdapter;
import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.entity.BankEntity;
import cn.telvotro.android.loan.entity.BankListEntity;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.entity.Status;
import cn.telvotro.android.loan.fragment.BaseFragment;
import cn.telvotro.android.loan.fragment.MyAuthFragment;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.util.PrefsUtil;
import cn.telvotro.android.loan.view.ConfirmDialog;
import cn.telvotro.android.loan.view.CustomEmptyView;
import cn.telvotro.android.loan.widgets.RefreshLayout;
import cn.telvotro.android.loan.widgets.ToastUtil;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.HashMap;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 银行卡列表
 */
@ContentView(R.layout.fragment_bank_list)
public class BankListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    @ViewInject(R.id.refreshLayout)
    private RefreshLayout refreshLayout;
    @ViewInject(R.id.list)
    private SwipeMenuListView listView;
    /**
     * Created once in initView and reused if initView runs again; loadBankList and unbindBank rely
     * on it, which holds only after initView.
     */
    private BankListAdapter adapter;
    //传递过来的参数
    private String bundleArg;
    /**
     * Read from prefs in onCreate; loadData compares it with "2" to decide whether to skip the
     * server status check.
     */
    private String authStatus;

    private void loadBankList() {
        // Sent without parameters, and this callback is built without an activity, unlike the
        // others here.
        ApiClient.getForm("user/bank_cards/list", null, new EntityProgressCallback<BankListEntity>() {
            @Override
            public void doFailure(BaseEntity entity) {
                ToastUtil.showToast(getActivity(), entity.getMsg());
            }

            @Override
            public void doSuccess(BankListEntity entity) {
                if (entity != null) {
                    showBankList(entity);
                } else {
                    ToastUtil.showToast(getActivity(), R.string.hint_unknown_error);
                }
            }

            // Both the load-more and pull-to-refresh indicators are stopped whether the request
            // succeeded or failed.
            @Override
            public void onFinished() {
                super.onFinished();
                refreshLayout.setLoading(false);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void showBankList(BankListEntity entity) {
        // Replaces the rows with the server's list in entity.data.
        adapter.setBanks(entity.data);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * 解除绑定指定位置的银行卡
     */
    private void unbindBank(int position) {
        // position comes from the swipe menu, so that row's BankEntity _id picks the card that
        // ApiClient.buildUnbindCardPath puts in the path; no form fields are sent.
        ApiClient.postForm(ApiClient.buildUnbindCardPath(((BankEntity) adapter.getItem(position))._id), (HashMap) null, new EntityProgressCallback<BankListEntity>(getActivity()) {
            @Override
            public void doFailure(BaseEntity entity) {
                ToastUtil.showToast(getActivity(), entity.getMsg());
            }

            @Override
            public void doSuccess(BankListEntity entity) {
                // After a successful unbind, the list is fetched again instead of being edited
                // locally. Result 1002 tells the page that opened this activity that the cards
                // changed, and UserInfoFragment passes that code on.
                if (entity != null) {
                    loadBankList();//刷新列表
                    getActivity().setResult(1002);
                } else {
                    ToastUtil.showToast(getActivity(), R.string.hint_unknown_error);
                }
            }

            @Override
            public void onFinished() {
                super.onFinished();
            }
        });
    }

    SwipeMenuCreator menuCreator = new SwipeMenuCreator() {

        @Override
        public void create(SwipeMenu menu) {
            // Only rows whose view type is 1 get the unbind item; other view types build no item.
            switch (menu.getViewType()) {
                case 1:
                    // 创建"解除绑定"按钮
                    SwipeMenuItem deleteItem =
                            new SwipeMenuItem(
                                    getActivity());
                    deleteItem.a(new ColorDrawable(Color.rgb(0xF9,
                            0x3F, 0x25)));
                    deleteItem.c(AppUtils.dpToPx(90.0F));
                    deleteItem.a(14);
                    deleteItem.setTitle("解除绑定");
                    deleteItem.b(Color.WHITE);
                    menu.a(deleteItem);
                    break;
            }
        }

    };

    @Override
    protected void loadData() {
        super.loadData();

        // A cached status of "2" skips the network check; any other value is checked against the
        // server first.
        if (!authStatus.equals("2")) {
            //如果没有认证

            ApiClient.getStatus(new EntityProgressCallback<Status>(getActivity()) {
                // Stays empty unless the server reports "2", so a failed request or any other
                // status leads to the empty view below.
                String lastAuthStatus = "";

                @Override
                public void doFailure(BaseEntity entity) {

                }

                @Override
                public void doSuccess(Status entity) {
                    if (entity != null && "2".equals(entity.auth_status)) {
                        lastAuthStatus = entity.auth_status;
                        // Only a verified status is written back to prefs, so later visits take
                        // the faster branch.
                        PrefsUtil.putString("auth_status", entity.auth_status);
                    }
                }

                @Override
                public void onFinished() {
                    super.onFinished();
                    // The list is built only once the status is known, and its first load waits
                    // 100 ms with the refresh spinner shown.
                    if ("2".equals(lastAuthStatus)) {

                        initView();
                        //延迟100毫秒
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(true);
                                loadBankList();
                            }
                        }, 100);
                    } else {
                        //如果没有认证
                        refreshLayout.setEnabled(false);

                        // Pull-to-refresh is turned off because there is no list. The empty view
                        // follows authStatus from prefs, not the server reply. "0" adds a button
                        // that opens the auth page and finishes this one, and "3" swaps in the
                        // failure image and text. Any other value shows the default image and text
                        // with no button.
                        CustomEmptyView emptyView = new CustomEmptyView(getActivity());
                        // 0待认证 2已认证 3认证失败
                        int resId = R.mipmap.empty_auth;
                        int strId = R.string.hint_empty_add_bank;
                        if (authStatus.equals("0")) {
                            emptyView.setOperateButton(R.string.btn_go_auth, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    SubPageAct.start(getActivity(), MyAuthFragment.class.getName());
                                    getActivity().finish();
                                }
                            });
                        } else if (authStatus.equals("3")) {
                            resId = R.mipmap.empty_no;
                            strId = R.string.hint_empty_auth_fail;
                        }

                        emptyView.setEmptyInfo(resId, strId);
                        ((ViewGroup) getRootView()).addView(emptyView);
                    }
                }
            });
        } else {
            //延迟100毫秒
            initView();
            // Same start-up as the verified branch above: the list is built first, then loaded
            // after a delay with the spinner on.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    loadBankList();
                }
            }, 100);
        }


    }

    @Override
    protected void initViews() {
        super.initViews();
        //标题
        forwardToActivity(R.string.title_bank_list);
    }

    protected void initView() {
        refreshLayout.setChildView(listView);
        //添加Footer
        View footerView = inflater.inflate(R.layout.footer_add_bank, null);
        // The footer starts BankCardFragment from this fragment, and a 1002 result from it reloads
        // the list in onActivityResult.
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SubPageAct.start(BankListFragment.this, BankCardFragment.class.getName());
            }
        });
        // The footer is added before setAdapter, which older Android versions require.
        listView.addFooterView(footerView);
        if (adapter == null) {
            adapter = new BankListAdapter(getActivity());
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);


        // 下拉刷新颜色
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // A pull-down reloads the whole list; onFinished in loadBankList clears the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadBankList();
            }
        });
        // 不调上拉分页
        refreshLayout.setLoadMore(false);

        listView.setMenuCreator(menuCreator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                switch (index) {
                    // Menu index 0 opens a confirmation, and unbinding runs only from its OK
                    // button; position is final so the listener can use it.
                    case 0://确认"删除"
                        new ConfirmDialog(getActivity(), R.mipmap.alert_icon, "确认解除绑定该银行卡？", "确定", "取消", new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onOkClick() {
                                unbindBank(position);
                            }

                            @Override
                            public void onCancel() {

                            }


                        }).show();
                        break;
                }
                return false;
            }
        });
        listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void a(int position) {
                // 关闭下拉刷新
                refreshLayout.setEnabled(false);
            }

            @Override
            public void b(int position) {
                // 打开下拉刷新
                refreshLayout.setEnabled(true);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // BankCardFragment finishes with 1002 after its info page returns that code, so a newly
        // added card shows up here.
        if (resultCode == 1002) {
            loadBankList();//刷新列表
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // arg0 from the arguments is kept in bundleArg, and authStatus is read here so it is set
        // before loadData branches on it.
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundleArg = bundle.getString("arg0");
        }
        authStatus = PrefsUtil.getString("auth_status");
    }
}
