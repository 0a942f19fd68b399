/*
 * Dialog listing the rates passed to its constructor; the list goes into the ListView only in
 * onCreate, when the layout exists.
 */
package cn.telvotro.android.loan.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.adapter.RateAdapter;
import cn.telvotro.android.loan.entity.Rate;

import java.util.List;

/**
 * Lists the monthly rate of each period (RateAdapter, one item_rate row per Rate).
 */
public class RateDialog extends Dialog {

    private List<Rate> rates;

    public RateDialog(Context context, List<Rate> rates) {
        super(context);
        this.rates = rates;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rate);
        // A tap outside the dialog closes it.
        setCanceledOnTouchOutside(true);
        ((ListView) findViewById(R.id.rate_list)).setAdapter(new RateAdapter(getContext(), rates));
    }
}
