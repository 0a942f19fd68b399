/*
 * Lets the user pick a city and hands it back to the calling activity as its result. loadData
 * starts two independent asynchronous tasks: a request for the hot-city list that fills the
 * adapter, and a location request that records the located city name. Either task can finish
 * first, so both completion paths call matchLocatedCity. That method does nothing until a located
 * name is present, and stops once a match has been stored. A tap on a list row, or on the matched
 * current-city label, ends in returnSelectedCity, which finishes the activity.
 */
package cn.telvotro.android.loan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.telvotro.android.loan.LoanApp;
import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.adapter.CheckTextAdapter;
import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.entity.IDName;
import cn.telvotro.android.loan.entity.IDNameListEntity;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.util.Logger;
import cn.telvotro.android.loan.widgets.ToastUtil;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

import java.util.HashMap;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_select_city)
public class CitySelectFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    @ViewInject(R.id.list)
    private ListView listView;

    @ViewInject(R.id.currCity)
    private TextView currCityTv;

    private CheckTextAdapter cityAdapter;

    /**
     * City name reported by the location callback; null until it arrives, and empty when the
     * location fix has no city.
     */
    private String locatedCity;
    /**
     * Id of the hot city whose name prefixes locatedCity; the current-city click listener reads it
     * when building the returned entry.
     */
    private String matchedCityId;

    // The tag of the current-city view holds the matched city id once a match was found
    private void matchLocatedCity() {
        // The tag guard stops any further matching after a success. If the list has not loaded
        // yet, the loop finds nothing and the not-supported text is shown. A later call after
        // loading can still replace that text, because the tag is still null.
        if (currCityTv.getTag() == null && !AppUtils.isEmpty(locatedCity)) {
            List<IDName> cities = cityAdapter.getItems();
            for (int i = 0; i < cities.size(); i++) {
                // This is a prefix match, so a located name "Hangzhou City" matches a list entry
                // "Hangzhou". The first entry in list order that prefixes the located name wins.
                if (AppUtils.isNotEmpty(locatedCity) && locatedCity.startsWith(cities.get(i).name)) {
                    matchedCityId = cities.get(i)._id;
                    currCityTv.setTag(matchedCityId);
                    currCityTv.setText(locatedCity);
                    currCityTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The returned entry carries the matched id but the full located name,
                            // not the list entry's shorter name.
                            IDName city = new IDName();
                            city._id = matchedCityId;
                            city.name = locatedCity;
                            returnSelectedCity(city);
                        }
                    });
                    return;
                }
            }
            // No entry prefixed the located name, so the label gets a suffix and no click
            // listener, which leaves it inert.
            currCityTv.setText(locatedCity + "(当前城市暂未开通)");
        }
    }

    private void loadHotCities() {
        // Sends an empty parameter map. On success the adapter is filled first, so
        // matchLocatedCity can then search the new items for a city that was already located.
        ApiClient.getForm("city/hot", new HashMap<String, String>(), new EntityProgressCallback<IDNameListEntity>(getActivity()) {
            @Override
            public void doSuccess(IDNameListEntity entity) {
                if (entity != null) {
                    cityAdapter.setItems(entity.data);
                    matchLocatedCity();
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
                super.onFinished();
            }
        });
    }

    private void returnSelectedCity(IDName city) {
        Bundle bundle = new Bundle();
        // The chosen city goes back as a Serializable under key "arg0" with result code 1003; the
        // caller must read the same key.
        bundle.putSerializable("arg0", city);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        getActivity().setResult(1003, intent);
        getActivity().finish();
    }

    @Override
    protected void loadData() {
        super.loadData();
        // Posting to a Handler on the current thread makes the request start after loadData
        // returns, not inside it.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loadHotCities();
            }
        }, 1);

        // An empty city name is treated as a failed fix: only the failure label and the
        // location-permission hint are shown, and no match is attempted.
        LoanApp.getInstance().requestLocation(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                Logger.logLong("city:" + location.getCity());
                locatedCity = location.getCity();
                if (AppUtils.isEmpty(locatedCity)) {
                    currCityTv.setText("定位失败");
                    ToastUtil.showToast(getActivity(), R.string.no_permissions_location);
                } else {
                    currCityTv.setText(locatedCity);
                    matchLocatedCity();
                }
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        forwardToActivity(R.string.title_select_city);

        // The adapter is kept when the views are rebuilt, so loaded items survive; the list view
        // is always rebound to it.
        if (cityAdapter == null) {
            cityAdapter = new CheckTextAdapter(getActivity());
        }
        listView.setAdapter(cityAdapter);
        listView.setOnItemClickListener(CitySelectFragment.this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows are IDName items, so the tapped row is cast and returned unchanged as the result.
        returnSelectedCity((IDName) parent.getAdapter().getItem(position));
    }
}
