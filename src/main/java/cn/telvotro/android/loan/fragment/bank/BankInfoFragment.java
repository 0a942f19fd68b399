/*
 * Collects the bank, and for some banks also the province, city and sub-branch, plus a phone
 * number for binding a card, then hands them to BankSmsFragment. onCreate reads the
 * BankCheckListEntity and card number from the arguments and builds three objects of type a, each
 * given a title and a selection listener. initViews fills in the preselected bank and shows or
 * hides the city and sub-branch rows by is_subbank, and when that flag is set loadData fetches
 * provinces through loadCities. Each province's cities start as a "-" placeholder and are fetched
 * lazily from bank/area as the province column scrolls. Sub-branches come from bank/sub only once
 * bank, province and city are all chosen, and submit checks everything in order before passing it
 * on in a Bundle.
 */
package cn.telvotro.android.loan.fragment.bank;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.SubPageAct;
import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.entity.BankCheckListEntity;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.entity.IDNameListEntity;
import cn.telvotro.android.loan.fragment.BaseFragment;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.util.Validator;
import cn.telvotro.android.loan.widgets.ToastUtil;

import com.bigkoo.pickerview.a;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 绑定银行卡
 */
@ContentView(R.layout.fragment_bank2)
public class BankInfoFragment extends BaseFragment {
    @ViewInject(R.id.bankTv)
    private TextView bankTv;
    @ViewInject(R.id.cityTv)
    private TextView cityTv;
    @ViewInject(R.id.subbranchTv)
    private TextView subbranchTv;
    @ViewInject(R.id.subBankLayout)
    private LinearLayout subBankLayout;
    @ViewInject(R.id.subBankDivider)
    private View subBankDivider;
    @ViewInject(R.id.cityLayout)
    private LinearLayout cityLayout;
    @ViewInject(R.id.cityDivider)
    private View cityDivider;
    @ViewInject(R.id.cardEdt)
    private EditText phoneEdit;

    /**
     * Comes from the "arg0" argument, and the fragment finishes when it is missing; its banks,
     * check_bank, is_subbank and note drive the whole page.
     */
    private BankCheckListEntity bankCheckList;
    /**
     * Current selections, where null or empty means not chosen yet; these are the values
     * openSmsPage forwards.
     */
    private String bankId;
    private String cardNo;
    private String provinceId, cityId, subBankId;

    private a bankPicker;
    private a cityPicker;
    private a subBankPicker;
    /**
     * Parallel to bankCheckList.banks by index, so one option index from the bank listener
     * addresses both the name and the id.
     */
    private ArrayList<String> bankNames = new ArrayList<>();
    /**
     * The four province and city lists are parallel by province index; each inner city list starts
     * as the one-element "-" placeholder until loadCities replaces it with real names and ids.
     */
    private ArrayList<String> provinceNames = new ArrayList<>();
    private ArrayList<String> provinceIds = new ArrayList<>();
    private ArrayList<ArrayList<String>> cityNames = new ArrayList<>();
    private ArrayList<ArrayList<String>> cityIds = new ArrayList<>();
    /**
     * Parallel name and id lists, both replaced together on each non-empty bank/sub reply.
     */
    private ArrayList<String> subBankNames = new ArrayList<>();
    private ArrayList<String> subBankIds = new ArrayList<>();
    /**
     * Id of the province whose cities were last requested from a scroll, so repeated scroll events
     * on the same unloaded province send only one request.
     */
    String currentProvince = "";

