/*
 * RecyclerView adapter for the auth menu. setItems swaps the whole list and refreshes,
 * onBindViewHolder hands each AuthItemEntity to its holder, and the holder both draws the item and
 * forwards taps. Each holder keeps the jump url of the item it last bound, so a click reports the
 * url of the row that recycled view currently shows.
 */
package cn.telvotro.android.loan.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.entity.AuthItemEntity;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The auth grid of the home page: icon, name in the item's font_color, a red dot when dot is set.
 * A tap reports the item's jump url.
 */
public class AuthMenuAdapter extends RecyclerView.Adapter<AuthMenuAdapter.AuthHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, String url);
    }

    private LayoutInflater inflater;
    /**
     * setItems stores the caller's list itself, which may be null; getItemCount treats null as
     * zero rows.
     */
    private List<AuthItemEntity> items = new ArrayList<AuthItemEntity>();
    private OnItemClickListener onItemClickListener;

    public AuthMenuAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<AuthItemEntity> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public AuthHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AuthHolder(inflater.inflate(R.layout.item_auth_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(AuthHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public class AuthHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @ViewInject(R.id.authIcon)
        private ImageView iconView;

        @ViewInject(R.id.authName)
        private TextView nameView;

        @ViewInject(R.id.authDot)
        private View dotView;

        /**
         * Captured from the inflated layout before any bind, so a recycled holder can return to it
         * after showing a row with a custom font_color.
         */
        private ColorStateList defaultColor;
        private String jump;

        public AuthHolder(View itemView) {
            super(itemView);
            x.view().inject(this, itemView);
            defaultColor = nameView.getTextColors();
            itemView.setOnClickListener(this);
        }

        void bind(AuthItemEntity item) {
            x.image().bind(iconView, item.icon, ImageUtil.getImageOptions());
            nameView.setText(item.name);
            // Without a font_color the name keeps the layout's colour.
            nameView.setTextColor(AppUtils.isNotEmpty(item.font_color) ? ColorStateList.valueOf(Color.parseColor(item.font_color)) : defaultColor);
            dotView.setVisibility(item.dot ? View.VISIBLE : View.GONE);
            // Stored for onClick and reset on every bind, so it always matches the item currently
            // in this holder.
            jump = item.jump;
        }

        @Override
        public void onClick(View v) {
            // With no listener, taps are ignored. The url is passed exactly as stored.
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(v, jump);
            }
        }
    }
}
