/*
 * Eleven named area levels: UNKNOWN, then VENUE up to COUNTRY.
 */
package com.dravizo.context;

enum AreaLevel
{
	UNKNOWN, VENUE, BLOCK, NEIGHBORHOOD, ZIP, CITY, MSA, DMA, STATE, REGION, COUNTRY;
}
