package com.mivorio.dev137436.app253349;

/**
 * The RSS list's binding: the common one.
 */
public class DefaultItemBindingUtils extends ItemBindingUtils {
}
