package com.obmemex.circle.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obmemex.circle.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The fan's file list; the item the fan plays now is marked.
 */
public class deviceAdapter extends RecyclerView.Adapter<deviceAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onClick(int position);
    }

    private final Context context;
    private List<String> devices = new ArrayList<>();
    private int curPosition = -1;
    private OnItemClickListener onItemClickListener;

    /**
     * @param tag MainActivity passes null; nothing reads it.
     */
    public deviceAdapter(List<String> devices, Object tag, Context context) {
        this.context = context;
        addDevices(devices);
    }

    /** Takes a copy, so the socket thread can refill its own list while this one is shown. */
    public void addDevices(List<String> devices) {
        this.devices = new ArrayList<>(devices);
    }

    public void setCurPosition(int curPosition) {
        this.curPosition = curPosition;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        boolean current = position == curPosition;
        holder.name.setText((current ? "\u25B6 " : "") + devices.get(position));
        holder.name.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.name.setTextColor(context.getResources().getColor(current ? R.color.teal_700 : R.color.black));
        holder.name.setBackgroundColor(context.getResources().getColor(R.color.white));
        holder.name.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(TextView name) {
            super(name);
            this.name = name;
        }
    }
}
