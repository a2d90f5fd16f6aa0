package com.selneria.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.selneria.R;
import com.selneria.bean.TreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * The phrase suggestions of the chat input (an AutoCompleteTextView): the items whose text
 * contains what is typed, each row showing the item's raw text in R.id.phrase_message.
 * A TreeNode's text is its message, any other item's its toString().
 */
public class FilterableArrayAdapter<T> extends BaseAdapter implements Filterable {

	private LayoutInflater inflater;
	private int resource;
	private List<T> objects;
	/**
	 * The rows currently shown. It starts as the objects list itself, and a filter swaps it for
	 * its matches.
	 */
	private List<T> shown;
	private Filter filter;

	public FilterableArrayAdapter(Context context, int resource, List<T> objects) {
		inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.objects = objects;
		this.shown = objects;
	}

	/**
	 * This drops any filter result. The caller has to notify the adapter itself.
	 */
	public void setObjects(List<T> objects) {
		this.objects = objects;
		this.shown = objects;
	}

	private static String textOf(Object item) {
		if (item instanceof TreeNode) {
			String message = ((TreeNode) item).getMessage();
			// A null message counts as empty text, so it matches only an empty query.
			return message == null ? "" : message;
		}
		return String.valueOf(item);
	}

	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public T getItem(int position) {
		return shown.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(resource, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.phrase_message);
		text.setText(textOf(getItem(position)));
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// The list is read once. A setObjects during filtering, which runs off the UI
					// thread, can't switch lists partway through the loop.
					List<T> source = objects;
					List<T> matches = new ArrayList<T>();
					// A null query becomes "", which every text contains, so all items match. The
					// comparison is case-insensitive under the default locale.
					String typed = constraint == null ? "" : constraint.toString().toLowerCase();
					for (T item : source) {
						if (textOf(item).toLowerCase().contains(typed)) {
							matches.add(item);
						}
					}
					FilterResults results = new FilterResults();
					results.values = matches;
					results.count = matches.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					shown = (List<T>) results.values;
					// With no matches the data is invalidated rather than just changed.
					if (results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}

				@Override
				public CharSequence convertResultToString(Object resultValue) {
					// Picking a suggestion puts its raw text into the input.
					return textOf(resultValue);
				}
			};
		}
		return filter;
	}
}
