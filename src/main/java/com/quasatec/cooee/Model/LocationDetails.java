package com.quasatec.cooee.Model;

/**
 * One nearby place from the place search: its name, address (vicinity), icon URL and position.
 */
public class LocationDetails {

    private String name;
    private String address;
    private String icon;
    private double latitude;
    private double longitude;

    public LocationDetails(String name, String address, String icon, double latitude, double longitude) {
        this.name = name;
        this.address = address;
        this.icon = icon;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
