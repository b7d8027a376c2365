/*
 * Supplies list rows for Category entries, each showing number, name, description, a logo and a
 * visibility icon. The logo comes through Universal Image Loader with the display options built in
 * the constructor, or is a folder icon when the entry has none. The visibility icon depends on
 * whether the entry's number is in the list set by setHiddenIds. Every icon switches between white
 * and blue drawables on the dark flag fixed at construction. Row views are recycled through a
 * holder kept in each view's tag.
 */
package app.media.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovan.android.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private DisplayImageOptions options;
    private List<Category> categories;
    /**
     * Starts as an empty list so getView can test membership before setHiddenIds is ever called.
     */
    private List<String> hiddenIds = new ArrayList<>();
    private boolean dark;

    public CategoryAdapter(Activity activity, List<Category> categories, boolean dark) {
        // Besides the empty-URI and failure fallbacks, the launcher icon also shows while a logo
        // loads, and EXIF data is applied to orient the image.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageForEmptyUri(R.drawable.ic_launcher); //image for uri is empty
        builder.showImageOnFail(R.drawable.ic_launcher); //if image not found
        builder.showImageOnLoading(R.drawable.ic_launcher);
        builder.cacheInMemory(true); //set if cash memory on
        builder.cacheOnDisk(true);  //set if cash disk on
        builder.considerExifParams(true);

        options = builder.build();

        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.categories = categories;
        this.dark = dark;
    }

    /**
     * Keeps the given list object itself and redraws nothing; rows change only when they are next
     * bound, for example after notifyDataSetChanged.
     */
    public void setHiddenIds(List<String> hiddenIds) {
        this.hiddenIds = hiddenIds;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Category getItem(int position) {
        return categories.get(position);
    }

    /**
     * The id is just the position, so it does not follow an entry when the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        CategoryViewHolder holder;

        // A new row is inflated without attaching it to parent, since the AdapterView adds it
        // itself, and its five views are found once and kept in the tag.
        if(convertView == null){
            vi = inflater.inflate(R.layout.categorylistlistviewrow, parent, false);

            holder = new CategoryViewHolder();
            holder.number = (TextView) vi.findViewById(R.id.CategoryNo );
            holder.name = (TextView) vi.findViewById(R.id.CategoryName );
            holder.logo = (ImageView) vi.findViewById(R.id.CategoryLogo );
            holder.description = (TextView) vi.findViewById(R.id.Description );
            holder.visibilityButton = (ImageView) vi.findViewById(R.id.VisibilityButton );

            vi.setTag(holder);
        }
        else{
            holder = (CategoryViewHolder)vi.getTag();
        }

        Category item = categories.get(position);
        if(item != null) {
            holder.number.setText(item.getNumber());
            holder.name.setText(item.getName());
            // The logo must not be null. An empty one falls back to a folder icon matching the
            // theme, after a load still pending for the recycled row is cancelled.
            if (!item.getLogo().equals("")) {
                ImageLoader.getInstance().displayImage(item.getLogo(), holder.logo, options);
            }
            else {
                ImageLoader.getInstance().cancelDisplayTask(holder.logo);
                if (dark) {
                    holder.logo.setImageResource(R.drawable.ic_folder_black_48dp);
                }
                else {
                    holder.logo.setImageResource(R.drawable.ic_folder_blue_48dp);
                }
            }
            holder.description.setText(item.getDescription());

            // Number "0" is matched as an exact string and gets no visibility button. The VISIBLE
            // branch is needed because a reused row may still carry an earlier GONE.
            if (item.getNumber().equals("0")) {
                holder.visibilityButton.setVisibility(View.GONE);
            }
            else {
                holder.visibilityButton.setVisibility(View.VISIBLE);
            }

            if (dark) {
                // An entry counts as hidden when its number is in hiddenIds and then gets the
                // visibility_off icon. The dark theme uses white drawables here, the light one
                // blue below.
                if (hiddenIds.contains(item.getNumber())) {
                    holder.visibilityButton.setImageResource(R.drawable.baseline_visibility_off_white_24);
                } else {
                    holder.visibilityButton.setImageResource(R.drawable.baseline_visibility_white_24);
                }
            }
            else {
                if (hiddenIds.contains(item.getNumber())) {
                    holder.visibilityButton.setImageResource(R.drawable.baseline_visibility_off_blue_24);
                } else {
                    holder.visibilityButton.setImageResource(R.drawable.baseline_visibility_blue_24);
                }
            }
        }
        return vi;
    }

    private static class CategoryViewHolder
    {
        TextView number;
        TextView name;
        ImageView logo;
        TextView description;
        ImageView visibilityButton;
    }
}
