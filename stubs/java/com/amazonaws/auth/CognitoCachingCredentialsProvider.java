// Part of the S3 and Cognito stand-in: no identity pool is reached and no credentials are made;
// the stand-in bucket is a local folder (see TransferUtility).
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
