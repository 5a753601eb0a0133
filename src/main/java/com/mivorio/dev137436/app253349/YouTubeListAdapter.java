/*
 * Binds cursor rows of videos to list items and opens a video's watch page on tap. Thumbnails load
 * through Picasso at a fixed 480-pixel width and a height derived from the aspect ratio, cropped
 * to fill.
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

import com.squareup.picasso.Picasso;


/**
 * A channel's videos: thumbnail, title and age. A tap opens the video in the YouTube app or a
 * browser.
 */
public class YouTubeListAdapter extends CursorAdapter<YouTubeListAdapter.ViewHolder> {

    private static final int THUMBNAIL_WIDTH = 480;

    /**
     * Non-static, so it can read the adapter's cursor and context.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView thumbnail;
        final TextView title;
        final TextView date;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            title = (TextView) itemView.findViewById(R.id.title);
            date = (TextView) itemView.findViewById(R.id.date);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Cursor cursor = getCursor();
            // The cursor is read at tap time; a position of -1 or past the end fails
            // moveToPosition and nothing opens.
            if (cursor != null && cursor.moveToPosition(getAdapterPosition())) {
                LinkOpener.openLink(context, "https://www.youtube.com/watch?v=" + cursor.getString(cursor.getColumnIndexOrThrow("video_id")));
            }
        }
    }

    private final Context context;
    private final int thumbnailHeight;

    /**
     * The aspect ratio, as "16:9", is the one thumbnails are cropped to.
     */
    public YouTubeListAdapter(Context context, String aspectRatio) {
        this.context = context;
        String[] ratio = aspectRatio.split(":");
        // "16:9" gives 480 * 9 / 16 = 270; a string without two integers throws here.
        thumbnailHeight = THUMBNAIL_WIDTH * Integer.parseInt(ratio[1]) / Integer.parseInt(ratio[0]);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.youtube_list_item, parent, false));
    }

    @Override
    protected void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        // The context must be a MivorioActivity, cast below for its date binding.
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        ((MivorioActivity) context).getItemBindingUtils().bindDate(holder.date,
                cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        // Picasso clears the view for a null path, as for a video without a thumbnail.
        String thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
        // An empty thumb becomes null because Picasso rejects an empty path string; resize and
        // centerCrop scale the image, then crop it to the computed box.
        Picasso.with(context).load("".equals(thumb) ? null : thumb).resize(THUMBNAIL_WIDTH, thumbnailHeight).centerCrop()
                .into(holder.thumbnail);
    }
}
