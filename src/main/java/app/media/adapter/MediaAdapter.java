/*
 * Binds media entries to a draggable list built on DragItemAdapter, using two parallel lists that
 * must name the same entry at the same index. One list holds pairs of a Long id and a String,
 * which the base class keeps as its item list; the other holds MediaItem objects that supply each
 * row's text and logo. Each exists as an original and a filtered version. A tag, favorite or
 * search filter builds new filtered lists off the UI thread, then stores them and hands the pairs
 * to the base class. Clicks are broadcast with the entry's index in the original list.
 */
package app.media.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.solnovan.android.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaAdapter extends DragItemAdapter<Pair<Long, String>, MediaAdapter.MediaViewHolder> {
    /**
     * The filtered fields start as the very same list objects as the originals. Filters swap them
     * for new lists, and resetFilter points them back.
     */
    private ArrayList<Pair<Long, String>> originalPairs;
    private ArrayList<Pair<Long, String>> filteredPairs;
    private List<MediaItem> originalItems;
    private List<MediaItem> filteredItems;
    private Context context;
    private int itemLayout;
    private TextView emptyView;
    private boolean dark;
    private boolean editMode = false;
    private int grabHandleId;
    private boolean dragOnLongPress;
    private Filter filter;
    /**
     * Starts empty so binding and FavoriteFilter can test membership before setFavoriteIds is
     * called.
     */
    private List<String> favoriteIds = new ArrayList<>();
    /**
     * No placeholder images are set and disk caching is off, so until a load finishes a row keeps
     * the default logo that onBindViewHolder sets.
     */
    private DisplayImageOptions options;

    /**
     * mItemList and mediaItems must hold the same entries in the same order, since filters and
     * clicks pair them by index. grabHandleId and dragOnLongPress go to every view holder's base
     * constructor.
     */
    public MediaAdapter(Context context, ArrayList<Pair<Long, String>> mItemList, List<MediaItem> mediaItems, int layoutId, int grabHandleId, boolean dragOnLongPress, final TextView emptyView, boolean dark) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true); //set if cash memory on
        builder.cacheOnDisk(false);  //set if cash disk on
        builder.considerExifParams(true);

        options = builder.build();

        this.context = context;
        this.filteredPairs = mItemList;
        this.originalPairs = mItemList;
        this.filteredItems = mediaItems;
        this.originalItems = mediaItems;
        this.itemLayout = layoutId;
        this.grabHandleId = grabHandleId;
        this.dragOnLongPress = dragOnLongPress;
        this.emptyView = emptyView;
        this.dark = dark;
        // The pair list becomes the base class's item list, which getUniqueItemId reads as
        // mItemList.
        setItemList(mItemList);
    }

    /**
     * This setter and setEditMode only store the value. Rows pick it up when next bound, and
     * FavoriteFilter reads favoriteIds when it next runs.
     */
    public void setFavoriteIds(List<String> favoriteIds) {
        this.favoriteIds = favoriteIds;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        MediaViewHolder viewHolder = new MediaViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        // The base class binds its part first. The rest reads the MediaItem at the same position
        // from filteredItems, which matches the base list while both come from the same filter
        // result.
        super.onBindViewHolder(holder, position);
        try {

            MediaItem item = filteredItems.get(position);
            holder.context = context;
            // The position seen at bind time is what the click handlers later use to find the
            // entry.
            holder.position = holder.getAdapterPosition();
            if (editMode) {
                holder.dragLogo.setVisibility(View.VISIBLE);
            } else {
                holder.dragLogo.setVisibility(View.GONE);
            }
            if (dark) {
                holder.dragLogo.setImageResource(R.drawable.ic_updown_white_24dp);
                holder.dragLogo.setTag(R.drawable.ic_updown_white_24dp);
            }
            else {
                holder.dragLogo.setImageResource(R.drawable.ic_updown_blue_24dp);
                holder.dragLogo.setTag(R.drawable.ic_updown_blue_24dp);
            }
            // INVISIBLE rather than GONE keeps the favorite button's space in the layout while
            // editing.
            if (editMode) {
                holder.favoriteButton.setVisibility(View.INVISIBLE);
            } else {
                holder.favoriteButton.setVisibility(View.VISIBLE);
            }

            if (dark) {
                // An entry is a favorite when its media number is in favoriteIds; it gets the
                // filled icon, others the border one.
                if (favoriteIds.contains(item.getMediaNo())) {
                    holder.favoriteButton.setImageResource(R.drawable.ic_favorite_white_24);
                }
                else {
                    holder.favoriteButton.setImageResource(R.drawable.ic_favorite_border_white_24);
                }
            }
            else {
                if (favoriteIds.contains(item.getMediaNo())) {
                    holder.favoriteButton.setImageResource(R.drawable.ic_favorite_blue_24dp);
                }
                else {
                    holder.favoriteButton.setImageResource(R.drawable.ic_favorite_border_blue_24dp);
                }
            }
            // A load still pending for the recycled row is cancelled and the themed default is set
            // first, so the row never keeps another item's logo. The loader then replaces it when a
            // URL exists.
            ImageLoader.getInstance().cancelDisplayTask(holder.mediaLogo);
            if (dark) {
                holder.mediaLogo.setImageResource(R.drawable.ic_launcher_dark);
                holder.mediaLogo.setTag(R.drawable.ic_launcher_dark);
            }
            else {
                holder.mediaLogo.setImageResource(R.drawable.ic_launcher);
                holder.mediaLogo.setTag(R.drawable.ic_launcher);
            }

            if (!item.getMediaLogo().equals("")) {
                ImageLoader.getInstance().displayImage(item.getMediaLogo(), holder.mediaLogo, options);
            }

            holder.mediaNo.setText(item.getMediaNo());
            holder.mediaName.setText(item.getMediaName());
            holder.description.setText(item.getDescription());
            holder.mediaDate.setText(item.getLastUpdate());
            holder.mediaUrl.setText(item.getMediaUrl());
        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The base class's id for a row is the Long in its pair; a null id becomes 0.
     */
    @Override
    public long getUniqueItemId(int position) {
        Long id=mItemList.get(position).first;
        return id == null ? 0 : id;
    }

    /**
     * Holds a row's views, found once when the row is created, plus the context and position
     * copied in on each bind.
     */
    class MediaViewHolder extends DragItemAdapter.ViewHolder {
        ImageView dragLogo;
        ImageView favoriteButton;
        ImageView mediaLogo;
        TextView mediaNo;
        TextView mediaName;
        TextView description;
        TextView mediaDate;
        TextView mediaUrl;
        int position = 0;
        Context context;

        MediaViewHolder(View itemView) {
            super(itemView, grabHandleId, dragOnLongPress);
            dragLogo = (ImageView) itemView.findViewById(R.id.DragLogo);
            favoriteButton = (ImageView) itemView.findViewById(R.id.FavoriteButton);
            mediaLogo = (ImageView) itemView.findViewById(R.id.MediaLogo);
            mediaNo = (TextView) itemView.findViewById(R.id.MediaNo);
            mediaName = (TextView) itemView.findViewById(R.id.MediaName);
            description = (TextView) itemView.findViewById(R.id.Description);
            mediaDate = (TextView) itemView.findViewById(R.id.MediaDate);
            mediaUrl = (TextView) itemView.findViewById(R.id.MediaUrl);
        }

        @Override
        public void onItemClicked(View v) {
            // The bound position can be out of date after a filter shrinks the list, so it is
            // checked against the current size first.
            if (position < filteredItems.size()) {
                // broadcast the item's index in the unfiltered list
                int originalIndex = originalItems.indexOf(filteredItems.get(position));
                // indexOf finds the first original entry equal to this one; if there is none,
                // nothing is broadcast.
                if (originalIndex > -1) {
                    Intent intent = new Intent();
                    // The action is the app's package name plus ".receiver.MediaList". Receivers
                    // read "onItem" for the kind of event and "position" for the original index.
                    intent.setAction(context.getPackageName() + ".receiver.MediaList");
                    intent.putExtra("onItem", "Clicked");
                    intent.putExtra("position", originalIndex);
                    context.sendBroadcast(intent);
                }
            }
        }

        @Override
        public boolean onItemLongClicked(View v) {
            if (position < filteredItems.size()) {
                int originalIndex = originalItems.indexOf(filteredItems.get(position));
                if (originalIndex > -1) {
                    Intent intent = new Intent();
                    intent.setAction(context.getPackageName() + ".receiver.MediaList");
                    intent.putExtra("onItem", "LongClicked");
                    intent.putExtra("position", originalIndex);
                    context.sendBroadcast(intent);
                }
            }
            // Same lookup and broadcast as a click, with "LongClicked" as the kind; true is
            // returned whether or not a broadcast went out.
            return true;
        }

    }

    /**
     * All three getters share one field. Each replaces a filter of another kind, so getSearchFilter
     * after getTagFilter returns a SearchFilter.
     */
    public Filter getTagFilter() {
        if (!(filter instanceof TagFilter)) {
            filter = new TagFilter();
        }
        return filter;
    }

    public Filter getFavoriteFilter() {
        if (!(filter instanceof FavoriteFilter)) {
            filter = new FavoriteFilter();
        }
        return filter;
    }

    public Filter getSearchFilter() {
        if (!(filter instanceof SearchFilter)) {
            filter = new SearchFilter();
        }
        return filter;
    }

    /**
     * Restores the unfiltered lists but leaves the base class's list alone; call refresh
     * afterwards to show them.
     */
    public void resetFilter() {
        filter = null;
        filteredPairs = originalPairs;
        filteredItems = originalItems;
    }

    /**
     * Hands the current filtered pairs to the base class as its item list again.
     */
    public void refresh() {
        setItemList(filteredPairs);
    }

    /** Takes the lists that a filter built on its worker thread, on the UI thread. */
    @SuppressWarnings("unchecked")
    private void takeFiltered(Object values) {
        // Only a Pair result carries new lists. A bare list, which the tag and favorite filters
        // return for an empty constraint, is ignored.
        if (values instanceof Pair) {
            filteredPairs = ((Pair<ArrayList<Pair<Long, String>>, List<MediaItem>>) values).first;
            filteredItems = ((Pair<ArrayList<Pair<Long, String>>, List<MediaItem>>) values).second;
        }
    }

    private class TagFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence filterString) {
            FilterResults results = new FilterResults();
            // Tag and favorite filters narrow the current filteredItems, not the originals, so
            // successive runs compound, and an empty constraint leaves the lists unchanged. A
            // search starts from the originals, and an empty one shows them all.
            if (filterString != null && filterString.length() != 0) {
                ArrayList<Pair<Long, String>> tempList = new ArrayList<>();
                List<MediaItem> tempList2 = new ArrayList<>();
                // The constraint is lowercased but the tokens are not, so only tokens already in
                // lower case can match.
                filterString = filterString.toString().toLowerCase();
                // position starts at -1 and steps once per item, so it is the item's index in
                // filteredItems and picks the matching pair from filteredPairs.
                int position = -1;
                for (MediaItem media : filteredItems) {
                    // The "|" is escaped because split takes a regex. A tag must equal the
                    // constraint exactly, so "3|12" matches "12" but not "1".
                    String[] tokens = media.getCategoryNo().split("\\|");
                    position++;
                    if (Arrays.asList(tokens).contains(filterString)) {
                        tempList.add(filteredPairs.get(position));
                        tempList2.add(media);
                    }
                }
                // performFiltering runs on Filter's worker thread. The new lists are set in
                // publishResults on the UI thread, together with the view's list.
                results.values = new Pair<>(tempList, tempList2);
                results.count = tempList2.size();
            } else {
                results.values = originalItems;
                // The count is the current filtered size, so the empty view shows only if nothing
                // was visible already.
                results.count = filteredItems.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The lists built in performFiltering, if any, are pushed to the view.
            takeFiltered(results.values);
            // setItemList gives the base class the new pairs, notifyDataSetChanged rebinds the
            // rows, and the empty view follows the count.
            setItemList(filteredPairs);
            notifyDataSetChanged();
            if (results.count == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    private class FavoriteFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence filterString) {
            FilterResults results = new FilterResults();
            // The constraint's text is never read. Any non-empty value keeps only the entries
            // whose media number is in favoriteIds, narrowing the current filtered lists.
            if (filterString != null && filterString.length() != 0) {
                ArrayList<Pair<Long, String>> tempList = new ArrayList<>();
                List<MediaItem> tempList2 = new ArrayList<>();
                int position = -1;
                for (MediaItem media : filteredItems) {
                    position++;
                    if (favoriteIds.contains(media.getMediaNo())) {
                        tempList.add(filteredPairs.get(position));
                        tempList2.add(media);
                    }
                }
                results.values = new Pair<>(tempList, tempList2);
                results.count = tempList2.size();
            } else {
                results.values = originalItems;
                results.count = filteredItems.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            takeFiltered(results.values);
            setItemList(filteredPairs);
            notifyDataSetChanged();
            if (results.count == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    private class SearchFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence filterString) {
            FilterResults results = new FilterResults();
            if (filterString != null && filterString.length() != 0) {

                ArrayList<Pair<Long, String>> tempList = new ArrayList<>();
                List<MediaItem> tempList2 = new ArrayList<>();
                filterString = filterString.toString().toLowerCase();
                int position = -1;
                // A search always starts from the original lists, so it drops any tag or favorite
                // narrowing. An item matches when its name, description or URL contains the text
                // in any case, so "news" matches the name "Daily NEWS".
                for (MediaItem media : originalItems) {
                    position++;
                    if (media.getMediaName().toLowerCase().contains(filterString) ||
                            media.getDescription().toLowerCase().contains(filterString) ||
                            media.getMediaUrl().toLowerCase().contains(filterString)) {
                        tempList.add(originalPairs.get(position));
                        tempList2.add(media);
                    }
                }
                results.values = new Pair<>(tempList, tempList2);
                results.count = tempList2.size();
            } else {
                // An empty search shows the originals again, so it counts them.
                results.values = new Pair<>(originalPairs, originalItems);
                results.count = originalItems.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            takeFiltered(results.values);
            // The result, which for an empty search is the original lists, replaces the filtered
            // lists before it goes to the base class.
            setItemList(filteredPairs);
            notifyDataSetChanged();
            if (results.count == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }
}
