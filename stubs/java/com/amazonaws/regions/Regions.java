// Part of the S3 and Cognito stand-in: the regions the app names.
package com.amazonaws.regions;

/**
 * Only these two regions exist here, so fromName throws for other region names that the SDK
 * accepts.
 */
public enum Regions {
    US_EAST_1("us-east-1"),
    EU_WEST_1("eu-west-1");

    private final String name;

    Regions(String name) {
        this.name = name;
    }

    public static Regions fromName(String regionName) {
        for (Regions region : values()) {
            if (region.name.equals(regionName)) {
                return region;
            }
        }
        throw new IllegalArgumentException("Cannot create enum from " + regionName + " value!");
    }
}
