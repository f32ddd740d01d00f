/*
 * Binds Liker items to main_list_row rows, reusing recycled rows through a view holder. Each row's
 * look and click action depend on the "profilePaid" preference, read on every bind. When the
 * preference is 1, the row shows the name and real image, and a click opens DetailActivity with
 * that liker's timeline, image, name and position. Otherwise the name is hidden, a locked image is
 * shown, and a click asks MainActivity for the store popup.
 */
package com.it7.toplikers;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class LikerAdapter extends ArrayAdapter<Liker> {

	private final Context context;
	public final ArrayList<Liker> items;

	LayoutInflater inflater;
	public boolean showLocked = false;

	/**
	 * Cached in the row's tag so recycled rows skip the findViewById lookups.
	 */
	static class LikerViewHolder {
        TextView position;
		ImageView icon;
        TextView title;
        ImageView lockIcon;       
    }
		
	public LikerAdapter(Context context, ArrayList<Liker> items) {

	    super(context, R.layout.main_list_row, items);
	    this.context = context;
	    this.items = items;	
	    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		
	    // Inflates only when no recycled row is offered; the holder is created once per inflated
	    // row.
	    if (rowView == null) {
	    	
	        rowView = inflater.inflate(R.layout.main_list_row, parent, false);
	        LikerViewHolder viewHolder = new LikerViewHolder();
	        viewHolder.position = (TextView) rowView.findViewById(R.id.main_list_row_position);
	        viewHolder.icon = (ImageView) rowView.findViewById(R.id.main_list_row_icon);
	        viewHolder.title = (TextView) rowView.findViewById(R.id.main_list_row_title);
	        viewHolder.lockIcon = (ImageView) rowView.findViewById(R.id.main_list_row_tippex);
	        rowView.setTag(viewHolder);
	    }
	      
	    // fill data
	    LikerViewHolder holder = (LikerViewHolder) rowView.getTag();
	    // Tags the icon with its row index, e.g. "iconView_3" for position 3.
	    holder.icon.setTag("iconView_" + position);
	    holder.position.setText(items.get(position).getPosition());
	    holder.title.setText(items.get(position).getName());
	    				
		// Needs AppUtils.preferences set, i.e. an AppUtils constructed earlier. Reading it per
		// bind lets rows switch state once the flag changes and the list redraws.
		if (AppUtils.preferences.getInt("profilePaid", 0) == 1) {
			holder.title.setVisibility(View.VISIBLE);
			holder.lockIcon.setVisibility(View.GONE);
			// The listener is replaced on every bind because a recycled row may carry one from
			// another position or state.
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String rank = items.get(position).getPosition();
					// The timeline is passed as a string; DetailActivity parses it back into a
					// JSONArray.
					String timelineJson = items.get(position).getTimeline().toString();
					String imageUrl = items.get(position).getImageUrl();
					String name = items.get(position).getName();
					Intent intent = new Intent(context, DetailActivity.class);
					intent.putExtra("timeline", timelineJson);
					intent.putExtra("image", imageUrl);
					intent.putExtra("name", name);
					intent.putExtra("position", rank);
					context.startActivity(intent);
				}
			});
		    // Loading into the same ImageView supersedes Picasso's earlier request for it, so a
		    // recycled row does not show a stale image.
		    Picasso.get().load(items.get(position).getImageUrl()).transform(new CircleTransform()).into(holder.icon);
		} else {		
			holder.title.setVisibility(View.GONE);
			holder.lockIcon.setVisibility(View.VISIBLE);
			// The cast requires the adapter's context to be a MainActivity.
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity)context).showStorePopup();
				}
			});
		    // The no-cache policies make each bind load the drawable again and rerun
		    // LockedTransform, instead of using a cached result.
		    Picasso.get().load(R.drawable.icon_locked).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).transform(new LockedTransform()).into(holder.icon);
		}
		
	    return rowView;
	}
}
