/*
 * Holds a fence's id, WKT shape text and aps list in final fields, with equality and hashing based
 * on id alone.
 */
package com.dravizo.context;

import java.util.List;

class FenceInfo {
    public final long id;
    public final String wkt;
    public final List aps;

    FenceInfo(long id, String wkt, List aps) {
        this.id = id;
        this.wkt = wkt;
        this.aps = aps;
    }

    @Override
    public boolean equals(Object other) {
        // Fences with the same id but different wkt or aps are equal and collapse in sets.
        return other != null && other instanceof FenceInfo && this.id == ((FenceInfo) other).id;
    }

    @Override
    public int hashCode() {
        // Folds id's high 32 bits into its low bits and adds 31; e.g. id 5 hashes to 36.
        return 31 + (int) (this.id ^ this.id >>> 32);
    }

    @Override
    public String toString() {
        return "ID:" + this.id + " wkt:" + this.wkt + " aps:" + this.aps;
    }
}
