package com.pelriro;

/**
 * Class to store some constants.
 * 
 */
public class Constants {

    /*
     * Cognito identity pool ID.
     */
    public static final String COGNITO_POOL_ID = "COGNITO_POOL_ID_PLACEHOLDER"; 
    
    /*
     * Region of your Cognito identity pool ID.
     */
    public static final String COGNITO_POOL_REGION = "us-east-1";
    
    /*
     * Name of the S3 bucket.
     */
    public static final String BUCKET_NAME = "BUCKET_NAME_PLACEHOLDER";
    
    /*
     * Region of your bucket.
     */
    public static final String BUCKET_REGION = "eu-west-1";
    
    
    }
