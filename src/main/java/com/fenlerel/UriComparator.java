/*
 * Compares two android.net.Uri values component by component, using a null-safe string equality in
 * which two missing components match. equalToQuery checks scheme, authority and path, and
 * equalToFragment also checks the query. Neither looks at the fragment.
 */
package com.fenlerel;

import android.net.Uri;

public class UriComparator {
	protected static boolean compareComponent(String component1, String component2) {
		// A missing component equals only another missing one; compareTo gives exact,
		// case-sensitive equality.
		return component1 == null ? component2 == null : 
			component2 == null ? false : component1.compareTo(component2) == 0;
	}
	
	public static boolean equalInAuthority(Uri uri1, Uri uri2) {
		return compareComponent(uri1.getAuthority(), uri2.getAuthority());
	}
	
	public static boolean equalInPath(Uri uri1, Uri uri2) {
		return compareComponent(uri1.getPath(), uri2.getPath());
	}
	
	public static boolean equalInQuery(Uri uri1, Uri uri2) {
		return compareComponent(uri1.getQuery(), uri2.getQuery());
	}
	
	public static boolean equalInScheme(Uri uri1, Uri uri2) {
		return compareComponent(uri1.getScheme(), uri2.getScheme());
	}
	
	public static boolean equalToQuery(Uri uri1, Uri uri2) {
		return equalInScheme(uri1, uri2) && equalInAuthority(uri1, uri2) &&
			equalInPath(uri1, uri2);
	}
	
	public static boolean equalToFragment(Uri uri1, Uri uri2) {
		return equalInScheme(uri1, uri2) && equalInAuthority(uri1, uri2) &&
			equalInPath(uri1, uri2) && equalInQuery(uri1, uri2);
	}
	
}
