/*
 * Lists station nodes with their zone, up to four transport icons and an optional country flag,
 * and narrows that list as the user types. Two list references are kept: orig is the full list
 * given to the constructor, and nodes is what getCount, getItem and getView read. NodeFilter
 * searches orig in the filter's worker pass, and publishResults swaps its result into nodes.
 * Because of this, each search starts from the full list rather than from the previous result.
 */
package com.galdavia.stfahrplan.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galdavia.stfahrplan.R;
import com.galdavia.stfahrplan.entities.Node;

import java.util.ArrayList;

public class NodeAdapter extends BaseAdapter implements Filterable {

	private LayoutInflater inflater = null;
	private Context context;
	/**
	 * orig keeps the complete list; nodes starts as the same list and is replaced by each filter
	 * result.
	 */
	private ArrayList<Node> nodes, orig;
	private NodeFilter filter;
	/**
	 * Loaded once in the constructor and shared by all rows, while flags are loaded again on each
	 * bind.
	 */
	private Drawable bus, nightliner, train, ropeway;


	static class ViewHolder {

		public TextView zone, station;
		public ImageView imgFlag, imgMeans1, imgMeans2, imgMeans3, imgMeans4;
		public ImageView imgBorder1, imgBorder2, imgBorder3, imgBorder4;

	}


	public NodeAdapter(Context context, ArrayList<Node> nodes) {

		this.context = context;
		this.nodes = nodes;
		orig = nodes;
		filter = new NodeFilter();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		bus = ContextCompat.getDrawable(context, R.drawable.sadcitybus);
		nightliner = ContextCompat.getDrawable(context, R.drawable.nightliner);
		train = ContextCompat.getDrawable(context, R.drawable.sad);
		ropeway = ContextCompat.getDrawable(context, R.drawable.ropeway);
	}


	@Override
	public int getCount() {

		// nodes becomes null after filtering with a null constraint, because performFiltering then
		// leaves results.values unset; the count is 0 in that case.
		if (nodes != null) {
			return nodes.size();
		}
		return 0;
	}


	@Override
	public Object getItem(int position) {

		return nodes.get(position);
	}


