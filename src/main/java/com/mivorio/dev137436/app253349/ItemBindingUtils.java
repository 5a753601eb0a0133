package com.mivorio.dev137436.app253349;

/**
 * Binds a list item's views; each section with a list supplies its own.
 */
public class ItemBindingUtils {
}
