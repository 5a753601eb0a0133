/*
 * Binds a Playlist's tracks to rows inflated from track_row. Each row gets a TrackViewHolder
 * carrying the click and menu listeners. The playlist is read at bind time, so changes to its
 * tracks, current index or playback state appear only after a notify call such as the one in
 * setPlaylist.
 */
package com.mivorio.dev137436.app253349;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One row per track of a playlist, with its title and description. The current track's row also
 * shows the playlist's playback state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<TrackViewHolder> {

	/** The screens showing a playlist implement these; they declare nothing. */
	public interface PlaylistAdapterListener {
	}

	public interface AdapterSelectionListener {
	}

	private final Context context;
	private final TrackViewHolder.TrackClickListener clickListener;
	private final TrackViewHolder.TrackMenuListener menuListener;
	/**
	 * May be null, in which case getItemCount reports an empty list.
	 */
	Playlist playlist;

	public PlaylistAdapter(Context context, TrackViewHolder.TrackClickListener clickListener,
			TrackViewHolder.TrackMenuListener menuListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, since the new playlist may differ in both length and content.
		notifyDataSetChanged();
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.track_row, parent,
				false), clickListener, menuListener);
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		if (playlist.isCurrentIndex(position)) {
			// The label array is indexed by the PlaybackState ordinal, so its entries must follow
			// the enum's declaration order with at least as many items.
			holder.state.setText(context.getResources().getStringArray(
					R.array.playback_state_labels)[playlist.playbackState.ordinal()]);
			holder.state.setVisibility(View.VISIBLE);
		} else {
			// GONE takes the label out of the layout for every row but the current one.
			holder.state.setVisibility(View.GONE);
		}
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}
}
