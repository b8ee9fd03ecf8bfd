package com.telnetra.ciubus.api;

/**
 * An object representing the bus map markers. Parsed from JSON data.
 */
public final class BusInfo {
    public String id;
    public String lat;
    public String lng;
    /**
     * Package-private, unlike the other fields. BusApi sets it from the same package.
     */
    String bus;
    public String time;
    public String color;
}