    @Override
    protected void initViews() {
        super.initViews();
        forwardToActivity(Integer.valueOf(R.string.title_enter_bank_info));
        ((SubPageAct) getActivity()).setBackInterceptor(new SubPageAct.BackInterceptor() {
            @Override
            public boolean intercept() {
                if (bankPicker.isShowing()) {
                    bankPicker.dismiss();
                } else {
                    getActivity().finish();
                }
                return true;
            }
        });
        // Preselects the bank from check_bank, so a user who keeps it can submit without ever
        // opening the bank list.
        if (bankCheckList != null) {
            if (bankCheckList.check_bank != null) {
                bankId = bankCheckList.check_bank._id;
                if (bankCheckList.check_bank.name != null) {
                    bankTv.setText(bankCheckList.check_bank.name);
                }
            }
            // The city and sub-branch rows and their dividers show only when is_subbank is set;
            // submit and loadData key off the same flag to require and load that data.
            if (bankCheckList.is_subbank) {
                subBankLayout.setVisibility(View.VISIBLE);
                subBankDivider.setVisibility(View.VISIBLE);
                cityLayout.setVisibility(View.VISIBLE);
                cityDivider.setVisibility(View.VISIBLE);
            } else {
                subBankLayout.setVisibility(View.GONE);
                subBankDivider.setVisibility(View.GONE);
                cityLayout.setVisibility(View.GONE);
                cityDivider.setVisibility(View.GONE);
            }
        }
    }

