package com.mivorio.dev137436.app253349;

/**
 * The YouTube section's item bindings; YouTubeListAdapter binds its rows itself.
 */
public class YouTubeItemBindingUtils extends ItemBindingUtils {
}
