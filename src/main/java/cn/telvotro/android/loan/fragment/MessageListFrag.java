/*
 * Message list. loadData first shows the messages stored in the local database, then 100 ms later
 * starts a server load from "messages". Paging uses beginId as a cursor. A refresh, by pull or by
 * the broadcast MsgReceiver listens for, clears the cursor so the next reply replaces the list;
 * load-more sends the cursor so the reply is appended. Each successful page is saved to the
 * database. Tapping a message opens its jump link and marks it read.
 */
package cn.telvotro.android.loan.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.adapter.MsgAdapter;
import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.callback.WebHelper;
import cn.telvotro.android.loan.db.DbProvider;
import cn.telvotro.android.loan.db.MsgEntity;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.entity.MsgListEntity;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.widgets.RefreshLayout;
import cn.telvotro.android.loan.widgets.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 消息列表
 */

@ContentView(R.layout.fragment_msg)
public class MessageListFrag extends BaseFragment implements AdapterView.OnItemClickListener {

    @ViewInject(R.id.refreshLayout)
    private RefreshLayout refreshLayout;

    @ViewInject(R.id.list)
    private ListView listView;

    @ViewInject(R.id.emptyTv)
    private TextView emptyText;

    /**
     * Cursor for the next page, taken from the begin_id of the last reply. Null or empty means the
     * next load starts from the first page.
     */
    private String beginId;

    private MsgReceiver msgReceiver;


    private MsgAdapter adapter;

    private void updateEmptyView() {
        emptyText.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void loadLocalMessages() {
        try {
            List<MsgEntity> messageDtoList = DbProvider.getDb().selector(MsgEntity.class).orderBy("id", true).findAll();
            adapter.setMessages(messageDtoList);
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    /**
     * 请求下一页
     */
    private void loadNextPage() {
        loadMessages();
    }


    /**
     * 加载消息
     */
    private void loadMessages() {
        Map<String, String> params = new HashMap<>();
        if (AppUtils.isNotEmpty(beginId)) {
            params.put("params", beginId);
        }
        ApiClient.getForm("messages", params, new EntityProgressCallback<MsgListEntity>() {

            @Override
            public void doFailure(BaseEntity baseEntity) {
                ToastUtil.showToast(MessageListFrag.this.c(), baseEntity.getMsg());
            }

            @Override
            public void doSuccess(MsgListEntity msgListEntity) {
                if (msgListEntity != null) {
                    // An empty cursor marks a first-page load, so the list is replaced, including
                    // any rows from loadLocalMessages. With a cursor, the page is appended
                    // instead. For example, a refresh clears 5 stored rows; if the reply's
                    // begin_id is "42", the next load-more sends params=42 and adds to the list.
                    if (AppUtils.isEmpty(beginId) && adapter.getCount() > 0) {
                        adapter.clear();
                    }

                    adapter.addMessages(msgListEntity.objs);

                    // An empty begin_id keeps the old cursor rather than clearing it.
                    if (AppUtils.isNotEmpty(msgListEntity.begin_id)) {
                        beginId = msgListEntity.begin_id;
                    }
                    // has_more decides whether RefreshLayout offers load-more for the next page.
                    refreshLayout.setLoadMore(msgListEntity.has_more);

                    try {
                        DbProvider.getDb().save(msgListEntity.objs);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }

                    updateEmptyView();
                } else {
                    ToastUtil.showToast(MessageListFrag.this.c(), R.string.hint_unknown_error);
                }
            }

            @Override
            public void onFinished() {
                // Both the refreshing and the loading indicators are reset here, rather than in
                // doSuccess or doFailure.
                super.onFinished();
                refreshLayout.setLoading(false);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected void loadData() {
        super.loadData();
        loadLocalMessages();
        // Posted 100 ms later. With beginId still unset, the reply replaces the locally loaded
        // rows.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadMessages();
            }
        }, 100);
    }

    @Override
    protected void initViews() {
        super.initViews();

        forwardToActivity(R.string.title_message);
        listView.setDividerHeight(AppUtils.dpToPx(1.0F));
        refreshLayout.setChildView(listView);
        // The adapter is created only once, so when initViews runs again the same adapter and its
        // messages are reused.
        if (adapter == null) {
            adapter = new MsgAdapter(c());
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.a() {
            @Override
            public void a() {
                // A pull refresh clears the cursor so the reply replaces the list instead of
                // adding to it.
                beginId = null;
                loadMessages();
            }
        });
        refreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                loadNextPage();
            }
        });
        refreshLayout.setLoadMore(false);


    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        // The receiver is registered on c() here and unregistered in o(). The two must stay
        // paired, because unregisterReceiver throws for a receiver that was never registered.
        msgReceiver = new MsgReceiver();
        msgReceiver = new MsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.qq.xgdemo.activity.UPDATE_LISTVIEW"); //只有持有相同的action的接受者才能接收此广播
        c().registerReceiver(msgReceiver, filter);
    }

    @Override
    public void o() {
        c().unregisterReceiver(msgReceiver);//取消注册
        super.o();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read from the adapter by position. Its jump link is opened and its _id
        // marked read, then the list redraws to show the read state.
        WebHelper.openUrl(this, ((MsgEntity) parent.getAdapter().getItem(position)).getJump());
        MsgEntity.setRead(((MsgEntity) parent.getAdapter().getItem(position)).get_id());
        adapter.notifyDataSetChanged();
    }

    public class MsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any matching broadcast triggers a full reload from the first page.
            beginId = null;
            loadMessages();
        }
    }
}
