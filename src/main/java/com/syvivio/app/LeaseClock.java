package com.syvivio.app;

/**
 * The online lease on the elapsed-realtime clock, so that moving the wall clock neither extends
 * nor ends it. Called from LicenseManager's IO thread and the main thread.
 */
final class LeaseClock {
    /** Thrown when a lease has already run out by the time its reply arrives. */
    static final class Stale extends Exception {
        Stale() { super("Lease arrived too late"); }
    }

    /** Elapsed ms at which the accepted lease ends; 0 when none is held. */
    private long endsAt;

    /**
     * The lease holds for min(expiresAt, subscriptionExpiresAt) - issuedAt seconds, counted from
     * requestElapsed (read before the request). For example, a 600 s lease requested at 1,000 ms
     * ends at 601,000 ms.
     */
    synchronized void accept(long issuedAt, long expiresAt, long subscriptionExpiresAt,
            long requestElapsed, long nowElapsed) throws Stale {
        long seconds = Math.min(expiresAt, subscriptionExpiresAt) - issuedAt;
        long end = requestElapsed + seconds * 1000L;
        if (seconds <= 0 || nowElapsed >= end) throw new Stale();
        endsAt = end;
    }

    synchronized boolean valid(long elapsedNow) { return endsAt != 0 && elapsedNow < endsAt; }

    synchronized void clear() { endsAt = 0; }
}
