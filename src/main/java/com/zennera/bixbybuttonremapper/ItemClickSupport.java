package com.zennera.bixbybuttonremapper;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * ItemClickSupport - item click callbacks for a RecyclerView, like ListView.setOnItemClickListener
 */
public class ItemClickSupport {
    private final RecyclerView recyclerView;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    /*
        Use attach to get an instance. The tag on the underlying RecyclerView lets attach reuse the instance
        already attached to that RecyclerView.
     */
    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Stored under the item_click_support key, so other tags on the RecyclerView are left
        // untouched and attach can find this instance again.
        this.recyclerView.setTag(R.id.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    /**
     * Returns the instance already on this RecyclerView when there is one, so calling attach again
     * adds no second set of listeners. Listeners set earlier stay in effect.
     */
    public static ItemClickSupport attach(RecyclerView recyclerView) {
        ItemClickSupport support = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(recyclerView);
        }
        return support;
    }

    /*
    Centralized marshalling to translate a click event on the RecyclerView to an OnItemClickListener callback.
 */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click does nothing when no listener is set. The position reported is read from the
            // row's view holder at the time of the click.
            if (itemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                int position = holder.getAdapterPosition();
                itemClickListener.onItemClick(recyclerView, position, v);
            }
        }
    };

    /*
        Centralized marshalling to translate a long click event on the RecyclerView to an OnItemLongClickListener callback.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                int position = holder.getAdapterPosition();
                return itemLongClickListener.onItemLongClick(recyclerView, position, v);
            }
            // Returns false without a listener so the long click is not consumed and normal
            // handling continues.
            return false;
        }
    };

    /*
       Simple child attach listener to apply the OnClickListener and OnLongClickListener on
       the childview(s).
    */
    private RecyclerView.OnChildAttachStateChangeListener attachListener
            = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Handlers are attached to each row view as it attaches to the window. Rows already
            // attached when a listener is set get theirs from the setter.
            if (itemClickListener != null) {
                view.setOnClickListener(clickListener);
            }
            if (itemLongClickListener != null) {
                view.setOnLongClickListener(longClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }
    };

    /**
     * Returns this so calls can be chained after attach.
     */
    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        attachToLaidOutRows();
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
        attachToLaidOutRows();
        return this;
    }

    /**
     * Gives the rows already laid out the handlers that attachListener gives each row as it attaches.
     */
    private void attachToLaidOutRows() {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            attachListener.onChildViewAttachedToWindow(recyclerView.getChildAt(i));
        }
    }

    /**
     * Callback method to be invoked when an item in the RecyclerView
     * has been clicked.
     */
    public interface OnItemClickListener {

        /**
         * Callback method to be invoked when an item in the RecyclerView
         * has been clicked.
         *
         * @param parent   The RecyclerView where the click happened.
         * @param position The position of the view in the adapter.
         * @param v        The view that was clicked.
         */
        void onItemClick(RecyclerView parent, int position, View v);
    }

    public interface OnItemLongClickListener {

        /**
         * Callback method to be invoked when an item in the RecyclerView
         * has been clicked and held.
         *
         * @param parent   The RecyclerView where the click happened
         * @param position The position of the view in the list
         * @param v        The view that was clicked and held.
         * @return return true if the callback consumed the long click, false otherwise.
         */
        boolean onItemLongClick(RecyclerView parent, int position, View v);
    }
}
