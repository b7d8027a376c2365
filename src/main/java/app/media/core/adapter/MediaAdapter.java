/*
 * Backs a list view of MediaItem rows, each showing a logo, a name and a favorite marker, and
 * narrows the shown rows through three Filter variants. The constructor's list is kept as allItems
 * and never replaced. The items field is the current view of it: reset or a filter's
 * publishResults swap it, and getCount, getItem and getView read it. Filters run performFiltering
 * against allItems, so each filter works on the full list, never on an earlier result.
 */
package app.media.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solnovan.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.media.adapter.MediaItem;

/**
 * MainPlayer's channel list. Filters always start from the full list.
 */
public class MediaAdapter extends BaseAdapter {
    /**
     * Modes for ItemFilter: ALL keeps every item, CATEGORY keeps items whose categoryNo lists the
     * constraint, and FAVORITES keeps favorite media numbers.
     */
    private static final int ALL = 0, CATEGORY = 1, FAVORITES = 2;
    private final LayoutInflater inflater;
    private final List<MediaItem> allItems;
    /**
     * Positions passed to getItem and getView index this list, not allItems, so they shift
     * whenever a filter is published.
     */
    private List<MediaItem> items;
    /**
     * Holds media numbers compared with getMediaNo; setFavorites stores the caller's list by
     * reference and does not refresh the rows.
     */
    private List<String> favorites = new ArrayList<>();
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.ic_launcher)
            .showImageOnFail(R.drawable.ic_launcher)
            .showImageOnLoading(R.drawable.ic_launcher)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    public MediaAdapter(Context context, List<MediaItem> items) {
        inflater = LayoutInflater.from(context);
        allItems = items;
        this.items = items;
    }

    public void setFavorites(List<String> favorites) {
        this.favorites = favorites;
    }

    /**
     * Drops any filter result synchronously, without going through a Filter.
     */
    public void reset() {
        items = allItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MediaItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position in the current list, so it changes when filtering reorders
        // or removes rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is offered, so every view set below must be set on each
        // call to overwrite the previous item's state.
        View row = convertView != null ? convertView : inflater.inflate(R.layout.player_list_row, parent, false);
        MediaItem item = items.get(position);
        ImageView logo = row.findViewById(R.id.MediaLogo);
        if (item.getMediaLogo().equals("")) {
            // Cancelling stops a pending load for the row's previous item from later replacing the
            // placeholder on a recycled view.
            ImageLoader.getInstance().cancelDisplayTask(logo);
            logo.setImageResource(R.drawable.ic_launcher);
        } else {
            ImageLoader.getInstance().displayImage(item.getMediaLogo(), logo, options);
        }
        ((TextView) row.findViewById(R.id.MediaName)).setText(item.getMediaName());
        // INVISIBLE rather than GONE keeps the marker's space, so names stay aligned whether or
        // not an item is a favorite.
        row.findViewById(R.id.MediaFavorite).setVisibility(favorites.contains(item.getMediaNo()) ? View.VISIBLE : View.INVISIBLE);
        return row;
    }

    public Filter categoryFilter() {
        return new ItemFilter(CATEGORY);
    }

    public Filter favoritesFilter() {
        return new ItemFilter(FAVORITES);
    }

    public Filter allFilter() {
        return new ItemFilter(ALL);
    }

    private class ItemFilter extends Filter {
        private final int mode;

        ItemFilter(int mode) {
            this.mode = mode;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String text = constraint == null ? "" : constraint.toString();
            List<MediaItem> result = new ArrayList<>();
            for (MediaItem item : allItems) {
                if (mode == ALL
                        || (mode == CATEGORY && Arrays.asList(item.getCategoryNo().split("\\|")).contains(text))
                        || (mode == FAVORITES && (text.isEmpty() || favorites.contains(item.getMediaNo())))) {
                    result.add(item);
                }
            }
            FilterResults results = new FilterResults();
            results.values = result;
            results.count = result.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown list with the filter's fresh list, and the adapter is notified on
            // the thread that publishes the filter results.
            items = (List<MediaItem>) results.values;
            notifyDataSetChanged();
        }
    }
}
