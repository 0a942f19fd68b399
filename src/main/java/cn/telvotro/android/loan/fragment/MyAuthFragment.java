/*
 * Loads the user's authentication status from "user/my_auth" and shows it as a note, the credit
 * limit, two step-count captions and two grids of authentication items. Both loadData and the pull
 * gesture end in loadAuthInfo, whose reply goes to showAuthInfo, which fills the text views and
 * rebuilds both FlowLayouts through addAuthItems. The spinner is turned on before each delayed
 * load and turned off in the request's onFinished. The host activity's result is set to 1002 when
 * the views are built, and again after a child page returns 1002, which also triggers a reload.
 */
package cn.telvotro.android.loan.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.callback.WebHelper;
import cn.telvotro.android.loan.entity.AuthItemEntity;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.entity.MyAuthEntity;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.util.DeviceUtil;
import cn.telvotro.android.loan.util.ImageUtil;
import cn.telvotro.android.loan.widgets.ToastUtil;

import java.util.List;

import org.apmem.tools.layouts.FlowLayout;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 我的认证
 */
@ContentView(R.layout.fragment_my_auth)
public class MyAuthFragment extends BaseFragment {

    @ViewInject(R.id.amountTv)
    private TextView amountView;
    @ViewInject(R.id.noteTv)
    private TextView noteView;
    @ViewInject(R.id.baseInfoTv)
    private TextView baseInfoView;
    @ViewInject(R.id.selectInfoTv)
    private TextView selectInfoView;
    @ViewInject(R.id.swiperefresh)
    private SwipeRefreshLayout refreshLayout;
    @ViewInject(R.id.flowLayout)
    private FlowLayout requiredLayout;
    @ViewInject(R.id.flowLayout1)
    private FlowLayout selectableLayout;

    /**
     * 获取用户认证信息
     */
    private void loadAuthInfo() {
        // The request carries no parameters. A null reply shows a generic error toast, while
        // doFailure does nothing, so a failed load leaves the previous content on screen.
        ApiClient.getForm("user/my_auth", null, new EntityProgressCallback<MyAuthEntity>() {
            @Override
            public void doFailure(BaseEntity baseEntity) {
            }

            @Override
            public void doSuccess(MyAuthEntity myAuthEntity) {
                if (myAuthEntity != null) {
                    showAuthInfo(myAuthEntity);
                } else {
                    ToastUtil.showToast(getActivity(), R.string.hint_unknown_error);
                }
            }

            @Override
            public void onFinished() {
                super.onFinished();
                // Stops the spinner started by loadData or by the pull gesture once the request
                // has finished.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * 显示认证信息
     */
    private void showAuthInfo(MyAuthEntity authEntity) {
        noteView.setText(authEntity.note + "");
        noteView.setVisibility(AppUtils.isEmpty(authEntity.note) ? View.GONE : View.VISIBLE);
        //显示授信额度
        amountView.setText(AppUtils.formatTwoDecimals(authEntity.credit_limit));
        baseInfoView.setText(AppUtils.formatResource(R.string.auth_base_info_format, authEntity.required_step));
        selectInfoView.setText(AppUtils.formatResource(R.string.auth_select_info_format, authEntity.selectable_step));
        // Each call clears and refills its own layout, so repeated loads replace the items instead
        // of adding to them.
        addAuthItems(requiredLayout, authEntity.required);
        addAuthItems(selectableLayout, authEntity.selectable);
    }

    /**
     * 加认证选项
     */
    private void addAuthItems(FlowLayout layout, List<AuthItemEntity> list) {
        int margin = AppUtils.dpToPx(20.0f);
        // Three items per row share the screen width less two separator slots, minus 1 px of
        // slack. For example, a 1080 px screen with margin 60 gives (1080 - 120) / 3 - 1 = 319 px
        // per item.
        int itemWidth = (DeviceUtil.getScreenWidth() - 2 * margin) / 3 - 1;
        layout.removeAllViews();
        for (int i = 0; i < list.size(); i++) {
            View itemView = inflater.inflate(R.layout.item_auth, layout, false);
            itemView.setLayoutParams(new FlowLayout.a(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageView iv = itemView.findViewById(R.id.iv);
            x.image().bind(iv, list.get(i).icon, ImageUtil.getImageOptions());
            TextView tv = itemView.findViewById(R.id.tv);
            tv.setText(list.get(i).name);
            // A font_color that is missing or can't be parsed is caught and logged, and the item
            // keeps its default text color.
            try {
                tv.setTextColor(Color.parseColor(list.get(i).font_color));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only items with a non-empty jump target get a click listener. The value is copied to
            // a final local so the anonymous listener can capture it.
            final String jump = list.get(i).jump;
            if (AppUtils.isNotEmpty(jump)) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebHelper.openUrl(MyAuthFragment.this, jump);
                    }
                });
            }
            // A separator follows the first and second item of each row of three, but never the
            // last item: with five items, separators go after indexes 0, 1 and 3. On the example
            // 1080 px screen, a row of the required grid with its margin-wide arrows takes 3 * 319
            // + 2 * 60 = 1077 px.
            layout.addView(itemView);
            //每行前两项之后加分隔
            if (i != list.size() - 1 && (i % 3 == 0 || i % 3 == 1)) {
                ImageView separator = new ImageView(getActivity());
                // The grid type is chosen by comparing layout references: the required grid gets
                // arrow icons, the selectable grid gets thin divider lines.
                if (layout == requiredLayout) {
                    separator.setImageResource(R.mipmap.arrow_r);
                    FlowLayout.a params = new FlowLayout.a(margin, margin);
                    params.e(Gravity.CENTER_VERTICAL);
                    separator.setLayoutParams(params);
                } else {
                    separator.setBackgroundColor(getResources().getColor(R.color.divider));
                    int lineWidth = AppUtils.dpToPx(1.0f);
                    // Total width is lineWidth + 2 * (margin / 2 - lineWidth) = margin - lineWidth. For
                    // example, 3 + 2 * 27 = 57 px when margin is 60 and lineWidth is 3.
                    FlowLayout.a params = new FlowLayout.a(lineWidth, 2 * margin);
                    params.setMargins(margin / 2 - lineWidth, 0, margin / 2 - lineWidth, 0);
                    params.e(Gravity.CENTER_VERTICAL);
                    separator.setLayoutParams(params);
                }
                layout.addView(separator);
            }
        }
    }

    @Override
    protected void loadData() {
        super.loadData();
        // The load is posted 100 ms later on a Handler bound to the calling thread's looper, so
        // the spinner and the request start after loadData has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadAuthInfo();
            }
        }, 100);
    }

    @Override
    protected void initViews() {
        super.initViews();
        forwardToActivity(R.string.title_certificate);
        // Result code 1002 is set on the host activity as soon as the page is built, whatever the
        // user does next.
        getActivity().setResult(1002);

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull gesture already shows the layout's spinner, so the reload is called
                // directly, without the delay.
                loadAuthInfo();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //再次刷新
        if (resultCode == 1002) {
            // When a child page returns 1002, the data is reloaded and 1002 is set again as the
            // host activity's result.
            loadData();
            getActivity().setResult(1002);
        }
    }
}
