package com.mivorio.dev137436.app253349;

/**
 * The YouTube section's item bindings: the shared ones; YouTubeListAdapter loads thumbnails itself
 * through Picasso.
 */
public class YouTubeItemBindingUtils extends ItemBindingUtils {
}
