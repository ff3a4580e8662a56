/*
 * Backs a picker list of resolved share targets. It replaces each row's default text with the
 * app's label and puts the app's icon at the row's start.
 */
package com.veldatro.plugins.pushnotification.share;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The share targets, each shown with its label and icon.
 */
public class RGSocialShareArrayAdapter extends ArrayAdapter<ResolveInfo> {

    public RGSocialShareArrayAdapter(Context context, List<ResolveInfo> shareApps) {
        super(context, android.R.layout.select_dialog_item, android.R.id.text1, shareApps);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The platform row layout is a single TextView, so the cast holds. super writes the item's
        // toString text, which the label then overwrites.
        TextView view = (TextView) super.getView(position, convertView, parent);
        PackageManager pm = getContext().getPackageManager();
        ResolveInfo info = getItem(position);
        view.setText(info.loadLabel(pm));
        view.setCompoundDrawablesWithIntrinsicBounds(info.loadIcon(pm), null, null, null);
        return view;
    }
}
