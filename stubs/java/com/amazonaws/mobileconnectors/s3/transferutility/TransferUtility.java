// Stand-in for the AWS S3 TransferUtility, whose bucket and Cognito pool can't be had here. The
// bucket is a local folder: the "s3.dir" setting names it, and an object is the file
// <s3.dir>/<bucket>/<key>. A download copies it into the file in chunks on a background thread
// and reports progress and states on the main thread, as the real one does.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class TransferUtility {
    private static final int CHUNK = 4096;
    private static int nextId = 1;
    private static final Map<Integer, Download> transfers = new HashMap<Integer, Download>();

    private TransferUtility() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public TransferObserver download(String bucket, String key, File file) {
        TransferObserver observer = new TransferObserver(nextId++, file);
        Download download = new Download(observer, new File(System.getProperty("s3.dir"), bucket + "/" + key), file);
        transfers.put(observer.getId(), download);
        download.execute();
        return observer;
    }

    public boolean cancel(int id) {
        Download download = transfers.get(id);
        return download != null && download.cancel(false);
    }

    /**
     * This Builder ignores the context, client and bucket it is given, and build() never fails; in
     * the AWS SDK, build() throws IllegalArgumentException when no context or S3 client was set.
     */
    public static class Builder {
        public Builder context(Context context) {
            return this;
        }

        public Builder s3Client(AmazonS3Client s3Client) {
            return this;
        }

        public Builder defaultBucket(String bucket) {
            return this;
        }

        public TransferUtility build() {
            return new TransferUtility();
        }
    }

    private static class Download extends AsyncTask<Void, Long, Exception> {
        private final TransferObserver observer;
        private final File object;
        private final File file;

        Download(TransferObserver observer, File object, File file) {
            this.observer = observer;
            this.object = object;
            this.file = file;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            observer.state = TransferState.IN_PROGRESS;
            observer.bytesTotal = object.length();
            try {
                InputStream in = new FileInputStream(object);
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[CHUNK];
                long current = 0;
                int read;
                while (!isCancelled() && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    current += read;
                    publishProgress(current);
                }
                in.close();
                out.close();
                return null;
            } catch (FileNotFoundException e) {
                return new IOException("The specified key does not exist: " + object.getName(), e);
            } catch (IOException e) {
                return e;
            }
        }

        @Override
        protected void onProgressUpdate(Long... current) {
            observer.bytesTransferred = current[0];
            if (observer.listener != null) {
                observer.listener.onProgressChanged(observer.getId(), current[0], observer.bytesTotal);
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            transfers.remove(observer.getId());
            if (error != null) {
                file.delete();
                report(TransferState.FAILED);
                if (observer.listener != null) {
                    observer.listener.onError(observer.getId(), error);
                }
            } else {
                report(TransferState.COMPLETED);
            }
        }

        @Override
        protected void onCancelled(Exception result) {
            transfers.remove(observer.getId());
            file.delete();
            report(TransferState.CANCELED);
        }

        private void report(TransferState state) {
            observer.state = state;
            if (observer.listener != null) {
                observer.listener.onStateChanged(observer.getId(), state);
            }
        }
    }
}
