/*
 * Backs a list of loan orders. addOrders appends entities and clear empties the list. getView
 * inflates an item_loan row or reuses one, and binds it through an OrderHolder kept in the row's
 * tag. Each bind fills the order number, amount, installment count, payment and status texts, then
 * sets up the action button from the entity's operation value. A cancel tap stores the order's _id
 * in the public selectedId and opens a ConfirmDialog wired to the listener given by setOnBtnClick,
 * so that listener can read selectedId. A repayment tap opens RefundDetailFragment inside
 * SubPageAct.
 */
package cn.telvotro.android.loan.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.SubPageAct;
import cn.telvotro.android.loan.entity.OrderEntity;
import cn.telvotro.android.loan.fragment.RefundDetailFragment;
import cn.telvotro.android.loan.view.ConfirmDialog;
import cn.telvotro.android.loan.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class OrderAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The list is only changed by addOrders and clear; it is never replaced.
     */
    private List<OrderEntity> orders = new ArrayList<OrderEntity>();
    /**
     * These are read once in the constructor and passed as the two colors to every AppUtils
     * colored-format call in bind.
     */
    private int labelColor, grayColor;
    private ConfirmDialog.ConfirmListener onBtnClickListener;

    /**
     * Set just before the cancel dialog is shown, so it holds the _id of the last order whose
     * cancel button was tapped. Nothing in this class resets it after the dialog closes.
     */
    public String selectedId;

    public OrderAdapter(Context context){
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        grayColor = this.context.getResources().getColor(R.color.label_gray);
        labelColor = this.context.getResources().getColor(R.color.label);
    }

    /**
     * Empties the list and tells the view at once, so a layout before the next addOrders finds
     * the count it was told.
     */
    public void clear() {
        orders.clear();
        notifyDataSetChanged();
    }

    /**
     * A null argument is ignored with no refresh, while an empty list still triggers
     * notifyDataSetChanged. Items go after the ones already held, so a caller that wants to reload
     * calls clear first.
     */
    public void addOrders(List<OrderEntity> items) {
        if(items != null) {
            orders.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return orders != null ? orders.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions, so an id follows the slot rather than the order when rows
        // shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderHolder holder;
        // A new row inflates item_loan, and xUtils injects the @ViewInject fields and @Event
        // handler into the holder. The holder is then stored as the tag, so recycled rows skip
        // both inflation and view lookup.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_loan, null);
            holder = new OrderHolder();
            x.view().inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (OrderHolder) convertView.getTag();
        }

        OrderEntity item = (OrderEntity) getItem(position);
        // getItem is a plain List.get, so item is null only if a null entity was added. Such a row
        // keeps whatever its recycled view last showed.
        if(item != null) {
            holder.bind(item, position);
        }
        return convertView;
    }

    public void setOnBtnClick(ConfirmDialog.ConfirmListener listener) {
        onBtnClickListener = listener;
    }

    public class OrderHolder {
        @ViewInject(R.id.orderNo)
        private TextView orderNoText;

        @ViewInject(R.id.text1)
        private TextView amountText;

        @ViewInject(R.id.text2)
        private TextView periodText;

        @ViewInject(R.id.text3)
        private TextView payText;

        @ViewInject(R.id.statusTv)
        private TextView statusText;

        @ViewInject(R.id.operateBtn)
        private TextView operateBtn;

        private void updateOperation(final OrderEntity entity) {
            String text = "";
            // Visibility is restored first because a recycled row may have been hidden by the last
            // branch for an earlier order.
            operateBtn.setVisibility(View.VISIBLE);
            // Each branch installs its own click listener, because the button is reused across
            // orders and must act on the entity bound now.
            if("cancelable".equals(entity.operation)) {
                text = "取消";
                operateBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stored before the dialog opens, so onBtnClickListener can tell which
                        // order to cancel when it is confirmed.
                        selectedId = entity._id;
                        new ConfirmDialog(context, R.mipmap.alert_icon, "确认取消订单？", "确定", "取消", onBtnClickListener).show();
                    }
                });
            }
            else if("repayment".equals(entity.operation)) {
                text = "去还款";
                operateBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        // The fragment class name and the order _id are passed under the keys
                        // className and arg0 to SubPageAct.start.
                        bundle.putString("className", RefundDetailFragment.class.getName());
                        bundle.putString("arg0", entity._id);
                        SubPageAct.start(context, bundle);
                    }
                });
            }
            else {
                operateBtn.setVisibility(View.GONE);
            }
            // On the hidden branch text is still empty, so a reused button carries no stale label.
            operateBtn.setText(text);
        }

        public void bind(OrderEntity entity, int position) {
            orderNoText.setText("订单编号：" + entity.order_no);
            amountText.setText(AppUtils.formatColoredResource(context, R.string.format_borrow_amount, entity.borrow_amount, labelColor, grayColor));
            periodText.setText(AppUtils.formatColoredResource(context, R.string.format_borrow_num, entity.fenqi_num, labelColor, grayColor));
            // The payment line is built in two steps: the resource is formatted with
            // per-installment price and service charge, and only then colored.
            String text = AppUtils.formatResource(R.string.format_monty_pay, entity.per_pay_price, entity.service_charge);
            payText.setText(AppUtils.formatColoredText(text, labelColor, grayColor));
            // String concatenation turns a null status_msg into the text "null" instead of
            // throwing.
            statusText.setText("" + entity.status_msg);
            updateOperation(entity);
        }

        @Event(R.id.operateBtn)
        private void onBtnClick(View v) {
            switch (v.getId()) {
                case R.id.operateBtn:
                    String tag = v.getTag() + "";
                    if("cancelable".equals(tag)) {
                    }
                    else if("repayment".equals(tag)) {
                    }
                    break;
            }
        }
    }
}
