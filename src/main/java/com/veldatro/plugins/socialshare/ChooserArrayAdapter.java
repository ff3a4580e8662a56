/*
 * Backs a chooser list of package names. At display time it looks each one up through
 * PackageManager and shows the app's label with its icon on the left.
 */
package com.veldatro.plugins.socialshare;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The apps that SocialClass offers in its chooser, each shown with its label and icon.
 */
public class ChooserArrayAdapter extends ArrayAdapter<String> {

	/**
	 * The id of the TextView inside each row, kept because the row layout may hold more than the
	 * text.
	 */
	private final int textViewResourceId;

	public ChooserArrayAdapter(Activity activity, int resource, int textViewResourceId, List<String> packageNames) {
		super(activity, resource, textViewResourceId, packageNames);
		this.textViewResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		TextView textView = view.findViewById(textViewResourceId);
		PackageManager pm = getContext().getPackageManager();
		try {
			// getItem returns a package name. A package that is not installed throws
			// NameNotFoundException before either setter runs, so that row gets no icon.
			ApplicationInfo info = pm.getApplicationInfo(getItem(position), 0);
			textView.setText(pm.getApplicationLabel(info));
			textView.setCompoundDrawablesWithIntrinsicBounds(pm.getApplicationIcon(info), null, null, null);
		} catch (PackageManager.NameNotFoundException e) {
			// The package name stays as the row's text
		}
		return view;
	}
}
