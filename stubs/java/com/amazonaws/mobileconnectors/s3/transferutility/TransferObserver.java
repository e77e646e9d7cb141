// Part of the S3 and Cognito stand-in: the app's view of one transfer (see TransferUtility).
package com.amazonaws.mobileconnectors.s3.transferutility;

import java.io.File;

public class TransferObserver {
    private final int id;
    private final File file;
    TransferListener listener;
    long bytesTransferred;
    long bytesTotal;
    TransferState state = TransferState.WAITING;

    TransferObserver(int id, File file) {
        this.id = id;
        this.file = file;
    }

    public int getId() {
        return id;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    public long getBytesTransferred() {
        return bytesTransferred;
    }

    public long getBytesTotal() {
        return bytesTotal;
    }

    public String getAbsoluteFilePath() {
        return file.getAbsolutePath();
    }

    public TransferState getState() {
        return state;
    }
}
