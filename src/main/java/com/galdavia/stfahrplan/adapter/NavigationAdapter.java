/*
 * Builds the rows of the navigation drawer list from an array of titles, giving each fixed
 * position its own icon. The unread-news count lives in a static field shared by every instance.
 * The constructor seeds it, and setUnreadNews replaces it and asks the list to redraw. getView
 * then shows the count as a badge on the row at position 2.
 */
package com.galdavia.stfahrplan.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galdavia.stfahrplan.R;

public class NavigationAdapter extends ArrayAdapter<String> {

	private final String[] navigationItems;
	private Context context;
	/**
	 * Static, so a new adapter or any setUnreadNews call changes the count seen by every instance.
	 */
	private static int unreadNews;
	private LayoutInflater inflater = null;


	static class ViewHolder {

		public ImageView imgIcon;
		public TextView title, number;

	}


	public NavigationAdapter(Activity context, int resource, String[] items, int unreadNews) {

		super(context, resource, items);

		this.context = context;
		navigationItems = items;
		NavigationAdapter.unreadNews = unreadNews;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}


	public void setUnreadNews(int unreadNews) {

		NavigationAdapter.unreadNews = unreadNews;
		// notifyDataSetChanged makes the list call getView again, so the badge on row 2 shows the
		// new count right away.
		notifyDataSetChanged();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		ViewHolder viewHolder;

		// A recycled row already carries its ViewHolder as its tag, so the view lookups run only
		// once per inflated row.
		if (rowView == null) {

			rowView = inflater.inflate(R.layout.listitemnavigation, null);
			viewHolder = new ViewHolder();
			viewHolder.imgIcon = rowView.findViewById(R.id.listitemnavigation_imgIcon);
			viewHolder.title = rowView.findViewById(R.id.listitemnavigation_txtTitle);
			viewHolder.number = rowView.findViewById(R.id.listitemnavigation_txtNumber);
			rowView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) rowView.getTag();
		}

		viewHolder.title.setText(navigationItems[position]);
		// Hidden on every bind, because a recycled row may still show the badge it had as row 2.
		viewHolder.number.setVisibility(View.GONE);

		// Icons follow fixed positions, so the titles array must use the same order: 0 search, 1
		// saved, 2 notes with badge, 3 downloads, 4 help, 5 settings, 6 info, 7 privacy.
		switch (position) {
			case 0:
				viewHolder.imgIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_search));
				break;
			case 1:
				viewHolder.imgIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_saved));
				break;
			case 2:
				viewHolder.imgIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_notes));
				if (unreadNews > 0) {
					viewHolder.number.setVisibility(View.VISIBLE);
					// Counts of 100 or more show a single symbol from an HTML entity instead of
					// digits, so 5 shows "5" and 120 shows the symbol.
					if (unreadNews > 99) {
						viewHolder.number.setText(Html.fromHtml("&#8734;"));
					}
					else {
						viewHolder.number.setText(String.valueOf(unreadNews));
					}

				}
				break;
			case 7:
				viewHolder.imgIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_privacy));
				break;
			case 3:
				viewHolder.imgIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_downloads));
				break;
			case 4:
				viewHolder.imgIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_help));
				break;
			case 5:
				viewHolder.imgIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_settings));
				break;
			case 6:
				viewHolder.imgIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_info));
				break;
		}

		return rowView;
	}

}
