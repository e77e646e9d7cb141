// Part of the S3 and Cognito stand-in: a region as the S3 client takes it.
package com.amazonaws.regions;

public class Region {
    private Region() {
    }

    /**
     * The region passed in is dropped, unlike in the SDK, whose Region keeps its name.
     */
    public static Region getRegion(Regions region) {
        return new Region();
    }
}
