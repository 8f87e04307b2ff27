/*
 * Parses a MAC address string into a 48-bit value held in a long, with numeric ordering, value
 * equality and a fixed 12-digit hex form. The constructor and isValid both rest on parseAddress,
 * which signals failure with -1. That sentinel cannot clash with a real address, because 12 hex
 * digits never exceed 48 bits.
 */
package com.fenbetia.spi.wifi;

public final class MacAddress implements Comparable {

    public MacAddress(String s) {
        long a = parseAddress(s);
        
        if (a < 0) {
            throw new IllegalArgumentException("Invalid MAC address string: " + s);
        }
        
        this.address = a;        
    }

    public static boolean isValid(String s) {
        long a = parseAddress(s);
        return (a >= 0);
    }
    
    private static long parseAddress(String s) {
        
        // Deal with various separator characters in MAC
        // addresses by keeping only the hex digits:
        if (s.length() != 12) {            
            StringBuilder sb = new StringBuilder(12);

            for (int i = 0; i < s.length(); ++i) {
                char c = s.charAt(i);
                if (((c >= '0') && (c <= '9')) ||
                    ((c >= 'a') && (c <= 'f')) ||
                    ((c >= 'A') && (c <= 'F'))) {                    
                    sb.append(c);
                }
            }
            
            // Only a result of exactly 12 hex digits replaces the input, so 00:1a:2B:3c:4D:5e
            // becomes 001a2B3c4D5e. Otherwise the original string falls through and fails the
            // length test below.
            if (sb.length() == 12) {
                s = sb.toString();
            }            
        }
        
        if (s.length() != 12) {
            return -1;
        }
        
        try {
            // A 12-character string with non-hex characters reaches this call and its
            // NumberFormatException becomes -1.
            return Long.parseLong(s, 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public int compareWith(MacAddress other) {
        long a = address;
        long b = other.address;
        // Returns -1, 0 or 1 from a numeric comparison of the two values.
        return (a < b) ? -1 : ((b < a) ? 1 : 0);
    }
    
    public long getAddress() {
        return address;
    }
    
    @Override
    public int compareTo(Object o) {
        return compareWith((MacAddress)o);
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        
        try {
            return this.address == ((MacAddress)o).address;
        } catch (ClassCastException e) {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        // Keeps only the low 32 bits of the address.
        return (int)this.address;
    }
    
    @Override
    public String toString() {

        char[] chars = new char[12];

        // fill chars with the twelve upper-case hex digits of the address,
        // lowest nibble last

        long t = address;
        
        for (int i = 12-1; i >= 0; --i) {
                    
            int v = (int)(t & 0x0FL);
            
            chars[i] = ((v < 10) ? (char)('0' + v) : (char)('A' + (v-10)));
                    
            t >>= 4;
        }
        
        return new String(chars);
    }

    private final long address;
}
