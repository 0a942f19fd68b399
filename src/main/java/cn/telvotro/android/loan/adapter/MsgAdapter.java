/*
 * Paged message list adapter. setMessages starts over with a first page, addMessages appends
 * further pages and clear empties the list, and each of these refreshes the ListView. getView
 * reuses rows through a tagged MsgHolder whose views xUtils injects once per inflation. bind
 * writes the entity's text fields and the unread mark.
 */
package cn.telvotro.android.loan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.db.MsgEntity;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Message rows: title, content, time and a mark while unread. The read state is the stored one
 * (MsgEntity.is_read, which also stores a message seen for the first time).
 */
public class MsgAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Owned by the adapter; caller lists are only copied into it and never kept.
     */
    private List<MsgEntity> messages = new ArrayList<MsgEntity>();

    public MsgAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setMessages(List<MsgEntity> items) {
        messages.clear();
        // Delegating means a reset triggers a single notifyDataSetChanged; a null first page
        // leaves the list empty.
        addMessages(items);
    }

    /**
     * Appends a page. A null list adds nothing.
     */
    public void addMessages(List<MsgEntity> items) {
        if (items != null) {
            messages.addAll(items);
        }
        // Runs even when nothing was added, so an empty page still refreshes the view.
        notifyDataSetChanged();
    }

    public void clear() {
        messages.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MsgHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_msg, parent, false);
            holder = new MsgHolder();
            x.view().inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (MsgHolder) convertView.getTag();
        }
        holder.bind(messages.get(position));
        return convertView;
    }

    public class MsgHolder {
        @ViewInject(R.id.msgTitle)
        private TextView titleText;

        @ViewInject(R.id.msgContent)
        private TextView contentText;

        @ViewInject(R.id.msgTime)
        private TextView timeText;

        @ViewInject(R.id.msgUnread)
        private View unreadMark;

        void bind(MsgEntity msg) {
            titleText.setText(msg.getTitle());
            contentText.setText(msg.getContent());
            timeText.setText(msg.getCreated_at());
            // Visible when is_read reports false and hidden otherwise. The check runs on every
            // bind, including rebinds of recycled rows.
            unreadMark.setVisibility(MsgEntity.is_read(msg) ? View.GONE : View.VISIBLE);
        }
    }
}
