// Part of the S3 and Cognito stand-in: the states a transfer goes through.
package com.amazonaws.mobileconnectors.s3.transferutility;

/**
 * These are only five of the SDK's states; PAUSED and WAITING_FOR_NETWORK never occur here.
 */
public enum TransferState {
    WAITING,
    IN_PROGRESS,
    COMPLETED,
    CANCELED,
    FAILED
}
