/*
 * Runs an HTTP request for the url joined to the query by '?' on its own thread, and buffers the
 * response body into a DownloadTask. Progress goes into the task's received count as bytes arrive.
 * On success the task gets the bytes, their length and state 1. Failures set state 2 when
 * connecting or reading the status fails, 3 for a status other than 200, and 4 for an empty body
 * or a read error. cancel may be called from another thread: it sets state 6, and through the
 * shared lock no later result or failure overwrites it.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// fetches url?query over HTTP into a DownloadTask
class PackLoader extends Thread {
    DownloadTask task;
    String url;
    String query;
    boolean cancelled;
    HttpConnection connection;

    PackLoader(StageMenuScreen menu, DownloadTask task, String url, String query) {
        this.task = task;
        this.url = url;
        this.query = query;
    }

    public void run() {
        InputStream in = null;
        try {
            int code;
            try {
                this.connection = (HttpConnection) Connector.open(this.url + "?" + this.query);
                code = this.connection.getResponseCode();
            } catch (Exception e) {
                this.fail(2);
                return;
            }
            if (code != HttpConnection.HTTP_OK) {
                this.fail(3);
                return;
            }
            in = this.connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            // Reading ends at end of stream or when cancelled; the cancelled flag is seen only
            // between 512-byte reads.
            while (!this.cancelled && (n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                this.task.received += n;
            }
            byte[] data = out.toByteArray();
            if (data.length == 0) {
                this.fail(4);
                return;
            }
            // This uses the same lock as cancel and fail, so a cancel that lands after the
            // download keeps state 6 and the data is not stored.
            synchronized (this) {
                if (!this.cancelled) {
                    this.task.data = data;
                    this.task.length = data.length;
                    this.task.state = 1;
                }
            }
        } catch (Exception e) {
            this.fail(4);
        } finally {
            // Close errors are swallowed; the task state has already been decided by this point.
            try {
                if (in != null) {
                    in.close();
                }
                this.connection.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Does nothing once cancelled, so state 6 stays final.
     */
    synchronized void fail(int state) {
        if (!this.cancelled) {
            this.task.state = state;
        }
    }

    synchronized void cancel() {
        this.cancelled = true;
        this.task.state = 6;
    }
}
