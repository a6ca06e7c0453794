/*
 * Holds one teleport request and stamps it with the current time at construction, so its expiry
 * can later be measured against any timeout given in milliseconds.
 */
package de.rennetia.essentialsplus.features.teleportation.tpa;

import java.util.UUID;

public class TPARequest {
    private final UUID requester;
    private final UUID target;
    private final long timestamp;
    private final boolean isTpaHere; // true if requester wants target to come to them, else requester goes to target

    public TPARequest(UUID requester, UUID target, boolean isTpaHere) {
        this.requester = requester;
        this.target = target;
        this.timestamp = System.currentTimeMillis();
        this.isTpaHere = isTpaHere;
    }

    public UUID getRequester() { return requester; }
    public UUID getTarget() { return target; }
    public long getTimestamp() { return timestamp; }
    public boolean isTpaHere() { return isTpaHere; }

    /**
     * This is true only once strictly more than timeout ms have passed. With a timeout of 60000, a
     * request made at t=0 is still live at t=60000 and expired at t=60001.
     */
    public boolean isExpired(long timeout) {
        return System.currentTimeMillis() - timestamp > timeout;
    }
}
