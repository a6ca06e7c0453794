/*
 * Keeps at most one pending teleport request per target player, keyed by the target's UUID in a
 * concurrent map. Requests older than 60 seconds are dropped either lazily, when getRequest or
 * hasRequest reads them, or all at once through cleanupExpiredRequests.
 */
package de.rennetia.essentialsplus.features.teleportation.tpa;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TPAManager {

    /**
     * The timeout is in milliseconds, so 60000 is 60 seconds, measured from each request's
     * creation time.
     */
    private static final long REQUEST_TIMEOUT = 60000;
    private final Map<UUID, TPARequest> pendingRequests = new ConcurrentHashMap<>();

    public void addRequest(UUID requester, UUID target, boolean isTpaHere) {
        TPARequest request = new TPARequest(requester, target, isTpaHere);
        // The latest request for a target replaces any earlier one.
        pendingRequests.put(target, request);
    }

    public TPARequest getRequest(UUID target) {
        TPARequest request = pendingRequests.get(target);
        // An expired entry is removed as it is read, so callers never receive one. A request
        // exactly 60000 ms old still counts as live, because isExpired uses a strict greater-than.
        if (request != null && request.isExpired(REQUEST_TIMEOUT)) {
            pendingRequests.remove(target);
            return null;
        }
        return request;
    }

    public void removeRequest(UUID target) {
        pendingRequests.remove(target);
    }

    public boolean hasRequest(UUID target) {
        // This goes through getRequest, so merely checking also purges an expired entry.
        TPARequest request = getRequest(target);
        return request != null;
    }

    public void cleanupExpiredRequests() {
        pendingRequests.entrySet().removeIf(entry -> entry.getValue().isExpired(REQUEST_TIMEOUT));
    }
}
