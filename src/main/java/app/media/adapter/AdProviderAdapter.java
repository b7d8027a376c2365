/*
 * Supplies list rows for AdProvider2 entries, each row showing the entry's id, name and privacy
 * policy URL as text. getView inflates a row only when no recycled view is offered. It keeps the
 * row's three text views in a holder stored as the view's tag and fills them from the entry at the
 * same position, which getItem also returns.
 */
package app.media.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solnovan.android.R;

import java.util.List;

public class AdProviderAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<AdProvider2> providers;

    public AdProviderAdapter(Activity activity, List<AdProvider2> providers) {
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.providers = providers;
    }

    @Override
    public int getCount() {
        return providers.size();
    }

    @Override
    public AdProvider2 getItem(int position) {
        return providers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        AdProviderViewHolder holder;

        // Only a new row is inflated and searched for its text views. A recycled row brings its
        // holder in the tag, so the lookups run once per row view.
        if(convertView == null){
            vi = inflater.inflate(R.layout.adproviderlistlistviewrow, parent, false);

            holder = new AdProviderViewHolder();
            holder.providerId = (TextView) vi.findViewById(R.id.ProviderID );
            holder.providerName = (TextView) vi.findViewById(R.id.ProviderName );
            holder.privacyPolicyUrl = (TextView) vi.findViewById(R.id.ProviderPrivacyPolicyUrl );

            vi.setTag(holder);
        }
        else{
            holder = (AdProviderViewHolder)vi.getTag();
        }

        // A null entry leaves a recycled row showing whatever text it had before.
        AdProvider2 item = providers.get(position);
        if(item != null) {
            holder.providerId.setText(item.getId());
            holder.providerName.setText(item.getName());
            holder.privacyPolicyUrl.setText(item.getPrivacyPolicyUrl());
        }

        return vi;
    }

    private static class AdProviderViewHolder
    {
        TextView providerId;
        TextView providerName;
        TextView privacyPolicyUrl;
    }
}
