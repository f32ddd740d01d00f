/*
 * Binds TimelineEvent items, filled by DetailActivity, to detail_list_row rows, reusing recycled
 * rows through a view holder. Each row shows the event's already formatted time, plus an icon
 * chosen by the event type.
 */
package com.it7.toplikers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class TimelineAdapter extends ArrayAdapter<TimelineEvent> {

	private final Context context;
	public final ArrayList<TimelineEvent> items;
	
	LayoutInflater inflater;

	static class TimelineViewHolder {
        ImageView icon;
        TextView title;
    }
		
	public TimelineAdapter(Context context, ArrayList<TimelineEvent> items) {

	    super(context, R.layout.detail_list_row, items);
	    this.context = context;
	    this.items = items;	    
	    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;

	    // Inflates only when no recycled row is offered; the holder is then stored in the row's
	    // tag.
	    if (rowView == null) {
	    	
	        rowView = inflater.inflate(R.layout.detail_list_row, parent, false);
	        
	        TimelineViewHolder viewHolder = new TimelineViewHolder();
	        viewHolder.icon = (ImageView) rowView.findViewById(R.id.detail_list_row_icon);
	        viewHolder.title = (TextView) rowView.findViewById(R.id.detail_list_row_title);
	        rowView.setTag(viewHolder);
	    }

	    // fill data
	    TimelineViewHolder holder = (TimelineViewHolder) rowView.getTag();
	    holder.icon.setTag("iconView_" + position);
	    // The time string is shown as given; DetailActivity formats it before adding the event.
	    holder.title.setText(items.get(position).getTime());

	    // Only "like", "comment" and "tag" load an icon. Other types load nothing and leave the
	    // ImageView as it was.
	    String icon = items.get(position).getType();
	    
		if (icon.equals("like")) {
			Picasso.get().load(R.drawable.like).into(holder.icon);
		} else if (icon.equals("comment")) {
			Picasso.get().load(R.drawable.comment).into(holder.icon);
		} else if (icon.equals("tag")) {
			Picasso.get().load(R.drawable.tag).into(holder.icon);
		}
		
	    return rowView;
	  }
}
