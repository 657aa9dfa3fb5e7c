/*
 * Fills a grid of photo buckets from a cursor. newView inflates each cell once and keeps its
 * thumbnail and label in a ViewHolder stored as the view's tag. bindView runs on every reuse and
 * refills those views from the current row. A tap on the thumbnail is passed to the parent as an
 * item click, so the grid's item listener also sees taps on the image.
 */
package com.minenia.reducepicture;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.a.a.t;

/**
 * Cursor columns: 0 is an image id for the thumbnail, 1 is kept on the holder as bucketId, and 2 is
 * the visible label.
 */
public class BucketAdapter extends CursorAdapter {
	private final LayoutInflater inflater;

	public BucketAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	@SuppressLint("InflateParams")
	public View newView(Context context, Cursor cursor, final ViewGroup parent) {
		final View itemView = inflater.inflate(R.layout.layout_bucket_item, null);
		ViewHolder vh = new ViewHolder();
		vh.thumbnail = (ImageView) itemView.findViewById(R.id.imgPict);
		itemView.setTag(vh);
		// The parent is cast to GridView, so this adapter works only inside a GridView. The
		// position and id arrive as 0 and don't identify the row; only the itemView and its
		// ViewHolder tag do.
		vh.thumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GridView) parent).performItemClick(itemView, 0, 0);
			}
		});
		vh.label = (TextView) itemView.findViewById(R.id.textView1);
		return itemView;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder vh = (ViewHolder) view.getTag();
		// This is set again on each bind because cells are recycled, and a reused view would
		// otherwise keep the previous row's bucket id.
		vh.bucketId = cursor.getString(1);
		vh.label.setText(cursor.getString(2));
		// The thumbnail URI is the image id from column 0 appended to
		// BucketCursorLoader.contentUri.
		Uri imageUri = ContentUris.withAppendedId(BucketCursorLoader.contentUri, cursor.getLong(0));
		t.a(context).a(imageUri).a(96, 96).d().a(vh.thumbnail);
	}

	class ViewHolder {
		ImageView thumbnail;
		TextView label;
		String bucketId;
	}
}
