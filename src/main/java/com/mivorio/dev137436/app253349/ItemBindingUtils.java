/*
 * Default view binding for list rows, whose methods sections can override. Dates are parsed
 * through DateUtils2 and shown relative to now. HTML snippets are reduced to trimmed plain text.
 * Thumbnails load through Glide from a local file when it exists, else from the URL.
 */
package com.mivorio.dev137436.app253349;

import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Date;

/**
 * Binds a list item's views; each section with a list supplies its own.
 */
public class ItemBindingUtils {

    /**
     * The date relative to now, or nothing when it is missing or can't be read.
     */
    public void bindDate(TextView view, String date) {
        Date when = DateUtils2.parseDate(date);
        // A null date also ends here, since parseDate returns null for it.
        view.setText(when != null ? DateUtils2.formatRelative(when, new Date()) : "");
    }

    /**
     * The plain text of an HTML snippet, without its images.
     */
    public void bindSnippet(TextView view, String html) {
        // Html.fromHtml puts a U+FFFC object character where each image was; removing those and
        // trimming leaves only the text.
        view.setText(Html.fromHtml(html != null ? html : "").toString().replace("\uFFFC", "").trim());
    }

    /**
     * The cached file when it exists, else the image at the URL, cropped to the view.
     */
    public void bindThumbnail(ImageView view, String path, String url) {
        // A null path is guarded so that the isFile() check can still run and choose the URL
        // branch.
        File file = new File(path != null ? path : "");
        if (file.isFile()) {
            Glide.with(view.getContext()).load(file).centerCrop().into(view);
        } else {
            Glide.with(view.getContext()).load(url).centerCrop().into(view);
        }
    }
}
