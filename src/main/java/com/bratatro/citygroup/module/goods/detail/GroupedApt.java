/*
 * Adapts a list of GroupInfo to list rows. Each row shows the group starter's avatar and nick, how
 * many people the group still lacks, a live countdown to expiry, and a button. When isShowAll is
 * false and there are more than two groups, the count is reported as Integer.MAX_VALUE and getItem
 * wraps the position modulo the list size, so the rows repeat endlessly. The cached user read at
 * construction decides the button label. Clicks are forwarded with the row position to an optional
 * OnChildClickListener.
 */
package com.bratatro.citygroup.module.goods.detail;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratatro.citygroup.R;
import com.bratatro.citygroup.data.model.GroupInfo;
import com.bratatro.citygroup.data.model.GroupedUser;
import com.bratatro.citygroup.data.model.User;
import com.bratatro.citygroup.utilitie.glide.GlideApp;
import com.bratatro.citygroup.utilitie.utils.MineTimeUtils;
import com.bratatro.citygroup.widget.CountDownTextView;
import com.github.carecluse.superutil.CacheDoubleUtils;
import com.github.carecluse.superutil.SpannableStringUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GroupedApt extends BaseAdapter {

    private Context context;
    private List<GroupInfo> datas;
    private boolean isShowAll;
    private OnChildClickListener onChildClickListener;
    private User user;

    public GroupedApt(Context context, List<GroupInfo> datas, boolean isShowAll) {
        this.context = context;
        this.datas = datas;
        this.isShowAll = isShowAll;
        // Read once here and kept until a new adapter is made. A null user leaves every button on
        // the join label.
        user = CacheDoubleUtils.getInstance().getParcelable("user_info", User.CREATOR);
    }

    public void setDatas(List<GroupInfo> datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    public void setOnChildClickListener(OnChildClickListener onChildClickListener) {
        this.onChildClickListener = onChildClickListener;
    }

    @Override
    public int getCount() {
        if (isShowAll) {
            return this.datas.size();
        } else {
            // Two or fewer groups are shown once each. With three or more, the view gets an
            // effectively endless count; for example, 5 groups give Integer.MAX_VALUE rows.
            if (datas.size() <= 2) {
                return datas.size();
            }
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public GroupInfo getItem(int position) {
        // The position wraps around the list. With 5 groups, position 7 maps to 7 % 5 = 2.
        // getCount returns 0 for an empty list, so no position reaches here then.
        return datas.get(position % datas.size());
    }

    @Override
    public long getItemId(int position) {
        // Uses the raw position rather than the wrapped index, so repeated rows still get distinct
        // ids.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflates and tags a holder only for a new row. Recycled rows reuse the holder stored in
        // their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_grouped_people, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (onChildClickListener != null) {
            // A fresh listener is set on each bind so that a recycled row reports its current
            // position.
            viewHolder.btnAttend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onChildClickListener.onClick(v, position);
                }
            });
        }
        final ViewHolder holder = viewHolder;
        // Reset first, because a recycled row may still show the invite label from an earlier
        // group.
        holder.btnAttend.setText("加入TA");

        // If the cached user's id matches any member of this group, the label switches to the
        // invite-friends text.
        for (GroupedUser groupedUser : getItem(position).getGroupUser()) {
            if (user != null) {
                if (user.getUserId().intValue() == groupedUser.getUserId()) {
                    holder.btnAttend.setText("邀请好友");
                }
            }
        }

        GlideApp.with(context)
                .load(getItem(position).getStartUserAvatar())
                .avatarOptions()
                .into(holder.ivAvatar);
        holder.tvName.setText(getItem(position).getStartUserNick());
        holder.tvToComplete.setText(SpannableStringUtils.getBuilder("还差")
                .setForegroundColor(ContextCompat.getColor(context, R.color.black))
                .append(getItem(position).getGroupLackNum() + "人")
                .setForegroundColor(ContextCompat.getColor(context, R.color.orange))
                .append("拼成")
                .setForegroundColor(ContextCompat.getColor(context, R.color.black))
                .create());
        // A recycled row keeps its timer, so only its remaining time is reset. A new row gets a
        // timer that ticks every 1000 ms and shows the time left, ending at zero.
        if (holder.tvRemain.getTimer() == null) {
            // The time left is expiry minus now. For example, an expiry 60000 ms ahead starts the
            // count at one minute.
            holder.tvRemain.setTimer(new CountDownTextView.MCountDownTimer(getItem(position).getExpiredTime() - System.currentTimeMillis(), 1000) {
                @Override
                public void onTick(@NotNull TextView view, long millisUntilFinished) {
                    holder.tvRemain.setText("剩余" + MineTimeUtils.Companion.getCountDownTimeString(millisUntilFinished, "HH：mm：ss"));
                }

                @Override
                public void onFinish(@NotNull TextView view) {
                    holder.tvRemain.setText("00：00：00");
                }
            });
        }else {
            holder.tvRemain.setMillisInFuture(getItem(position).getExpiredTime() - System.currentTimeMillis());
        }
        // Runs on both paths, so every bind restarts the countdown with the time just set.
        holder.tvRemain.start();

        return convertView;
    }

    private class ViewHolder {
        ImageView ivAvatar;
        TextView tvName;
        TextView tvToComplete;
        CountDownTextView tvRemain;
        Button btnAttend;

        private ViewHolder(View view) {
            ivAvatar = view.findViewById(R.id.iv_group_goods_pic);
            tvName = view.findViewById(R.id.tv_group_goods_name);
            tvToComplete = view.findViewById(R.id.tv_still_to_complete);
            tvRemain = view.findViewById(R.id.tv_remain);
            btnAttend = view.findViewById(R.id.btn_attend);
        }
    }

    /**
     * Receives the clicked button and the adapter position. In repeating mode that position can
     * exceed the list size, so callers map it back through getItem.
     */
    public interface OnChildClickListener {
        void onClick(View view, int position);
    }
}
