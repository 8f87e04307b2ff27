/*
 * Transforms each incoming fix; a null result marks it as filtered.
 */
package com.dravizo.context;

import com.fenbetia.wps.LocationFix;

interface LocationMapper
{
    LocationFix mapLocation(LocationFix fix);
}