    @Event(value = {R.id.submitBtn, R.id.bankTv, R.id.cityTv, R.id.subbranchTv})
    private void onBtnClick(View view) {
        switch (view.getId()) {
            case R.id.submitBtn:
                submit();
                break;
            case R.id.bankTv:
                bankPicker.showAtLocation(bankTv, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.cityTv:
                // Before the first bank/area reply has added provinces, tapping the city row does
                // nothing.
                if (provinceNames != null && provinceNames.size() > 0) {
                    cityPicker.showAtLocation(bankTv, Gravity.BOTTOM, 0, 0);
                }
                break;
            case R.id.subbranchTv:
                // Checks run bank first, then province and city; only a full set calls
                // loadSubBanks, whose successful reply opens the list.
                if (AppUtils.isEmpty(bankId)) {
                    ToastUtil.showToast(getActivity(), R.string.hint_select_bank);
                } else if (AppUtils.isEmpty(provinceId) ||
                        AppUtils.isEmpty(cityId)) {
                    ToastUtil.showToast(getActivity(), R.string.hint_select_city);
                } else {
                    loadSubBanks(bankId, provinceId, cityId);
                }
                break;
        }
    }

    /**
     * Stops at the first missing value and reopens its chooser: bank, then province and city and
     * then sub-branch (both only when is_subbank), then the phone via Validator.isValidPhone.
     * Returns true only when the SMS page was opened. With is_subbank false, provinceId, cityId
     * and subBankId are never checked and are forwarded as null.
     */
    private boolean submit() {
        boolean isOk = false;
        String phone = phoneEdit.getText().toString().trim();
        if (AppUtils.isEmpty(bankId)) {
            ToastUtil.showToast(getActivity(), R.string.hint_select_bank);
            bankPicker.showAtLocation(bankTv, Gravity.BOTTOM, 0, 0);
        } else if (bankCheckList.is_subbank && (AppUtils.isEmpty(cityId) ||
                AppUtils.isEmpty(provinceId))) {
            ToastUtil.showToast(getActivity(), R.string.hint_select_city);
            cityPicker.showAtLocation(bankTv, Gravity.BOTTOM, 0, 0);
        } else if (bankCheckList.is_subbank && AppUtils.isEmpty(subBankId)) {
            ToastUtil.showToast(getActivity(), R.string.hint_select_bank_sub);
            // Reloading sub-branches opens their list once the reply arrives, so the user can pick
            // one straight away.
            loadSubBanks(bankId, provinceId, cityId);
        } else if (!Validator.isValidPhone(phone)) {
            ToastUtil.showToast(getActivity(), R.string.hint_enter_phone);
            AppUtils.showInputMethod(phoneEdit);
        } else {
            AppUtils.hideKeyboard(getActivity());
            openSmsPage(phone);
            isOk = true;
        }
        return isOk;
    }

    /**
     * The keys here must match the ones BankSmsFragment.onCreate reads; "className" names the
     * fragment that SubPageAct.start is given to host.
     */
    private void openSmsPage(String phone) {
        final Bundle bundle = new Bundle();
        bundle.putString("className", BankSmsFragment.class.getName());
        bundle.putString("card_no", cardNo);
        bundle.putString("bank_id", bankId);
        bundle.putString("mobile", phone);
        bundle.putString("note", bankCheckList.note);
        bundle.putString("province_id", provinceId);
        bundle.putString("city_id", cityId);
        bundle.putString("sub_bank_id", subBankId);
        SubPageAct.start(BankInfoFragment.this, bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            bankCheckList = (BankCheckListEntity) bundle.getSerializable("arg0");
            cardNo = bundle.getString("card_no");
            // Without a bank list there is nothing to offer, so the activity finishes and no
            // pickers are built.
            if (bankCheckList == null) {
                getActivity().finish();
            } else {
                bankPicker = new a(getActivity());

                //添加选项数据
                int checkIndex = 0;
                for (int i = 0; i < bankCheckList.banks.size(); i++) {
                    bankNames.add(bankCheckList.banks.get(i).name);
                    if (bankCheckList.check_bank != null && bankCheckList.banks.get(i)
                            ._id.equals(bankCheckList.check_bank._id)) {
                        checkIndex = i;
                    }
                }
                bankPicker.a(bankNames);
                bankPicker.a(checkIndex);
                bankPicker.a("选择银行");
                //监听确定选择按钮
                bankPicker.a(new a.a_2() {
                    @Override
                    public void a(int options1, int options2, int options3) {
                        String bankName = bankNames.get(options1);
                        bankTv.setText(bankName);
                        bankId = bankCheckList.banks.get(options1)._id;
                    }
                });

                subBankPicker = new a(getActivity());
                subBankPicker.a("选择支行");
                // Reads the lists from the latest bank/sub reply at the chosen index.
                subBankPicker.a(new a.a_2() {
                    @Override
                    public void a(int options1, int options2, int options3) {
                        subBankId = subBankIds.get(options1);
                        subbranchTv.setText(subBankNames.get(options1));
                    }
                });

                cityPicker = new a(getActivity());
                cityPicker.a("选择省市");
                cityPicker.a(new a.a_2() {
                    @Override
                    public void a(int options1, int options2, int options3) {
                        String cityName = cityNames.get(options1).get(options2);
                        // 该省的城市还没取到（只有占位"-"）：不算选了城市
                        if ("-".equals(cityName)) {
                            return;
                        }
                        // Both ids come from the same two indexes: options1 2 with options2 5
                        // gives provinceIds[2] and cityIds[2][5].
                        cityTv.setText(cityName);
                        provinceId = provinceIds.get(options1);
                        cityId = cityIds.get(options1).get(options2);
                        //选择了：清空支行
                        subBankId = "";
                        subbranchTv.setText("");
                    }
                });
                // wheel scroll: a province still holding the "-" placeholder loads its cities
                cityPicker.a().a(new com.bigkoo.pickerview.lib.g.a() {
                    @Override
                    public void a(int column, int provinceIndex, int cityIndex) {
                        // The listener's first argument picks the column: 0 the province wheel,
                        // 1 the city wheel.
                        if (column == 0) {
                            // A province is fetched only while its city list is exactly the single
                            // "-" placeholder and it differs from currentProvince. currentProvince
                            // is set before the request, so further scroll events on it are
                            // ignored while it loads.
                            String pId = provinceIds.get(provinceIndex);
                            if (!currentProvince.equals(pId) && cityNames.get(provinceIndex).size() == 1
                                    && cityNames.get(provinceIndex).get(0).equals("-")) {
                                currentProvince = pId;
                                loadCities(pId, provinceIndex);
                            }
                        } else if (column == 1) {
                            String cityName = cityNames.get(provinceIndex).get(cityIndex);
                            // Only names longer than two characters are written to cityTv while
                            // scrolling, which leaves out the "-" placeholder; only the text
                            // changes, and provinceId and cityId are set in the cityPicker
                            // listener above.
                            if (cityName.length()>2) {
                                cityTv.setText(cityName);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * load provinces or cities
     *
     * @param id    province level is '', city level is id(parent)
     * @param index -1 init(load provinces) < count(sub cities)
     */
    private void loadCities(String id, final int index) {
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        ApiClient.getForm("bank/area", params,
                new EntityProgressCallback<IDNameListEntity>() {
                    @Override
                    public void doFailure(BaseEntity entity) {
                    }

                    @Override
                    public void doSuccess(IDNameListEntity entity) {
                        // An empty or failed reply leaves every list as it was, since doFailure
                        // does nothing.
                        if (entity != null && entity.data != null && entity.data.size() > 0) {
                            // index alone decides how the reply is stored: below zero it is taken
                            // as the province list, otherwise as the cities of province index.
                            if (index < 0) {
                                // On the first province load, the cities of the first province are
                                // requested at once with index 0, so that province does not sit on
                                // the placeholder.
                                if (provinceNames.size() == 0) {
                                    loadCities(entity.data.get(0)._id, 0);
                                }
                                int len = entity.data.size();
                                // The "-" entry marks a province as not yet loaded; the scroll
                                // listener and the city listener both test for it.
                                ArrayList<String> dummyList = new ArrayList<>();
                                dummyList.add("-");
                                for (int i = 0; i < len; i++) {
                                    provinceNames.add(entity.data.get(i).name);
                                    provinceIds.add(entity.data.get(i)._id);
                                    cityNames.add(dummyList);
                                    cityIds.add(dummyList);
                                }
                                // Gives cityPicker the province names and the matching city lists
                                // together, with "省" and "市" as the column titles.
                                cityPicker.a(provinceNames, cityNames, true);
                                cityPicker.a("省", "市");
                            } else {
                                ArrayList<String> cityList = new ArrayList<>();
                                ArrayList<String> cityIdList = new ArrayList<>();
                                for (int i = 0; i < entity.data.size(); i++) {
                                    cityList.add(entity.data.get(i).name);
                                    cityIdList.add(entity.data.get(i)._id);
                                }
                                //load data for index province's cities
                                cityNames.set(index, cityList);
                                cityIds.set(index, cityIdList);
                                cityPicker.a(provinceNames, cityNames, true);
                                // Once a province's real cities are set, cityPicker gets that
                                // province index and city 0 as the new position.
                                cityPicker.a(index, 0);
                            }
                        }
                    }
                });
    }

    /**
     * load sub banks
     *
     * @param bankId      必填
     * @param provinceId, 必填
     * @param cityId, 必填
     */
    private void loadSubBanks(String bankId, String provinceId, String cityId) {
        Map<String, String> params = new HashMap<>();
        params.put("bank_id", bankId);
        params.put("province_id", provinceId);
        params.put("city_id", cityId);
        ApiClient.getForm("bank/sub", params,
                new EntityProgressCallback<IDNameListEntity>(getActivity()) {
                    @Override
                    public void doFailure(BaseEntity entity) {
                    }

                    @Override
                    public void doSuccess(IDNameListEntity entity) {
                        // An empty reply keeps the previous lists and shows nothing; a non-empty
                        // one replaces both lists in step and only then calls showAtLocation, so
                        // the list never appears before data arrives.
                        if (entity != null && entity.data != null && entity.data.size() > 0) {
                            subBankNames.clear();
                            subBankIds.clear();
                            for (int i = 0; i < entity.data.size(); i++) {
                                subBankNames.add(entity.data.get(i).name);
                                subBankIds.add(entity.data.get(i)._id);
                            }
                            subBankPicker.a(subBankNames);
                            subBankPicker.showAtLocation(bankTv, Gravity.BOTTOM, 0, 0);
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // BankSmsFragment.finishWithResult sets result code 1002; when it comes back here the same
        // code is passed up and this activity finishes too, so both pages close together.
        if (resultCode == 1002) {
            getActivity().setResult(1002);
            getActivity().finish();
        }
    }

    @Override
    protected void loadData() {
        super.loadData();
        // Provinces are requested with an empty id and index -1, posted on a Handler after a 100
        // ms delay; banks without sub-branches skip the area data entirely.
        if (bankCheckList.is_subbank) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadCities("", -1);
                }
            }, 100);
        }
    }
}
