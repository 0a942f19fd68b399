/*
 * Feedback form. Tapping submitBtn checks the trimmed content and posts contact and content to the
 * "feedback" form endpoint. On a non-null reply it shows the server message and finishes c(). An
 * empty content keeps the user on the form, with a hint shown and the input method opened.
 */
package cn.telvotro.android.loan.fragment;

import android.view.View;
import android.widget.EditText;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.entity.RegisterEntity;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.widgets.ToastUtil;

import java.util.Map;
import java.util.TreeMap;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_feedback)
public class FeedbackFragment extends BaseFragment {


    @ViewInject(R.id.phoneEdt)
    private EditText phoneEdit;

    @ViewInject(R.id.contentEdt)
    private EditText contentEdit;


    /**
     * 验证并提交问题反馈
     *
     * @return 内容不为空并已提交时返回true
     */
    private boolean validateAndSubmit() {
        // The result tells whether a request was sent. onBtnClick ignores it.
        boolean checked = false;
        String content = contentEdit.getText().toString().trim();
        if (AppUtils.isEmpty(content)) {
            ToastUtil.showToast(c(), R.string.hint_enter_feedback);
            AppUtils.showInputMethod(contentEdit);
        } else {
            AppUtils.hideKeyboard(c());
            checked = true;
            submitFeedback(content);
        }

        return checked;
    }

    private void submitFeedback(String content) {
        Map<String, String> params = new TreeMap<>();
        // The contact is sent untrimmed and may be empty; only the content is checked.
        params.put("contact", phoneEdit.getText().toString());
        params.put("content", content);
        ApiClient.postForm("feedback", params, new EntityProgressCallback<RegisterEntity>(c()) {
            @Override
            public void doFailure(BaseEntity baseEntity) {
                ToastUtil.showToast(FeedbackFragment.this.c(), baseEntity.getMsg());
            }

            @Override
            public void doSuccess(RegisterEntity registerEntity) {
                // A null entity is shown as an unknown error, and c() stays open so the user can
                // submit again.
                if (registerEntity != null) {
                    ToastUtil.showToast(FeedbackFragment.this.c(), registerEntity.getMsg());
                    FeedbackFragment.this.c().finish();
                } else {
                    ToastUtil.showToast(FeedbackFragment.this.c(), R.string.hint_unknown_error);
                }
            }
        });
    }

    @Event(value = {R.id.submitBtn, R.id.codeBtn, 2131493059})
    private void onBtnClick(View view) {
        // Only submitBtn has a case. Clicks from the other ids listed in @Event fall through to
        // default and do nothing.
        switch (view.getId()) {

            case R.id.submitBtn:
                validateAndSubmit();
                break;

            default:
                break;
        }

    }

    @Override
    protected void initViews() {
        super.initViews();
        forwardToActivity(R.string.title_feedback);
    }
}
