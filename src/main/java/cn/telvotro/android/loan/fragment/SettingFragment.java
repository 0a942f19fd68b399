/*
 * Settings page with two buttons: one opens the feedback page in a sub-page activity, the other
 * shows the about page through WebHelper. initViews sets the host activity's title.
 */
package cn.telvotro.android.loan.fragment;

import android.view.View;

import cn.telvotro.android.loan.LoanApp;
import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.SubPageAct;
import cn.telvotro.android.loan.callback.WebHelper;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

/**
 * 设置
 */
@ContentView(R.layout.fragment_setting)
public class SettingFragment extends BaseFragment {

    @Event({R.id.feedbackBtn, R.id.aboutBtn})
    private void onBtnClick(View view) {
        switch (view.getId()) {
            case R.id.feedbackBtn://意见反馈
                // Feedback opens only when LoanApp.checkLogin returns true; otherwise this click
                // starts nothing here.
                if (LoanApp.checkLogin(this)) {
                    SubPageAct.start(this, FeedbackFragment.class.getName());
                }
                break;
            case R.id.aboutBtn://关于我们
                String url = "http://www.lender.example/topic/about_us";
                WebHelper.openUrl(getActivity(), url);
                break;
        }
    }


    @Override
    protected void initViews() {
        super.initViews();
        forwardToActivity(R.string.title_setting);
    }
}
