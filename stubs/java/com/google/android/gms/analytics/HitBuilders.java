/*
 * Stand-in for Google Analytics' hit builders (play-services-analytics is not served): they take
 * the fields and build an empty hit for a Tracker that sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Every builder here drops its fields and builds an empty map; the real ones return the hit's
 * parameters.
 */
public class HitBuilders {

    public static class ScreenViewBuilder {
        public ScreenViewBuilder set(String name, String value) {
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>();
        }
    }

    public static class EventBuilder {
        public EventBuilder setCategory(String category) {
            return this;
        }

        public EventBuilder setAction(String action) {
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>();
        }
    }

    public static class ExceptionBuilder {
        public ExceptionBuilder setDescription(String description) {
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
