/*
 * Shows a list of Rate entries, one item_rate row each, as the period count followed by the
 * monthly rate and a percent sign. The list is taken as given in the constructor. Rows are reused
 * through a RateHolder kept in the view tag and filled by xUtils injection.
 */
package cn.telvotro.android.loan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.entity.Rate;
import cn.telvotro.android.loan.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class RateAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<Rate> rates = new ArrayList<Rate>();

    public RateAdapter(Context context, List<Rate> rates) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        // This replaces the initial empty list with the argument, which may be null; getCount then
        // reports 0.
        this.rates = rates;
    }

    @Override
    public int getCount() {
        return rates != null ? rates.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return rates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RateHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_rate, null);
            holder = new RateHolder();
            x.view().inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (RateHolder) convertView.getTag();
        }

        Rate item = (Rate) getItem(position);
        holder.bind(item);
        return convertView;
    }

    public class RateHolder {
        @ViewInject(R.id.text0)
        private TextView rateText;

        public void bind(Rate rate) {
            // For periods 6 the text is "6期 ", then the value AppUtils.formatThousands returns for
            // rate_month, then "%".
            rateText.setText(rate.periods + "期 " + AppUtils.formatThousands(rate.rate_month) + "%");
        }
    }
}
