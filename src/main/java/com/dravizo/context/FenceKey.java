/*
 * Immutable composite key of fence id, campaign and event type, used as the key in the handlers'
 * maps and sets. equals and hashCode both use all three fields and both dereference campaign, so
 * campaign must not be null.
 */
package com.dravizo.context;

class FenceKey {
    public final long fenceId;
    public final String campaign;
    public final int event;

    FenceKey(long id, String campaign, int event) {
        this.fenceId = id;
        this.campaign = campaign;
        this.event = event;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o != null && o instanceof FenceKey) {
            FenceKey otherKey = (FenceKey) o;

            if (otherKey.fenceId == this.fenceId &&
                    otherKey.campaign.equals(this.campaign) &&
                    otherKey.event == this.event) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Mixes the two halves of the long id, then campaign and event with a factor of 31; keys
        // that are equal always give equal hashes.
        return (((((int) (fenceId ^ (fenceId >>> 32))) + 31) * 31 + campaign.hashCode()) * 31 + event) ^ (event >>> 16);
    }

    @Override
    public String toString() {
        return "id:"  + fenceId + " campaign:'"  + campaign + "' event:" + ContextUtils.eventTypeName(event);
    }
}
