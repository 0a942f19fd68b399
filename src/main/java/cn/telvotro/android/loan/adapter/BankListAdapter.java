/*
 * ListView adapter for bound bank cards. setBanks copies the given list into the adapter's own
 * list. getView reuses rows through a tagged BankHolder whose fields xUtils injects once per
 * inflated view, and bind fills in the icon, name and masked card number. Every row reports the
 * same view type.
 */
package cn.telvotro.android.loan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.entity.BankEntity;
import cn.telvotro.android.loan.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Bank card rows: bank icon, bank name and the card number masked down to its last four digits.
 * Every row is a card, of view type 1, the type BankListFragment's swipe menu gives the unbind item.
 */
public class BankListAdapter extends BaseAdapter {
    private static final int TYPE_CARD = 1;

    private LayoutInflater inflater;
    /**
     * Owned by the adapter: setBanks copies into it, so later changes to the caller's list do not
     * show until setBanks is called again.
     */
    private List<BankEntity> banks = new ArrayList<BankEntity>();

    public BankListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the rows. A null list leaves none.
     */
    public void setBanks(List<BankEntity> list) {
        banks.clear();
        if (list != null) {
            banks.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return banks.size();
    }

    @Override
    public Object getItem(int position) {
        return banks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay above every value getItemViewType returns. ListView expects types from 0 to
        // count minus 1, so type 1 needs a count of at least 2.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_CARD;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BankHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_bank_card, parent, false);
            holder = new BankHolder();
            x.view().inject(holder, convertView);
            // The holder is carried in the view's tag, so a recycled convertView skips both
            // inflation and injection.
            convertView.setTag(holder);
        } else {
            holder = (BankHolder) convertView.getTag();
        }
        holder.bind(banks.get(position));
        return convertView;
    }

    /**
     * "**** **** **** 1234" for a number longer than four digits, else the number as it is.
     */
    private static String maskCardNo(String cardNo) {
        if (cardNo == null || cardNo.length() <= 4) {
            return cardNo;
        }
        // For example, "6222021234567890" gives "**** **** **** 7890". The prefix is fixed
        // whatever the real length, and a null or four-digit number is shown unmasked.
        return "**** **** **** " + cardNo.substring(cardNo.length() - 4);
    }

    public class BankHolder {
        @ViewInject(R.id.bankIcon)
        private ImageView iconView;

        @ViewInject(R.id.bankName)
        private TextView nameText;

        @ViewInject(R.id.bankCardNo)
        private TextView cardNoText;

        void bind(BankEntity bank) {
            x.image().bind(iconView, bank.icon, ImageUtil.getImageOptions());
            nameText.setText(bank.name);
            cardNoText.setText(maskCardNo(bank.card_no));
        }
    }
}
