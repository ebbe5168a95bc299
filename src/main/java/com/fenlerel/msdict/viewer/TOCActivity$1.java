package com.fenlerel.msdict.viewer;

/**
 * Empty class with no members.
 */
class TOCActivity$1 {}
