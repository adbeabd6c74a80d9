/*
 * Stand-in for the Mapbox Android core LocationEngineRequest, because the Mapbox location library
 * is not used here (the map SDK it belongs to cannot run). Only the settings the callers make.
 */
package com.mapbox.android.core.location;

public final class LocationEngineRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 0;

    private final long interval;
    private final int priority;
    private final long maxWaitTime;

    private LocationEngineRequest(Builder builder) {
        interval = builder.interval;
        priority = builder.priority;
        maxWaitTime = builder.maxWaitTime;
    }

    public long getInterval() {
        return interval;
    }

    public static final class Builder {

        private final long interval;
        private int priority = PRIORITY_HIGH_ACCURACY;
        private long maxWaitTime;

        public Builder(long interval) {
            this.interval = interval;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setMaxWaitTime(long maxWaitTime) {
            this.maxWaitTime = maxWaitTime;
            return this;
        }

        public LocationEngineRequest build() {
            return new LocationEngineRequest(this);
        }
    }
}
