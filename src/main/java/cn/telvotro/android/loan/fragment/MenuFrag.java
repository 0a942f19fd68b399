/*
 * Side menu. bindHomeData fills the name, mobile and auth-step labels from a HomePageEntity, and
 * shows the single side banner when there is one. Menu taps are handed to the listener set with
 * setClickListener. It opts out of the page statistics in BaseFragment, and startBannerTurning and
 * stopBannerTurning drive the banner from outside.
 */
package cn.telvotro.android.loan.fragment;

import android.view.View;
import android.widget.TextView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.entity.Banner;
import cn.telvotro.android.loan.entity.HomePageEntity;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.util.PrefsUtil;
import cn.telvotro.android.loan.view.BannerImageViewHolder;

import com.jushou8.cbanner.ConvenientBanner;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 主页侧边栏
 */

@ContentView(R.layout.layout_menu)
public class MenuFrag extends BaseFragment {

    @ViewInject(R.id.nameTv)
    private TextView nameText;

    @ViewInject(R.id.mobileTv)
    private TextView mobileText;

    @ViewInject(R.id.stepTv)
    private TextView stepText;

    @ViewInject(R.id.banner)
    private ConvenientBanner banner;

    private OnMenuItemClickListener clickListener;

    private List<Banner> bannerList = new ArrayList<>();

    private void initBanner() {
        // The banner height is a third of the width from i(); for example, 1080 px wide gives 360
        // px. The width is read at call time, so a width of 0 gives a height of 0.
        banner.getLayoutParams().height = i().getWidth() / 3;
        banner.a(new com.jushou8.cbanner.d() {

            public BannerImageViewHolder createHolder() {
                return new BannerImageViewHolder();
            }

            @Override
            public Object b() {
                return createHolder();
            }
        }, bannerList);

        // With exactly one entry, the banner gets the same b() call that stopBannerTurning makes.
        if (bannerList.size() == 1) {
            banner.b();
        }
    }


    @Event({R.id.tv_home, R.id.tv_self_center, R.id.tv_setting, R.id.tv_about, R.id.tv_message, R.id.btn_logout})
    private void onMenuItemClick(View view) {
        // Without a listener the taps are dropped. The boolean returned by onMenuClick is ignored.
        if (clickListener != null) {
            clickListener.onMenuClick(view);
        }
    }

    @Override
    public boolean isStatEnabled() {
        return false;
    }

    public void startBannerTurning() {
        if (banner != null && bannerList != null && bannerList.size() > 1) {
            banner.a(4000);
        }
    }

    public void stopBannerTurning() {
        if (banner.a()) {
            banner.b();
        }

    }

    public void bindHomeData(HomePageEntity pageDto) {
        // The name is stored before the empty check, so an empty or null name is passed to
        // PrefsUtil as well.
        PrefsUtil.putString("userName", pageDto.name);
        if (AppUtils.isNotEmpty(pageDto.name)) {
            nameText.setText(pageDto.name);
        } else {
            // Without a name, a logged-in user sees "未认证" and a logged-out user sees "未登录".
            nameText.setText(pageDto.is_login ? "未认证" : "未登录");
        }

        if (AppUtils.isNotEmpty(pageDto.mobile)) {
            mobileText.setText(pageDto.mobile);
            mobileText.setVisibility(View.VISIBLE);
        } else {
            mobileText.setVisibility(View.GONE);
        }

        // An empty auth_step leaves whatever stepText already showed.
        if (AppUtils.isNotEmpty(pageDto.auth_step)) {
            stepText.setText(pageDto.auth_step);
        }

        if (pageDto.broadside_banner != null) {
            // The list is cleared first, so it never holds more than the one broadside banner.
            bannerList.clear();
            bannerList.add(pageDto.broadside_banner);
            initBanner();
            banner.setVisibility(View.VISIBLE);
        } else {
            banner.setVisibility(View.GONE);
        }
    }

    public void setClickListener(OnMenuItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    // 菜单项点击接口
    public interface OnMenuItemClickListener {
        boolean onMenuClick(View view);
    }
}
