/*
 * A RecyclerView row holder for a track that keeps three text views and forwards taps and
 * context-menu requests to its listeners, by adapter position.
 */
package com.mivorio.dev137436.app253349;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

/**
 * One track's row. A tap selects the track; a long press opens the track's context menu.
 */
public class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
		View.OnCreateContextMenuListener {

	public interface TrackClickListener {
		void onTrackSelected(int index);
	}

	public interface TrackMenuListener {
		void onTrackContextMenu(ContextMenu menu, int index);
	}

	final TextView title;
	final TextView description;
	final TextView state;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;

	/**
	 * The click and menu listeners are called without null checks, so both must be given.
	 */
	TrackViewHolder(View itemView, TrackClickListener clickListener,
			TrackMenuListener menuListener) {
		super(itemView);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		title = (TextView) itemView.findViewById(R.id.track_row_title);
		description = (TextView) itemView.findViewById(R.id.track_row_description);
		state = (TextView) itemView.findViewById(R.id.track_row_state);
		itemView.setOnClickListener(this);
		itemView.setOnCreateContextMenuListener(this);
	}

	@Override
	public void onClick(View view) {
		// The position is read at tap time, so it follows moves; RecyclerView gives NO_POSITION
		// (-1) while the row is pending a layout update.
		clickListener.onTrackSelected(getAdapterPosition());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The menu listener fills the menu itself for this row's position.
		menuListener.onTrackContextMenu(menu, getAdapterPosition());
	}
}
