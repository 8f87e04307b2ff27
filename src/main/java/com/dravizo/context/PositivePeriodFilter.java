/*
 * Accepts only periods above zero, so clients registered with period -1 never drive the location
 * period.
 */
package com.dravizo.context;

import com.fenbetia.util.Filter;

final class PositivePeriodFilter implements Filter
{
    public boolean isPositive(Integer period)
    {
        return period > 0;
    }

    @Override
    public boolean accept(Object o)
    {
        return isPositive((Integer) o);
    }
}
