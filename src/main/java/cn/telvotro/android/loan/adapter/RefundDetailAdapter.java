/*
 * Shows the installments of one bill with a Boolean selection flag per position. Unpaid
 * installments (pay_status "1") and paid ones are drawn in different styles. setItems pads the
 * flags and checks the first unpaid installment, only once in the adapter's life. Tapping a row
 * leaves a run of checked rows starting at position 0. The sequence text, id list and total count
 * only rows that are both flagged and unpaid. Every change is reported through a
 * RefundAdapter.SelectionListener.
 */
package cn.telvotro.android.loan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.entity.RefundItemEntity;
import cn.telvotro.android.loan.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class RefundDetailAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<RefundItemEntity> refundItems = new ArrayList<RefundItemEntity>();
    /**
     * Indexed like refundItems, and only appended to by setItems.
     */
    ArrayList<Boolean> selected = new ArrayList<>();
    /**
     * Becomes true once an unpaid item has been checked by default and is never reset, so later
     * setItems calls check nothing new.
     */
    boolean defaultSelected = false;
    public int labelColor, boxBgColor, grayBgColor, grayColor;

    public RefundAdapter.SelectionListener listener;

    public RefundDetailAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        labelColor = this.context.getResources().getColor(R.color.label);
        boxBgColor = this.context.getResources().getColor(R.color.box_bg);
        grayBgColor = this.context.getResources().getColor(R.color.gray_f6);
        grayColor = this.context.getResources().getColor(R.color.label_gray);
    }

    public void setItems(List<RefundItemEntity> items) {
        if(items != null) {
            refundItems = items;
            // With pay_status values "2","1","1" on the first call, the flags become
            // [false,true,false].
            if(items.size() - selected.size() > 0) {
                for (int i = selected.size(); i < items.size(); i++) {
                    if(!defaultSelected && "1".equals(items.get(i).pay_status)) {
                        defaultSelected = true;
                        selected.add(i, true);
                    }
                    else {
                        selected.add(i, false);
                    }
                }
                if(listener != null) {
                    listener.onSelectionChanged();
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Paid rows are flagged too; the sums below ignore them because they also check pay_status.
     */
    public void selectAll(boolean checked) {
        for(int i = 0; i < refundItems.size(); i++) {
            selected.set(i, checked);
        }
        notifyDataSetChanged();
    }

    /**
     * Only unpaid items can make this false. An empty list returns true.
     */
    public boolean isAllSelected() {
        boolean allSelected = true;
        for(int i = 0; i < refundItems.size(); i++) {
            if(!selected.get(i) && "1".equals(refundItems.get(i).pay_status)) {
                allSelected = false;
                break;
            }
        }
        return allSelected;
    }

    // 获取选中的期号
    public String getSelectedSequences() {
        // The builder holds just "[" at length 1, so a comma goes only before the second and later
        // entries. Sequences 2 and 3 selected give "[第2期,第3期]"; none selected gives "[]".
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for(int i = 0; i < refundItems.size(); i++) {
            if(selected.get(i) && "1".equals(refundItems.get(i).pay_status)) {
                if(sb.length() > 1)
                    sb.append(",");
                sb.append("第" + refundItems.get(i).sequence + "期");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    // 获取选中的账单 id
    public ArrayList<String> getSelectedIds() {
        ArrayList<String> ids = new ArrayList<>();
        for(int i = 0; i < getCount(); i++) {
            if(selected.get(i) && "1".equals(refundItems.get(i).pay_status)) {
                ids.add(refundItems.get(i)._id);
            }
        }
        return ids;
    }

    // 统计选中总金额
    public String getSelectedTotal() {
        float total = 0;
        for(int i = 0; i < getCount(); i++) {
            if(selected.get(i) && "1".equals(refundItems.get(i).pay_status)) {
                total += refundItems.get(i).money;
            }
        }
        return AppUtils.formatTwoDecimals(total);
    }

    @Override
    public int getCount() {
        return refundItems != null ? refundItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return refundItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DetailHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_refund_detail, null);
            holder = new DetailHolder();
            x.view().inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (DetailHolder) convertView.getTag();
        }

        RefundItemEntity item = (RefundItemEntity) getItem(position);
        if(item != null) {
            holder.bind(item, position);
            // A new listener is set on every bind so it captures this call's final position; a
            // recycled row drops the listener for its old slot.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a checked row unchecks it and every later row. Tapping an unchecked
                    // row checks rows 0 through it and unchecks the rest. From [T,F,F,F], a tap on
                    // 2 gives [T,T,T,F], and then a tap on 1 gives [T,F,F,F].
                    if(selected.get(position)) {
                        for(int i = position; i < selected.size(); i++) {
                            selected.set(i, false);
                        }
                    }
                    else {
                        for(int i = 0; i < selected.size(); i++) {
                            selected.set(i, i <= position);
                        }
                    }
                    if(listener != null) {
                        listener.onSelectionChanged();
                    }
                    // Redraws so that each row's index badge shows its new checked or numbered
                    // state.
                    notifyDataSetChanged();
                }
            });
        }
        return convertView;
    }

    public class DetailHolder {
        @ViewInject(R.id.text0)
        private TextView indexText;

        @ViewInject(R.id.text1)
        private TextView moneyText;

        @ViewInject(R.id.text2)
        private TextView overdueText;

        @ViewInject(R.id.text3)
        private TextView deadlineText;

        public void bind(RefundItemEntity refundItem, int position) {
            moneyText.setText(refundItem.money + "元");
            if ("1".equals(refundItem.pay_status)) { // 待支付
                // A selected unpaid row shows the checked icon with no number. An unselected one
                // shows its 1-based position in a gray ring.
                if (selected.get(position)) {
                    indexText.setText("");
                    indexText.setBackgroundResource(R.mipmap.cbox_checked);
                } else {
                    indexText.setText("" + (position + 1));
                    indexText.setBackgroundResource(R.drawable.shape_circle_stroke_gray);
                    indexText.setVisibility(View.VISIBLE);
                    indexText.setTextColor(boxBgColor);
                }
                ((View) indexText.getParent()).setBackgroundColor(Color.WHITE);
                moneyText.setTextColor(labelColor);
                deadlineText.setTextColor(context.getResources().getColor(R.color.label_gray));
                if (refundItem.deadline_day <= 30) {
                    deadlineText.setText("剩余" + refundItem.deadline_day + "天");
                    if (refundItem.deadline_day < 7) {
                        deadlineText.setTextColor(context.getResources().getColor(refundItem.deadline_day <= 3 ? R.color.red : R.color.orange));
                    }
                } else {
                    deadlineText.setText(refundItem.deadline + "待还");
                }

                // The overdue-fine line appears only for a positive fine, and it is hidden
                // otherwise so reused rows don't keep it.
                if (refundItem.overdue_fine > 0) {
                    overdueText.setText("(已产生滞纳金" + refundItem.overdue_fine + "元)");
                    overdueText.setVisibility(View.VISIBLE);
                } else {
                    overdueText.setVisibility(View.GONE);
                }
            } else {
                // Paid rows show their number on a gray circle, gray texts and the deadline with a
                // suffix. They can still hold a flag, but the totals never count it.
                indexText.setText("" + (position + 1));
                indexText.setTextColor(Color.WHITE);
                indexText.setBackgroundResource(R.drawable.shape_circle_gray);
                indexText.setVisibility(View.VISIBLE);

                ((View) indexText.getParent()).setBackgroundColor(grayBgColor);
                moneyText.setTextColor(grayColor);
                deadlineText.setTextColor(grayColor);
                deadlineText.setText(refundItem.deadline + "已还");
                overdueText.setVisibility(View.GONE);
            }
        }

        @Event(R.id.btnSelect)
        private void onBtnClick(View v) {
            // Reads the position from the tapped view's tag and flips only that flag. Unlike a row
            // tap, it does not redraw the list.
            int position = (Integer) v.getTag();
            if(selected.size() > position) {
                selected.set(position, !selected.get(position));
                if(listener != null) {
                    listener.onSelectionChanged();
                }
            }
        }
    }
}
