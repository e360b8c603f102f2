/*
 * Supplies a grid with one image tile per drawable resource id, in array order. It keeps a
 * reference to the given array rather than a copy. getView reuses the recycled tile the grid
 * passes in and builds a new ImageView only when there is none.
 */
package com.dorrario.hd.ios.themelightog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Grid adapter for the background picker: one image tile per drawable resource id.
 */
public class ThemeImageAdapter extends BaseAdapter {

	private final Context context;

	private final Integer[] imageResIds;

	public ThemeImageAdapter(Context context, Integer[] imageResIds) {
		this.context = context;
		this.imageResIds = imageResIds;
	}

	@Override
	public int getCount() {
		return imageResIds.length;
	}

	@Override
	public Object getItem(int position) {
		return imageResIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			// The tile height is 160 dp converted to pixels, so at density 2.0 it is 320 px tall,
			// and its width fills the column.
			int height = (int) (160 * context.getResources().getDisplayMetrics().density);
			imageView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, height));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		imageView.setImageResource(imageResIds[position]);
		return imageView;
	}
}
