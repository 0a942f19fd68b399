/*
 * Identity verification page built from server data. After a short delay, loadConfig fetches the
 * form, and showConfig fills in the note, one row per config item, the stored emergency contact,
 * any photos already uploaded and the sample images. Tapping a photo opens the picker, and
 * onImageReady uploads the chosen image and keeps the subpath it returns. submit checks every item
 * and both subpaths, then posts the item values, contact fields and subpaths to the same path. The
 * lists items and itemViews, plus cityView, pickingView and the two subpaths, are the state these
 * steps share.
 */
package cn.telvotro.android.loan.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.SubPageAct;
import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.entity.AuthConfigEntity;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.entity.IDName;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.util.ImageUtil;
import cn.telvotro.android.loan.widgets.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 身份信息：配置项、紧急联系人、身份证正面照和手持照，提交后返回1002
 */
@ContentView(R.layout.fragment_identify_info)
public class IdentifyInfoFragment extends PhotoPickFragment {

    @ViewInject(R.id.identifyNoteTv)
    private TextView noteView;
    @ViewInject(R.id.identifyItemsLayout)
    private LinearLayout itemsLayout;
    @ViewInject(R.id.contactNameEdt)
    private EditText contactNameEdit;
    @ViewInject(R.id.contactMobileEdt)
    private EditText contactMobileEdit;
    @ViewInject(R.id.contactRelationEdt)
    private EditText contactRelationEdit;
    @ViewInject(R.id.frontPhotoIv)
    private ImageView frontPhotoView;
    @ViewInject(R.id.frontSampleIv)
    private ImageView frontSampleView;
    @ViewInject(R.id.frontDocTv)
    private TextView frontDocView;
    @ViewInject(R.id.handPhotoIv)
    private ImageView handPhotoView;
    @ViewInject(R.id.handSampleIv)
    private ImageView handSampleView;
    @ViewInject(R.id.handDocTv)
    private TextView handDocView;

    /**
     * Config items in display order. submit pairs entry i with entry i of itemViews, so both lists
     * must be cleared and appended together, as showConfig and addItemRow do.
     */
    private List<AuthConfigEntity.Item> items = new ArrayList<>();
    /**
     * 与items一一对应的输入控件：EditText，城市项为TextView
     */
    private List<TextView> itemViews = new ArrayList<>();
    /**
     * The city field tapped last. A returned city is written here, so when there are several city
     * rows the result lands in the one that started the selection.
     */
    private TextView cityView;
    /**
     * The photo view whose tap opened the picker. onImageReady reads it to place the preview and
     * to decide which subpath the upload fills.
     */
    private ImageView pickingView;
    /**
     * Server paths of the uploaded front and hand-held photos. They are set from earlier uploads
     * in showConfig or by a new upload, and submit requires both.
     */
    private String frontSubpath, handSubpath;

    @Event({R.id.frontPhotoIv, R.id.handPhotoIv, R.id.identifySubmitBtn})
    private void onBtnClick(View view) {
        switch (view.getId()) {
            case R.id.frontPhotoIv:
            case R.id.handPhotoIv:
                AppUtils.hideKeyboard(getActivity());
                // Recorded before the dialog opens, because the chosen image arrives later in
                // onImageReady with no reference to the tapped view.
                pickingView = (ImageView) view;
                showPickDialog();
                break;
            case R.id.identifySubmitBtn:
                submit();
                break;
            default:
                break;
        }
    }

    private void loadConfig() {
        ApiClient.getForm(ApiClient.informPath, null, new EntityProgressCallback<AuthConfigEntity>(getActivity()) {
            @Override
            public void doSuccess(AuthConfigEntity entity) {
                // A successful reply with no body is treated as an unknown error, and the form
                // stays as it was.
                if (entity != null) {
                    showConfig(entity);
                } else {
                    ToastUtil.showToast(getActivity(), R.string.hint_unknown_error);
                }
            }

            @Override
            public void doFailure(BaseEntity entity) {
                ToastUtil.showToast(getActivity(), entity.getMsg());
            }
        });
    }

    private void showConfig(AuthConfigEntity entity) {
        // Adding "" turns a null note into the text "null"; the next line hides the view whenever
        // AppUtils.isEmpty reports the note empty.
        noteView.setText(entity.note + "");
        noteView.setVisibility(AppUtils.isEmpty(entity.note) ? View.GONE : View.VISIBLE);

        // Clearing the views and both lists together keeps their indexes aligned if the config is
        // shown more than once.
        itemsLayout.removeAllViews();
        items.clear();
        itemViews.clear();
        if (entity.config != null) {
            for (AuthConfigEntity.Item item : entity.config) {
                addItemRow(item);
            }
        }

        if (entity.emergency_contact != null) {
            contactNameEdit.setText(entity.emergency_contact.optString("contact_name"));
            contactMobileEdit.setText(entity.emergency_contact.optString("contact_mobile"));
            contactRelationEdit.setText(entity.emergency_contact.optString("contact_relation"));
        }

        // 已上传过的照片
        if (entity.identity_front != null && AppUtils.isNotEmpty(entity.identity_front.subpath)) {
            // Only a non-empty subpath counts as an upload. The thumbnail is displayed, while the
            // full subpath is what submit sends.
            frontSubpath = entity.identity_front.subpath;
            x.image().bind(frontPhotoView, entity.identity_front.thumb_subpath, ImageUtil.getImageOptions());
        }
        if (entity.identity_in_hand != null && AppUtils.isNotEmpty(entity.identity_in_hand.subpath)) {
            handSubpath = entity.identity_in_hand.subpath;
            x.image().bind(handPhotoView, entity.identity_in_hand.thumb_subpath, ImageUtil.getImageOptions());
        }
        // 示例图和说明
        if (entity.identity_front_config != null) {
            x.image().bind(frontSampleView, entity.identity_front_config.img, ImageUtil.getImageOptions());
            frontDocView.setText(entity.identity_front_config.doc + "");
        }
        if (entity.identity_in_hand_config != null) {
            x.image().bind(handSampleView, entity.identity_in_hand_config.img, ImageUtil.getImageOptions());
            handDocView.setText(entity.identity_in_hand_config.doc + "");
        }
    }

