/*
 * Suggests contacts whose names contain the typed text, ignoring case and accents, and leaves out
 * contacts marked as excluded. ContactFilter builds the matches from the full list into
 * FilterResults. publishResults then copies them into filteredContacts, which is the only list
 * that getCount, getItem and getView read. Until a filtering pass has published, the adapter shows
 * no rows, and exclusions only take effect on the next pass.
 */
package com.telleza.app.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telleza.R;
import com.telleza.api.model.Contact;
import com.telleza.app.util.AvatarLoader;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter to display contacts. Handle accent and case insensitive filtering.
 * 
 */
public class SuggestedContactAdapter extends BaseAdapter implements Filterable {

	private Context context;

	private List<Contact> contacts;

	/**
	 * Starts empty and is replaced only in publishResults, so before the first pass getCount
	 * returns 0.
	 */
	private List<Contact> filteredContacts;

	/**
	 * Membership depends on Contact's equals and hashCode. Adding the same contact twice has no
	 * extra effect.
	 */
	private Set<Contact> excludedContacts;

	private ContactFilter filter;

	public SuggestedContactAdapter(Context context, List<Contact> contacts) {
		this.context = context;
		this.contacts = contacts;
		this.filteredContacts = new ArrayList<>();
		this.excludedContacts = new HashSet<>();
		this.filter = new ContactFilter();
	}

	public void excludeContact(Contact contact) {
		excludedContacts.add(contact);
	}

	public void includeContact(Contact contact) {
		excludedContacts.remove(contact);
	}

	private String normalize(String text) {
		// NFD splits accented letters into a base letter plus marks, the non-ASCII marks are
		// stripped, and the result is trimmed and lowercased. For example, " José " becomes
		// "jose".
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").trim().toLowerCase();
	}

	@Override
	public int getCount() {
		return filteredContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return filteredContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_suggested_contact, parent, false);
		}

		Contact contact = (Contact) getItem(position);

		TextView nameText = ButterKnife.findById(convertView, R.id.name);
		nameText.setText(contact.getName());

		ImageView image = ButterKnife.findById(convertView, R.id.photo);

		// A stored photo URI is shown directly. Without one, an avatar generated from the name at
		// the nano avatar size is loaded.
		if (contact.getPhotoUri() != null) {
			image.setImageURI(Uri.parse(contact.getPhotoUri()));
		} else {
			AvatarLoader.loadAvatar(contact.getName(), image, (int) context.getResources().getDimension(R.dimen.avatar_nano));
		}

		return convertView;
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	private class ContactFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			List<Contact> newValues = new ArrayList<>();
			// A null constraint yields an empty result, which clears the suggestions.
			if (constraint != null) {
				for (Contact contact : contacts) {
					// Both sides are normalized, so "JOS" matches "José Ruiz". An empty or blank
					// constraint normalizes to "", which every name contains, so all non-excluded
					// contacts match.
					if (!excludedContacts.contains(contact) && normalize(contact.getName()).contains(normalize(constraint.toString()))) {
						newValues.add(contact);
					}
				}

			}
			filterResults.values = newValues;
			filterResults.count = newValues.size();
			return filterResults;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Filtering runs on a worker thread, so the rows the views read change only here.
			filteredContacts.clear();
			filteredContacts.addAll((List<Contact>) results.values);
			notifyDataSetChanged();
		}
	}
}
