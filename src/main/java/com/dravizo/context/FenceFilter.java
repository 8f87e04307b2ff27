/*
 * Tests whether a filter config, or a fence key, passes.
 */
package com.dravizo.context;

interface FenceFilter
{
	boolean matchesConfig(FilterConfig config);

	boolean matchesFence(FenceKey fenceKey);
}