    /**
     * 一行：名称 + 输入框；type为city时点击选择城市
     */
    private void addItemRow(AuthConfigEntity.Item item) {
        View row = inflater.inflate(R.layout.item_identify_info, itemsLayout, false);
        ((TextView) row.findViewById(R.id.identifyItemLabel)).setText(item.name);
        EditText edit = row.findViewById(R.id.identifyItemEdt);
        TextView city = row.findViewById(R.id.identifyItemCityTv);
        TextView input;
        // Only the exact type "city" gets the tap-to-select TextView; any other type, or null,
        // gets the free-text EditText.
        if ("city".equals(item.type)) {
            edit.setVisibility(View.GONE);
            city.setVisibility(View.VISIBLE);
            city.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cityView = (TextView) v;
                    // Opened for a result through this fragment. The choice is read back further
                    // down, from result code 1003 and the extra "arg0".
                    SubPageAct.start(IdentifyInfoFragment.this, CitySelectFragment.class.getName());
                }
            });
            input = city;
        } else {
            input = edit;
        }
        // A stored value prefills the input. An empty one leaves it blank, so the hint from
        // item.input shows.
        if (AppUtils.isNotEmpty(item.value)) {
            input.setText(item.value);
        }
        input.setHint(item.input);
        itemsLayout.addView(row);
        items.add(item);
        itemViews.add(input);
    }

    private void submit() {
        // A TreeMap keeps the fields sorted by key, and a repeated key keeps only the value put
        // last.
        Map<String, String> params = new TreeMap<>();
        for (int i = 0; i < items.size(); i++) {
            String value = itemViews.get(i).getText().toString().trim();
            // Checking stops at the first empty item: with items A and B both empty, only A's msg
            // is shown. The photos are checked only after all items pass.
            if (AppUtils.isEmpty(value)) {
                ToastUtil.showToast(getActivity(), items.get(i).msg);
                return;
            }
            params.put(items.get(i).name, value);
        }
        if (AppUtils.isEmpty(frontSubpath)) {
            ToastUtil.showToast(getActivity(), R.string.hint_upload_front_img);
            return;
        }
        if (AppUtils.isEmpty(handSubpath)) {
            ToastUtil.showToast(getActivity(), R.string.hint_upload_hand_img);
            return;
        }
        // The contact fields are trimmed but not checked, so empty strings are posted as they are.
        params.put("contact_name", contactNameEdit.getText().toString().trim());
        params.put("contact_mobile", contactMobileEdit.getText().toString().trim());
        params.put("contact_relation", contactRelationEdit.getText().toString().trim());
        params.put("front_img", frontSubpath);
        params.put("hand_img", handSubpath);
        AppUtils.hideKeyboard(getActivity());
        ApiClient.postForm(ApiClient.informPath, params, new EntityProgressCallback<BaseEntity>(getActivity()) {
            @Override
            public void doSuccess(BaseEntity entity) {
                if (entity != null) {
                    ToastUtil.showToast(getActivity(), entity.getMsg());
                    // The result is set before finish, so the opener receives 1002 rather than the
                    // default cancel.
                    getActivity().setResult(1002);
                    getActivity().finish();
                } else {
                    ToastUtil.showToast(getActivity(), R.string.hint_unknown_error);
                }
            }

            @Override
            public void doFailure(BaseEntity entity) {
                ToastUtil.showToast(getActivity(), entity.getMsg());
            }
        });
    }

    @Override
    protected void onImageReady(Bitmap bitmap, String path) {
        // Captured now because pickingView may change if the other photo is picked before this
        // upload returns.
        final ImageView photoView = pickingView;
        photoView.setImageBitmap(bitmap);
        ApiClient.uploadImage(path, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                if (result.optInt("status") > 0 && result.optJSONObject("data") != null) {
                    String subpath = result.optJSONObject("data").optString("subpath");
                    // Any view other than the front photo is taken to be the hand-held one, the
                    // only other view that sets pickingView.
                    if (photoView == frontPhotoView) {
                        frontSubpath = subpath;
                    } else {
                        handSubpath = subpath;
                    }
                } else {
                    // After a rejected upload the preview stays, but the subpath keeps its old
                    // value, and the subpath is what submit checks.
                    ToastUtil.showToast(getActivity(), result.optString("msg"));
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.showToast(getActivity(), R.string.hint_upload_failed);
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        // After the base handling, only code 1003 with data is read. If no city row was tapped,
        // cityView is null and the result is ignored.
        super.a(requestCode, resultCode, data);
        // CitySelectFragment返回所选城市
        if (resultCode == 1003 && data != null && cityView != null) {
            IDName city = (IDName) data.getSerializableExtra("arg0");
            cityView.setText(city.name);
        }
    }

    @Override
    protected void loadData() {
        super.loadData();
        // The config request runs 100 ms later on the looper of the calling thread, through a
        // Handler created here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadConfig();
            }
        }, 100);
    }

    @Override
    protected void initViews() {
        super.initViews();
        forwardToActivity(R.string.title_identify_info);
    }
}