	@Override
	public long getItemId(int position) {

		// Returns the node's ID field, so item IDs reported by the list are station IDs, not row
		// positions.
		return nodes.get(position).ID;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int counter = 0;
		View rowView = convertView;
		ImageView ivMeans;
		ImageView ivBorderMeans;

		if (rowView == null) {

			rowView = inflater.inflate(R.layout.itemnode, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.zone = rowView.findViewById(R.id.itemnode_txtZone);
			viewHolder.station = rowView.findViewById(R.id.itemnode_txtStation);
			viewHolder.imgFlag = rowView.findViewById(R.id.itemnode_imageFlag);
			viewHolder.imgMeans1 = rowView.findViewById(R.id.itemnode_imgMeans1);
			viewHolder.imgMeans2 = rowView.findViewById(R.id.itemnode_imgMeans2);
			viewHolder.imgMeans3 = rowView.findViewById(R.id.itemnode_imgMeans3);
			viewHolder.imgMeans4 = rowView.findViewById(R.id.itemnode_imgMeans4);
			viewHolder.imgBorder1 = rowView.findViewById(R.id.itemnode_imgBorder1);
			viewHolder.imgBorder2 = rowView.findViewById(R.id.itemnode_imgBorder2);
			viewHolder.imgBorder3 = rowView.findViewById(R.id.itemnode_imgBorder3);
			viewHolder.imgBorder4 = rowView.findViewById(R.id.itemnode_imgBorder4);
			rowView.setTag(viewHolder);
		}

		// The ViewHolder is read from the tag below for both fresh and recycled rows; a null node
		// leaves the row as it was.
		Node node = nodes.get(position);

		if (node != null) {

			ViewHolder holder = (ViewHolder) rowView.getTag();
			holder.station.setText(node.Name);
			holder.zone.setText(node.Zone);

			// All eight icon views are hidden on every bind, because a recycled row keeps the
			// icons of the station it showed before. INVISIBLE keeps their space, so the row
			// layout does not shift.
			holder.imgMeans1.setVisibility(View.INVISIBLE);
			holder.imgMeans2.setVisibility(View.INVISIBLE);
			holder.imgMeans3.setVisibility(View.INVISIBLE);
			holder.imgMeans4.setVisibility(View.INVISIBLE);
			holder.imgBorder1.setVisibility(View.INVISIBLE);
			holder.imgBorder2.setVisibility(View.INVISIBLE);
			holder.imgBorder3.setVisibility(View.INVISIBLE);
			holder.imgBorder4.setVisibility(View.INVISIBLE);

			// ivMeans and ivBorderMeans point at the next free slot, and counter holds how many
			// icons sit before it. Types are placed in the fixed order cableway, bus, night,
			// train, each moving the pointer one slot right.
			ivMeans = holder.imgMeans1;
			ivBorderMeans = holder.imgBorder1;

			if (node.isTypeCableway) {
				ivMeans.setVisibility(View.VISIBLE);
				ivMeans.setImageDrawable(ropeway);
				ivMeans = holder.imgMeans2;
				ivBorderMeans.setVisibility(View.VISIBLE);
				ivBorderMeans = holder.imgBorder2;
				counter = 1;
			}

			// A station with cableway, bus and train gets the ropeway icon in slot 1, bus in slot
			// 2 and train in slot 3. A station with bus alone gets bus in slot 1.
			if (node.isTypeBus || node.isTypeSASA) {
				ivMeans.setVisibility(View.VISIBLE);
				ivMeans.setImageDrawable(bus);
				ivBorderMeans.setVisibility(View.VISIBLE);
				if (counter == 0) {
					ivMeans = holder.imgMeans2;
					ivBorderMeans = holder.imgBorder2;
				}
				else {
					if (counter == 1) {
						ivMeans = holder.imgMeans3;
						ivBorderMeans = holder.imgBorder3;
					}
				}
				counter++;
			}

			// counter is not raised here because train, the only later type, needs just the slot
			// pointer, which is already picked from counter.
			if (node.isTypeNight) {
				ivMeans.setVisibility(View.VISIBLE);
				ivMeans.setImageDrawable(nightliner);
				ivBorderMeans.setVisibility(View.VISIBLE);

				if (counter == 0) {
					ivMeans = holder.imgMeans2;
					ivBorderMeans = holder.imgBorder2;
				}
				else {
					if (counter == 1) {
						ivMeans = holder.imgMeans3;
						ivBorderMeans = holder.imgBorder3;
					}
					else {
						if (counter == 2) {
							ivMeans = holder.imgMeans4;
							ivBorderMeans = holder.imgBorder4;
						}
					}
				}
			}

			// The train icon fills whatever slot is current and moves nothing further, since no
			// type is placed after it.
			if (node.isTypeTrain || node.isTypeRittner) {
				ivMeans.setVisibility(View.VISIBLE);
				ivMeans.setImageDrawable(train);
				ivBorderMeans.setVisibility(View.VISIBLE);
			}

			// Among three-letter codes, only AUT, GER and SUI show a flag; any other code leaves
			// it hidden.
			holder.imgFlag.setVisibility(View.GONE);
			if (node.Country != null) {
				if (node.Country.length() == 3) {
					if (node.Country.equals("AUT")) {
						holder.imgFlag.setVisibility(View.VISIBLE);
						holder.imgFlag.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.at));
					}
					if (node.Country.equals("GER")) {
						holder.imgFlag.setVisibility(View.VISIBLE);
						holder.imgFlag.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.de));
					}
					if (node.Country.equals("SUI")) {
						holder.imgFlag.setVisibility(View.VISIBLE);
						holder.imgFlag.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ch));
					}
				}
				// A two-letter code shows no flag but is appended to the zone text, so zone "X"
				// with code "AB" reads "X (AB)".
				if (node.Country.length() == 2) {
					holder.zone.setText(node.Zone + " (" + node.Country + ")");
				}
			}
		}
		return rowView;
	}


	@Override
	public Filter getFilter() {

		return filter;
	}


	private class NodeFilter extends Filter {

		public NodeFilter() {

			super();
		}


		/**
		 * Builds a fresh list from orig for each constraint. A node is kept when its zone contains
		 * the typed text or its name passes any of the name tests below.
		 */
		@SuppressLint("DefaultLocale")
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults results = new FilterResults();
			ArrayList<Node> filteredNodes = new ArrayList<>();

			String name;

			// orig is set by the constructor; this falls back to the current list only while orig
			// is still null.
			if (orig == null) {
				orig = nodes;
			}

			// With a null constraint, count stays 0 and values stays null.
			if (constraint != null) {
				String filterString = constraint.toString();
				String lowerConstraint = filterString.toLowerCase();

				if ((orig != null) && (orig.size() > 0)) {
					for (final Node node : orig) {

						// The zone is tested first, case-sensitively against the text as typed, and
						// a match skips the name tests. Each umlaut replacement swaps every
						// occurrence, so "Muhl" becomes "Mühl" and matches "Mühlbach".
						name = node.Name;

						if (node.Zone.contains(constraint.toString())) {
							filteredNodes.add(node);
							continue;
						}
						// A space in the text switches startsWith and the ß and umlaut tests to
						// lowercase. filterString is reassigned here, so it stays lowercase for
						// the remaining nodes of this pass.
						if (filterString.contains(" ")) {
							name = name.toLowerCase();
							filterString = filterString.toLowerCase();
						}

						// also match spellings with transliterated umlauts and ß
						if (name.startsWith(filterString) || name.toLowerCase().contains(lowerConstraint) || name.toLowerCase().contains(" " + lowerConstraint) || name.contains(filterString.replace("ss", "ß")) || name.contains(filterString.replace("u", "ü")) || name.contains(filterString.replace("a", "ä"))
								|| name.contains(filterString.replace("o", "ö")) || name.contains(filterString.replace("ue", "ü")) || name.contains(filterString.replace("ae", "ä")) || name.contains(filterString.replace("oe", "ö")) || name.contains(filterString.replace("Oe", "Ö")) || name.contains(filterString.replace("O", "Ö"))) {
							filteredNodes.add(node);
						}
					}
				}

				results.count = filteredNodes.size();
				results.values = filteredNodes;
			}

			return results;
		}


		/**
		 * The cast holds because performFiltering only ever stores an ArrayList of Node in values,
		 * or leaves it null.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			nodes = (ArrayList<Node>) results.values;
			notifyDataSetChanged();
		}

	}

}
