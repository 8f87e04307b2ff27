/*
 * Holds eight address strings. There are three constructors: a copy constructor used by the
 * parcelable subclass, a converting one for the external address type, and a Builder-based one
 * used when unparceling. toString renders a multi-line address from a subset of the fields.
 */
package com.dravizo.context;

import com.fenbetia.obfuscation.NotObfuscated;

/**
 * Street address information for the Venue.
 */
@NotObfuscated
public class StreetAddress {

    public final String subThoroughfare;

    public final String thoroughfare;

    public final String locality;

    public final String subAdminArea;

    public final String adminArea;

    public final String postalCode;

    public final String countryName;

    public final String countryCode;

    protected StreetAddress(final StreetAddress streetAddress) {
        this.subThoroughfare = streetAddress.subThoroughfare;
        this.thoroughfare = streetAddress.thoroughfare;
        this.locality = streetAddress.locality;
        this.subAdminArea = streetAddress.subAdminArea;
        this.adminArea = streetAddress.adminArea;
        this.postalCode = streetAddress.postalCode;
        this.countryName = streetAddress.countryName;
        this.countryCode = streetAddress.countryCode;
    }

    /**
     * Each address line is followed by "\n", so the result keeps a trailing newline: lines "12
     * Main St" and "Apt 4" become "12 Main St\nApt 4\n". A null line array leaves thoroughfare
     * null. City maps to locality, county to subAdminArea and state code to adminArea.
     */
    StreetAddress(final com.fenbetia.wps.StreetAddress streetAddress) {
        this.subThoroughfare = streetAddress.getStreetNumber();

        String thoroughFare = null;
        if (streetAddress.getAddressLine() != null) {
            final StringBuilder buffer = new StringBuilder();
            for (final String s : streetAddress.getAddressLine()) {
                buffer.append(s).append("\n");
            }
            thoroughFare = buffer.toString();
        }
        this.thoroughfare = thoroughFare;
        this.locality = streetAddress.getCity();
        this.subAdminArea = streetAddress.getCounty();
        this.adminArea = streetAddress.getStateCode();
        this.postalCode = streetAddress.getPostalCode();
        this.countryName = streetAddress.getCountryName();
        this.countryCode = streetAddress.getCountryCode();
    }

    private StreetAddress(final StreetAddress.Builder b) {
        this.subThoroughfare = b.subThoroughfare;
        this.thoroughfare = b.thoroughfare;
        this.locality = b.locality;
        this.adminArea = b.adminArea;
        this.subAdminArea = b.subAdminArea;
        this.postalCode = b.postalCode;
        this.countryName = b.countryName;
        this.countryCode = b.countryCode;
    }

    /**
     * subThoroughfare is printed only alongside thoroughfare, and adminArea and postalCode only
     * alongside locality. countryName and subAdminArea are never printed. For example, "12", "Main
     * St", "Springfield", "IL", "62701" and "US" give "12 Main St\nSpringfield, IL 62701\nUS".
     * With every field null the result is "". A missing thoroughfare with a present locality gives
     * output that starts with "\n".
     */
    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        if (this.thoroughfare != null) {
            if (this.subThoroughfare != null) {
                buf.append(this.subThoroughfare).append(" ");
            }
            buf.append(this.thoroughfare);
        }

        if (this.locality != null) {
            buf.append("\n");
            buf.append(this.locality);
            if (this.adminArea != null) {
                buf.append(", ").append(this.adminArea);
            }
            if (this.postalCode != null) {
                buf.append(" ").append(this.postalCode);
            }
        }

        if (this.countryCode != null) {
            buf.append("\n").append(this.countryCode);
        }

        return buf.toString();
    }

    /**
     * Fields that are never set stay null. Each setter returns the builder so calls can be
     * chained. build is the only way to reach the private Builder constructor of StreetAddress.
     */
    final static class Builder {

        private String subThoroughfare;
        private String thoroughfare;
        private String locality;
        private String subAdminArea;
        private String adminArea;
        private String postalCode;
        private String countryName;
        private String countryCode;

        Builder() {
        }

        StreetAddress.Builder setSubThoroughfare(final String v) {
            this.subThoroughfare = v;
            return this;
        }

        StreetAddress.Builder setThoroughfare(final String v) {
            this.thoroughfare = v;
            return this;
        }

        StreetAddress.Builder setLocality(final String v) {
            this.locality = v;
            return this;
        }

        StreetAddress.Builder setSubAdminArea(final String v) {
            this.subAdminArea = v;
            return this;
        }

        StreetAddress.Builder setAdminArea(final String v) {
            this.adminArea = v;
            return this;
        }

        StreetAddress.Builder setPostalCode(final String v) {
            this.postalCode = v;
            return this;
        }

        StreetAddress.Builder setCountryName(final String v) {
            this.countryName = v;
            return this;
        }

        StreetAddress.Builder setCountryCode(final String v) {
            this.countryCode = v;
            return this;
        }

        StreetAddress build() {
            return new StreetAddress(this);
        }
    }
}
