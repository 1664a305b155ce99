/*
 * Lists resolved intent targets, each showing its app icon and label. The rows come from
 * ArrayAdapter, and getView then replaces their content with the icon and label loaded through the
 * package manager.
 */
package com.telleza.app.adapter;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telleza.R;

import java.util.List;

public class IntentSelectorAdapter extends ArrayAdapter<ResolveInfo> {

    @BindView(R.id.icon)
    ImageView iconView;
    @BindView(R.id.title)
    TextView titleView;

    public IntentSelectorAdapter(Context context, List<ResolveInfo> items) {
        // Passes the title id so ArrayAdapter can find a text view in each row. getView then
        // overwrites that text with the label.
        super(context, R.layout.item_intent, R.id.title, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The fields belong to the adapter, not to a row, so they are bound again on every call
        // and refer only to the row built most recently.
        ButterKnife.bind(this, view);
        ResolveInfo item = getItem(position);
        iconView.setImageDrawable(item.loadIcon(getContext().getPackageManager()));
        titleView.setText(item.loadLabel(getContext().getPackageManager()).toString());
        return view;
    }
}
