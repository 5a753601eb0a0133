/*
 * Binds RSS rows from a cursor. Each holder's row tap and share tap go to one listener, which
 * reads the holder's current adapter position, moves the cursor there, and hands the cursor to the
 * click or share callback. Binding reads columns as text, with null turned into "". The snippet
 * falls back from description to summary to content. Date, snippet and thumbnail display are
 * delegated to the activity's ItemBindingUtils. Thumbnail height is fixed from the parent width
 * and the aspect ratio when the holder is created.
 */
package com.mivorio.dev137436.app253349;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The RSS list's rows: title, date, a plain-text snippet, a thumbnail when media is supported, and
 * a share button. The listeners get the cursor moved to the tapped row and its position.
 */
public class CursorRecyclerAdapter extends CursorAdapter<CursorRecyclerAdapter.ItemViewHolder> {

	public interface ItemClickListener {
		void onItemClicked(Cursor cursor, int position);
	}

	public interface ItemShareListener {
		void shareItem(Cursor cursor, int position);
	}

	static final class ItemViewHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
		final TextView title;
		final TextView date;
		final TextView snippet;
		final ImageView thumb;
		final ImageView share;

		ItemViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			date = (TextView) row.findViewById(R.id.date);
			snippet = (TextView) row.findViewById(R.id.snippet);
			thumb = (ImageView) row.findViewById(R.id.thumb);
			share = (ImageView) row.findViewById(R.id.share);
		}

		@Override
		public boolean isSelectable() {
			return true;
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ItemShareListener shareListener;
	private final boolean mediaSupport;
	/** Width over height of a thumbnail, from "width:height". */
	private final float aspectRatio;
	private final ItemBindingUtils itemBindingUtils;
	private int color;

	public CursorRecyclerAdapter(Context context, ItemClickListener clickListener, ItemShareListener shareListener, boolean mediaSupport, String aspectRatio) {
		this.context = context;
		this.clickListener = clickListener;
		this.shareListener = shareListener;
		this.mediaSupport = mediaSupport;
		// "16:9" splits into 16 and 9, giving about 1.78. Text without a colon throws
		// ArrayIndexOutOfBoundsException, and non-numeric sides throw NumberFormatException.
		String[] sides = aspectRatio.split(":");
		this.aspectRatio = Float.parseFloat(sides[0]) / Float.parseFloat(sides[1]);
		// The context must be a MivorioActivity, else this throws ClassCastException. The
		// ItemBindingUtils it returns is used for every bind.
		itemBindingUtils = ((MivorioActivity) context).getItemBindingUtils();
	}

	/** Tints the share buttons with the toolbar's colour. */
	public void setColor(int toolbarColor) {
		color = toolbarColor;
		notifyDataSetChanged();
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ItemViewHolder holder = new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.rss_list_item, parent, false));
		// With a 1080 px parent and a 16:9 ratio, the height is 1080 / 1.78, truncated to 607 px.
		holder.thumb.getLayoutParams().height = (int) (parent.getWidth() / aspectRatio);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at tap time rather than captured here, because a holder is
				// reused for many rows.
				int position = holder.getAdapterPosition();
				// Moving the cursor first lets both callbacks read the tapped row straight from
				// the cursor they receive.
				getCursor().moveToPosition(position);
				if (v == holder.share) {
					shareListener.shareItem(getCursor(), position);
				} else {
					clickListener.onItemClicked(getCursor(), position);
				}
			}
		};
		holder.itemView.setOnClickListener(listener);
		holder.share.setOnClickListener(listener);
		return holder;
	}

	@Override
	protected void onBindViewHolder(ItemViewHolder holder, Cursor cursor) {
		holder.title.setText(text(cursor, "title"));
		// pubdate is passed through as text; bindDate parses it and leaves the view blank when it
		// can't.
		itemBindingUtils.bindDate(holder.date, text(cursor, "pubdate"));
		String snippet = text(cursor, "description");
		// An empty or null description falls back to summary and then to content, so a row can
		// still end up with "".
		if (snippet.equals("")) {
			snippet = text(cursor, "summary");
		}
		if (snippet.equals("")) {
			snippet = text(cursor, "content");
		}
		itemBindingUtils.bindSnippet(holder.snippet, snippet);

		String thumb = text(cursor, "thumb");
		// Without media support or a thumb URL, the view is GONE, so the row collapses instead of
		// keeping an empty image slot.
		if (mediaSupport && !thumb.equals("")) {
			holder.thumb.setVisibility(View.VISIBLE);
			// _data is the local file path, which bindThumbnail prefers over the thumb URL when
			// that file exists.
			itemBindingUtils.bindThumbnail(holder.thumb, text(cursor, "_data"), thumb);
		} else {
			holder.thumb.setVisibility(View.GONE);
		}
		// The filter is applied on every bind, so recycled holders pick up a colour set later
		// through setColor.
		holder.share.setColorFilter(color);
	}

	private static String text(Cursor cursor, String column) {
		// A missing column throws IllegalArgumentException; a null value becomes "".
		String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
		return value != null ? value : "";
	}
}
