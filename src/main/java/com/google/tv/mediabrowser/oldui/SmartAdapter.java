/*
 * Wraps an Android BaseAdapter around abstract hooks that subclasses fill in: count, item type,
 * view creation, binding and unbinding. Every view the adapter creates is kept in mAllViews and
 * tagged under R.id.content with the position it shows. As a result, getView calls onBind only
 * when a recycled view moves to another position. reload unbinds every such view, marking it with
 * -1, and then notifies the list, so the next getView for each position binds again.
 */
package com.google.tv.mediabrowser.oldui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.google.common.collect.Lists;
import com.google.tv.mediabrowser.R;

import java.util.List;

/**
 * An enhanced Adapter base class, useful for large sets of data.
 * <p>
 * Unlike a regular {@link Adapter}, a {@link SmartAdapter} binds a View only when the position
 * it shows changes, and unbinds all created Views on reload.
 */
public abstract class SmartAdapter {
    private static final String TAG = SmartAdapter.class.getSimpleName();

    /**
     * Holds every view newView has returned, so reload can unbind views the list is not showing as
     * well; entries are never removed.
     */
    private final List<View> mAllViews = Lists.newArrayList();

    private final BaseAdapter mAdapter = new BaseAdapter() {
        public int getCount() {
            return SmartAdapter.this.getCount();
        }

        // Positions double as ids, which hasStableIds declares stable.
        public long getItemId(int position) {
            return position;
        }

        public Object getItem(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new view is recorded before its first bind so that later reloads reach it.
            if (convertView == null) {
                convertView = newView();
                mAllViews.add(convertView);
            }
            bindView(convertView, position);
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            return SmartAdapter.this.getItemType(position);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    };

    /**
     * Clear the Adapter. Unbinds all the current views and notifies the adapter of a data set
     * change.
     */
    public void clear() {
        reload();
    }

    /**
     * Returns the actual content of this {@link Adapter}.
     */
    public final ListAdapter getListAdapter() {
        return mAdapter;
    }

    /**
     * Causes data change in the data source. Unbinds all the current views and notifies the
     * adapter of a data set change.
     */
    public final void reload() {
        for (View view : mAllViews) {
            unbindView(view);
        }
        mAdapter.notifyDataSetChanged();
    }

    final void bindView(View view, int position) {
        // A view tagged 3 and asked for position 3 skips onBind. Asked for position 4, it calls
        // onBind and is retagged 4. After unbindView sets the tag to -1, any real position
        // differs, so the view binds again.
        Integer boundPosition = (Integer) view.getTag(R.id.content);
        if (boundPosition == null || position != boundPosition) {
            onBind(view, position);
        }
        view.setTag(R.id.content, position);
    }

    final void unbindView(View view) {
        // The tag is reset before onUnbind so the next bindView always rebinds.
        view.setTag(R.id.content, -1);
        onUnbind(view);
    }

    /**
     * Returns the view type of the item for the given position in the list. This type is used by
     * the ListView recycling mechanism.
     * 
     * @param position The position of the item within the adapter's data set.
     * @return The type of the item at position for recycling purposes.
     */
    protected abstract int getItemType(int position);

    /**
     * Creates a new view.
     * 
     * @return a view of the appropriate type.
     */
    protected abstract View newView();

    /**
     * Binds a view. The content of the view is directed by the index just like a regular Adapter.
     * 
     * @param view
     * @param index
     */
    protected abstract void onBind(View view, int index);

    /**
     * Unbinds a view. The contents of the view may be deleted a moment after unbinding.
     * 
     * @param view
     */
    protected abstract void onUnbind(View view);
    

    /**
     * Returns the number of items in the adapter.
     * 
     * @return the number of elements required for rendering.
     */
    protected abstract int getCount();
}
