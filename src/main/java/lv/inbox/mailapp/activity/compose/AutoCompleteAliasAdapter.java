/*
 * A SimpleAdapter that shows each map as a single line, "fullname <fromemail>", in the name view
 * and hides the email view. Drop-down rows are built from the base binding, with the name in bold.
 */
package lv.inbox.mailapp.activity.compose;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import lv.inbox.mailapp.R;

public class AutoCompleteAliasAdapter extends SimpleAdapter {

	public Context context;
	public List<? extends Map<String, String>> data;

	public AutoCompleteAliasAdapter(Context context,
			List<? extends Map<String, String>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.data = data;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.alias_item, parent, false);
		}
		
		 TextView nameView = (TextView) row
				.findViewById(R.id.contact_name);
		 TextView emailView = (TextView) row
					.findViewById(R.id.contact_email);
		   emailView.setVisibility(View.GONE);
		   
		   // A map with fullname Ann and fromemail ann gives "Ann <ann>". A missing key is
		   // concatenated as the text "null".
		   String nameAndEmail = data.get(position).get("fullname") + " <" + data.get(position).get("fromemail") + ">";
			nameView.setText( nameAndEmail);

		return row;
	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		// Calling the base getView skips this class's getView override, so drop-down rows keep the
		// plain from/to binding and a visible email view instead of the combined text.
		View row = super.getView(position, convertView, parent);
		
		TextView nameView = (TextView) row
				.findViewById(R.id.contact_name);
		
		// Bold is set on every call because convertView may be a recycled row.
		nameView.setTypeface(null, Typeface.BOLD);

		return row;
	}

}
