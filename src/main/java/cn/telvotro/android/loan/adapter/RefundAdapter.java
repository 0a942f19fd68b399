/*
 * Lists repayment bills from several orders with a checkbox per row. The checked state lives in a
 * Boolean list that runs parallel to the bills by position. setItems swaps in a new bill list and
 * pads flags for new positions, with only position 0 starting checked. selectAll and row taps
 * change flags, and padding and taps notify the SelectionListener. The total, id list and order
 * text read flags and bills together by index, so the flag list must be at least as long as the
 * bill list.
 */
package cn.telvotro.android.loan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.entity.RefundEntity;
import cn.telvotro.android.loan.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class RefundAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<RefundEntity> refunds = new ArrayList<RefundEntity>();
    /**
     * Entries are only ever added, so a position keeps its flag across setItems calls even if a
     * different bill now sits there.
     */
    ArrayList<Boolean> selected = new ArrayList<>();
    public interface SelectionListener {
        void onSelectionChanged();
    }
    public SelectionListener listener;

    public RefundAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * Sums bill.money of checked rows as a float. With 100.5 and 200 checked, 300.5 is handed to
     * AppUtils.formatTwoDecimals.
     */
    public String getSelectedTotal() {
        float total = 0;
        for(int i = 0; i < getCount(); i++) {
            if(selected.get(i)) {
                total += refunds.get(i).bill.money;
            }
        }
        return AppUtils.formatTwoDecimals(total);
    }

    public void setItems(List<RefundEntity> items) {
        if(items != null) {
            refunds = items;
            // Flags are added only when the new list is longer. i == 0 holds only when no flags
            // existed yet. A first call with 3 bills gives [true,false,false]; a later call with 5
            // bills appends two false.
            if(items.size() - selected.size() > 0) {
                for (int i = selected.size(); i < items.size(); i++) {
                    selected.add(i, i == 0);
                }
                // Fired only when flags were added, so listeners see the default selection as soon
                // as the first page arrives.
                if(listener != null) {
                    listener.onSelectionChanged();
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Sets every flag, whatever the bill's pay_status. It redraws but does not notify the
     * listener.
     */
    public void selectAll(boolean checked) {
        for(int i = 0; i < refunds.size(); i++) {
            selected.set(i, checked);
        }
        notifyDataSetChanged();
    }

    /**
     * Only bills whose pay_status is "1" count: an unchecked bill with any other status does not
     * break "all". An empty list returns true.
     */
    public boolean isAllSelected() {
        boolean allSelected = true;
        for(int i = 0; i < refunds.size(); i++) {
            if(!selected.get(i) && "1".equals(refunds.get(i).bill.pay_status)) {
                allSelected = false;
                break;
            }
        }
        return allSelected;
    }

    /**
     * A newline is added only before the second and later entries, so two checked bills give
     * "line1\nline2" and none gives "".
     */
    public String getSelectedOrderText() {
        String text = "";
        for(int i = 0; i < getCount(); i++) {
            if(selected.get(i)) {
                text += text.isEmpty() ? "" : "\n";
                text += "订单编号：" + refunds.get(i).order_no + "[" + refunds.get(i).bill_step + "期]";
            }
        }
        return text;
    }

    /**
     * Returns bill._id values, not order ids, in list order.
     */
    public ArrayList<String> getSelectedIds() {
        ArrayList<String> ids = new ArrayList<>();
        for(int i = 0; i < getCount(); i++) {
            if(selected.get(i)) {
                ids.add(refunds.get(i).bill._id);
            }
        }
        return ids;
    }

    @Override
    public int getCount() {
        return refunds != null ? refunds.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return refunds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RefundHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_refund, null);
            holder = new RefundHolder();
            x.view().inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (RefundHolder) convertView.getTag();
        }

        RefundEntity item = (RefundEntity) getItem(position);
        if(item != null) {
            holder.bind(item, position);
        }
        return convertView;
    }

    public class RefundHolder {
        @ViewInject(R.id.checkbox)
        private CheckBox checkBox;

        @ViewInject(R.id.text1)
        private TextView moneyText;

        @ViewInject(R.id.text2)
        private TextView infoText;

        @ViewInject(R.id.text3)
        private TextView deadlineText;

        public void bind(RefundEntity refund, int position) {
            checkBox.setChecked(selected.get(position));
            moneyText.setText(refund.bill.money + "元");
            infoText.setText("[" + refund.bill_step + "期] " + "订单编号" + refund.order_no);

            deadlineText.setText(refund.bill.deadline + "");
            // The gray color is set first because a recycled row may still carry red or orange.
            deadlineText.setTextColor(context.getResources().getColor(R.color.label_gray));
            // At 30 days or less the remaining days are shown; below 7 the text is colored, red at
            // 3 or fewer, otherwise orange. For example, 5 gives orange, 2 gives red, and 45 shows
            // the deadline with a suffix in gray.
            if(refund.bill.deadline_day <= 30) {
                deadlineText.setText("剩余" + refund.bill.deadline_day + "天");
                if(refund.bill.deadline_day < 7) {
                    deadlineText.setTextColor(context.getResources().getColor(refund.bill.deadline_day <= 3 ? R.color.red : R.color.orange));
                }
            }
            else {
                deadlineText.setText(refund.bill.deadline + "待还");
            }

            // The position is stored on the checkbox so the btnSelect handler finds the flag for
            // the bill this recycled row now shows.
            checkBox.setTag(position);
        }

        @Event(R.id.btnSelect)
        private void onBtnClick(View v) {
            int position = (Integer) checkBox.getTag();
            // Skips positions that have no flag.
            if(selected.size() > position) {
                // Toggles the row's checkbox, then copies its state into the stored flag.
                checkBox.toggle();
                selected.set(position, checkBox.isChecked());
                // No notifyDataSetChanged is needed here, because the checkbox already shows the
                // new state.
                if(listener != null) {
                    listener.onSelectionChanged();
                }
            }
        }
    }
}
