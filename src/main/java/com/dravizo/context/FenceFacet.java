package com.dravizo.context;

/**
 * Holder whose fields are all fixed at construction: a triggered fence, its trigger source, its
 * enter time in seconds and its serialized measurements.
 */
class FenceFacet {
	final FenceKey key;
	final String source;
	final long enterTime;
	final String measurements;
	
	FenceFacet(FenceKey key, String source, long enterTime, String measurements) {
		this.key = key;
		this.source = source;
		this.enterTime = enterTime;
		this.measurements = measurements;
	}
}
