package com.telnetra.ciubus.api;

/**
 * An object representing the bus map markers. Parsed from JSON data.
 */
public final class BusInfo {
    public String id;
    public String lat;
    public String lng;
    public String bus;
    public String time;
    public String color;
}
