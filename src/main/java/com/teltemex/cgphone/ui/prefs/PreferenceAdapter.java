package com.teltemex.cgphone.ui.prefs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltemex.cgphone.R;

/**
 * The preference adapter holds the common views of a preference row.
 */
public abstract class PreferenceAdapter extends BaseAdapter {


	public static  final class ViewHolder {
		/** Preference icon */
		public  ImageView icon;
	
		/** Section title */
		public  TextView sectionTitle;
		/** Preference title */
		public  TextView title;
		/** Preference summary */
		public  TextView summary;
	}

	private final LayoutInflater inflater;
	/**
	 * Fixed row count; subclasses that show more or fewer rows must override getCount().
	 */
	final private int count = 4;


	public PreferenceAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		// No item objects are exposed; the position doubles as the item id.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a preference row tagged with its ViewHolder. The holder's icon stays null unless
	 * hasIcon is true, so callers must check it.
	 */
	public final View inflateView(ViewGroup parent, boolean hasSection, boolean hasIcon) {
		View view = inflater.inflate(R.layout.preference, parent, false);
		// Add the holder so we can later reuse them.
		ViewHolder viewHolder = new ViewHolder();
		view.setTag(viewHolder);

		viewHolder.sectionTitle = (TextView)view.findViewById(R.id.section_title);
		if (hasSection) {
			// Disable UI features as we only use this type of preference as a section delimiter.
			viewHolder.sectionTitle.setOnClickListener(null);
			viewHolder.sectionTitle.setOnLongClickListener(null);
			viewHolder.sectionTitle.setLongClickable(false);
		} else {
			// GONE also removes the section title's space from the row layout.
			viewHolder.sectionTitle.setVisibility(View.GONE);
		}
		viewHolder.title = (TextView)view.findViewById(R.id.title);
		viewHolder.summary = (TextView)view.findViewById(R.id.summary);

		if (hasIcon) {
			viewHolder.icon = (ImageView)view.findViewById(R.id.icon);
		}

		// The adapter should take care of the view click events.
		view.setOnClickListener(null);
		return view;
	}
}
