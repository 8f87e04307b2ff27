/*
 * Parcelable form of CampaignVenue, built either by copying an existing venue's fields or by
 * reading them back from a Parcel. The Parcel constructor reads venueId, campaignName, timestamp,
 * customData and eventType in exactly the order writeToParcel writes them. Changing the order or
 * set of fields in one place requires the same change in the other.
 */
package com.dravizo.context;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenbetia.obfuscation.NotObfuscated;

import java.util.Date;

@NotObfuscated
class ParcelableCampaignVenue extends CampaignVenue implements Parcelable {

    ParcelableCampaignVenue(final CampaignVenue campaignVenue) {
        super(campaignVenue.venueId,
                campaignVenue.campaignName,
                campaignVenue.timestamp,
                campaignVenue.customData,
                campaignVenue.eventType);
    }

    private ParcelableCampaignVenue(final Parcel in) {
        super(in.readLong(),
                in.readString(),
                (Date) in.readSerializable(),
                in.readString(),
                in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(this.venueId);
        dest.writeString(this.campaignName);
        // The timestamp travels as a Serializable and is cast back to Date when read.
        dest.writeSerializable(this.timestamp);
        dest.writeString(this.customData);
        dest.writeInt(this.eventType);
    }

    public static final Parcelable.Creator<ParcelableCampaignVenue> CREATOR
            = new Parcelable.Creator<ParcelableCampaignVenue>() {
        public ParcelableCampaignVenue createFromParcel(final Parcel in) {
            return new ParcelableCampaignVenue(in);
        }

        public ParcelableCampaignVenue[] newArray(final int size) {
            return new ParcelableCampaignVenue[size];
        }
    };
}
