/*
 * Supplies one grid cell per service photo: getView reuses or inflates the svc_photo_frag_gv
 * layout and gives it to PhotoThumbBinder with the photo at that position.
 */
package com.valdetec.swiftapp.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valdetec.lib.model.SvcPhotoVw;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.listitem.PhotoThumbBinder;

import java.util.List;

/**
 * Grid adapter for service photos. Each cell is bound by PhotoThumbBinder.
 */
public class SvcPhotoAdapter extends ArrayAdapter {
	private Activity activity;
	private List<SvcPhotoVw> photos;


	public SvcPhotoAdapter(Activity activity, List<SvcPhotoVw> photos) {
		super(activity, R.layout.svc_photo_frag_gv, photos);
		this.activity = activity;
		this.photos = photos;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The grid passes back a recycled cell when it has one, so a layout is inflated only for
		// new cells.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.svc_photo_frag_gv, parent, false);
		}

		PhotoThumbBinder binder = new PhotoThumbBinder(activity,
				convertView,
				photos.get(position));

		return convertView;
	}
}
