/*
 * Parcelable form of StreetAddress. It can be built from another address, from the external
 * address type, or from a Parcel. writeToParcel writes the eight fields as strings in a fixed
 * order, and the Parcel constructor reads them back in that same order through
 * StreetAddress.Builder. Both sides must change together.
 */
package com.dravizo.context;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenbetia.obfuscation.NotObfuscated;

/**
 * Street address information for the Venue.
 */
@NotObfuscated
class ParcelableStreetAddress extends StreetAddress implements Parcelable {

    ParcelableStreetAddress(final StreetAddress streetAddress) {
        super(streetAddress);
    }

    /**
     * Relies on StreetAddress's converting constructor, which joins the external type's address
     * lines into thoroughfare.
     */
    ParcelableStreetAddress(final com.fenbetia.wps.StreetAddress streetAddress){
        super(streetAddress);
    }

    /**
     * The builder yields a plain StreetAddress, which is then copied field by field through the
     * copy constructor.
     */
    private ParcelableStreetAddress(final Parcel in) {
        this(new StreetAddress.Builder()
                .setSubThoroughfare(in.readString())
                .setThoroughfare(in.readString())
                .setLocality(in.readString())
                .setSubAdminArea(in.readString())
                .setAdminArea(in.readString())
                .setPostalCode(in.readString())
                .setCountryName(in.readString())
                .setCountryCode(in.readString())
                .build());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.subThoroughfare);
        dest.writeString(this.thoroughfare);
        dest.writeString(this.locality);
        dest.writeString(this.subAdminArea);
        dest.writeString(this.adminArea);
        dest.writeString(this.postalCode);
        dest.writeString(this.countryName);
        dest.writeString(this.countryCode);
    }

    public static final Parcelable.Creator<ParcelableStreetAddress> CREATOR
            = new Parcelable.Creator<ParcelableStreetAddress>() {
        public ParcelableStreetAddress createFromParcel(final Parcel in) {
            return new ParcelableStreetAddress(in);
        }

        public ParcelableStreetAddress[] newArray(final int size) {
            return new ParcelableStreetAddress[size];
        }
    };
}
