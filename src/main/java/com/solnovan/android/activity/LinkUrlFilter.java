/*
 * Linkify transform filter that turns every match into the one fixed URL given at construction,
 * whatever text matched.
 */
package com.solnovan.android.activity;

import android.text.util.Linkify;

import java.util.regex.Matcher;

public final class LinkUrlFilter implements Linkify.TransformFilter {

	private final String url;

	public LinkUrlFilter(String url) {
		this.url = url;
	}

	@Override
	public final String transformUrl(final Matcher match, String url) {
		return this.url;
	}
}
