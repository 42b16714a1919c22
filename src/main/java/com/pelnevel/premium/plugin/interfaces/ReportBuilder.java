/*
 * Fluent builder for named events that carry an action and key-value properties, sent by report().
 * NO_OP does nothing and returns itself from every setter.
 */
package com.pelnevel.premium.plugin.interfaces;

public interface ReportBuilder {

    ReportBuilder setEventName(String name);

    ReportBuilder setProperty(String key, Object value);


    void report();


    public static final ReportBuilder NO_OP = new ReportBuilder() {
        @Override
        public ReportBuilder setAction(String value) {
            return this;
        }

        @Override
        public ReportBuilder setEventName(String name) {
            return this;
        }

        @Override
        public ReportBuilder setProperty(String key, Object value) {
            return this;
        }

        @Override
        public void report() {
        }
    };

    ReportBuilder setAction(String value);
}
