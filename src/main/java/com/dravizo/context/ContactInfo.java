package com.dravizo.context;

import com.fenbetia.obfuscation.NotObfuscated;

/**
 * This class contains contact information for a venue.
 */
@NotObfuscated
public class ContactInfo {

    /**
     * A phone number for this venue.
     */
    public final String phone;

    /**
     * A URL for this venue.
     */
    public final String url;

    ContactInfo(final String phone,
                final String url) {
        this.phone = phone;
        this.url = url;
    }

    @Override
    public String toString() {
        // Either value may be null and then prints as "null"; the constructor stores both
        // unchecked.
        return "phone:" + this.phone +
                " url:" + this.url;
    }
}
