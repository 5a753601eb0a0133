/*
 * Binds each episode of a Playlist to a podcast_list_item row. Download state and resume position
 * come from the optional CacheSession, looked up by the episode's fileUri. Holders forward taps
 * and context-menu creation to the listeners with the adapter position, and the owner maps that
 * position back to a playlist item. Everything is read at bind time: setPlaylist and
 * setCacheSession trigger a full rebind, and other changes need a notify call from the owner.
 */
package com.mivorio.dev137436.app253349;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

/**
 * The podcast screen's episode list: one row per episode with its title, publication date,
 * duration, download state and resume progress. The playlist's current episode is marked. A tap
 * and a long press go to the listeners with the row's position.
 */
public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.EpisodeViewHolder> {

    /**
     * Declared here, separate from the listeners TrackViewHolder declares under the same names.
     */
    public interface TrackClickListener {
        void onTrackClicked(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    class EpisodeViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView date;
        final TextView duration;
        final TextView status;
        final ProgressBar resumeProgress;
        final View currentMarker;

        /**
         * Views are looked up once per holder and reused on every bind.
         */
        EpisodeViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            date = (TextView) view.findViewById(R.id.date);
            duration = (TextView) view.findViewById(R.id.duration);
            status = (TextView) view.findViewById(R.id.status);
            resumeProgress = (ProgressBar) view.findViewById(R.id.resume_progress);
            currentMarker = view.findViewById(R.id.current_marker);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
            // removed or the data is changing, so listeners must handle -1.
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    Playlist playlist;
    /**
     * Queried on every bind by fileUri.
     */
    private CacheSession cache;

    public PodcastAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist, CacheSession cache) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null while the cache service is not bound: no download state or resume point is shown. */
    public void setCacheSession(CacheSession cache) {
        // Replacing the session rebinds every row, so the states and progress bars reflect the new
        // source.
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EpisodeViewHolder(LayoutInflater.from(context).inflate(R.layout.podcast_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // A date that cannot be parsed is shown as its text.
        Date pubDate = DateUtils2.parseDate(item.pubDate);
        // The relative text is computed against the time of binding, so it only updates when the
        // row is rebound.
        holder.date.setText(pubDate != null ? DateUtils2.formatRelative(pubDate, new Date()) : item.pubDate);
        // A zero or negative duration leaves the field blank.
        holder.duration.setText(item.duration > 0 ? TimeFormat.formatDuration(item.duration) : "");
        CacheItem.CacheState state = cache != null ? cache.getItemStatus(item.fileUri) : CacheItem.CacheState.NONE;
        // Only in-between states get a label: NONE, STOPPED and READY show nothing, and without a
        // cache the state is NONE.
        boolean showState = state != CacheItem.CacheState.NONE && state != CacheItem.CacheState.STOPPED
                && state != CacheItem.CacheState.READY;
        holder.status.setText(showState ? state.getLabel(context) : "");
        // The cache keeps the resume point as the item's priority, in ms; the duration is in seconds.
        int resumePosition = cache != null ? cache.getItemPriority(item.fileUri) : -1;
        // Example: an 1800 s episode gives a max of 1,800,000 ms, so a resume point of 900,000 ms
        // fills half the bar.
        holder.resumeProgress.setMax(item.duration * 1000);
        // Negative values, such as the -1 used without a cache, are clamped to 0.
        holder.resumeProgress.setProgress(Math.max(resumePosition, 0));
        // Shown only with a saved position and a known duration; otherwise GONE, so it takes no
        // space.
        holder.resumeProgress.setVisibility(resumePosition > 0 && item.duration > 0 ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the marker's space on rows that are not current.
        holder.currentMarker.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }
}
