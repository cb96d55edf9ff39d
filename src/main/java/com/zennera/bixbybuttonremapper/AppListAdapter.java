/*
 * Shows installed applications as RecyclerView rows, each with a label, an icon and a divider.
 * onCreateViewHolder inflates rows through createAppRow. onBindViewHolder hands each row to
 * bindAppRow, which looks up the label and icon on a background thread and posts them back through
 * the activity's UI thread. Icons go into the LruCache passed in by the caller, keyed by package
 * name, so binding another row for a package already seen skips the PackageManager icon lookup.
 */
package com.zennera.bixbybuttonremapper;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import android.support.v4.util.LruCache;

public class AppListAdapter extends RecyclerView.Adapter
{
    /**
     * Row order: getItemCount and every index in bindAppRow read this list directly, so an empty
     * list shows no rows.
     */
    public List<ApplicationInfo> apps;
    /**
     * Icons keyed by packageName. Background bind threads read and write this cache, so it can
     * fill while the list scrolls.
     */
    public LruCache<String, Drawable> imageCache;
    Activity activity;
    public boolean isSelectable=false;
    PackageManager packageManager;
    public AppListAdapter(Activity mainActivity, LruCache<String, Drawable> imageCache, PackageManager packageManager,
                          List<ApplicationInfo> apps) {
        this.apps = apps;
        this.packageManager=packageManager;
        activity = mainActivity;
        this.imageCache = imageCache;
    }

    @Override
    public int getItemCount() {
        // One row per ApplicationInfo. For example, 12 apps give positions 0 to 11.
        return this.apps.size();
    }
    public AppViewHolder createAppRow(ViewGroup parent, int viewType){
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_list_row_adapter, parent, false);
        return new AppViewHolder(v);
    }
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
    {
        bindAppRow((AppViewHolder)holder,position);
    }
    /**
     * Label and icon are loaded on a new thread for every bind and then applied on the UI thread,
     * unless the holder has since been bound to another row. The divider is hidden only on the last
     * row.
     */
    public void bindAppRow(AppViewHolder holder, int position){
        // The holder's adapter position is captured here instead of the position parameter, so the
        // UI-thread check below can tell whether the holder still shows this row.
        final int index = holder.getAdapterPosition();
        final String packageName = apps.get(index).packageName;
        // For example, with 5 apps only the row at index 4 hides its divider. Every other row sets
        // it visible again, because a recycled holder may come from the last row.
        if(holder.getAdapterPosition()==this.apps.size()-1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        new Thread() {
            public void run() {
                final Drawable d;
                // The label lookup runs on the background thread together with the icon lookup, so
                // neither blocks the UI thread.
                final String label = String.valueOf(packageManager.getApplicationLabel(apps.get(index)));
                if(imageCache.get(packageName)!=null) {
                    d = imageCache.get(packageName);
                } else {
                    d = packageManager.getApplicationIcon(apps.get(position));
                    imageCache.put(packageName, d);
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // For example, a holder bound at index 3 and recycled to index 10 before
                        // this thread finishes reports 10 here, so the stale label and icon for
                        // index 3 are dropped.
                        if (holder.getAdapterPosition() != index) {
                            return;
                        }
                        holder.title.setText(label);
                        holder.icon.setImageDrawable(d);
                        holder.icon.setVisibility(View.VISIBLE);
                    }
                });
            }
        }.start();
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        return this.createAppRow(parent,viewType);
    }
    public static class AppViewHolder extends RecyclerView.ViewHolder{
        public TextView title;
        public ImageView icon;
        public RelativeLayout rowHolder;
        public View divider;
        public AppViewHolder(final View itemView){
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.title);
            icon = (ImageView)itemView.findViewById(R.id.imageView);
            divider = itemView.findViewById(R.id.divider2);
            rowHolder = (RelativeLayout)itemView.findViewById(R.id.preset_list_row_holder);
            itemView.setTag(getAdapterPosition());
        }
    }
}
