/*
 * Picks the cell adapter for this device from the telephony service: CDMA phones on SDK 17 or
 * later get Jbmr1CellAdapter, all others get TelephonyCellAdapter2.
 */
package com.fenbetia.spi.cell;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.ContextSource;

final class CellAdapterFactory {
  public static CellAdapter create(ContextSource p) {
    // The cast means p must be a ContextHolder.
    TelephonyManager tm = (TelephonyManager) ((ContextHolder) p).getContext().getSystemService(
        Context.TELEPHONY_SERVICE);
    if (tm == null) {
      throw new CellException("telephony is not available");
    }
    boolean useCellInfoApi = tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA && Build.VERSION.SDK_INT >= 17;
    return useCellInfoApi ? new Jbmr1CellAdapter(p) : new TelephonyCellAdapter2(p);
  }
}
