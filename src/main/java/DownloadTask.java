// what a PackLoader fills: state 0 running, 1 done, 2 no connection, 3 server error, 4 bad data, 6 cancelled
class DownloadTask {
    /**
     * A new task starts at 0, which reads as running.
     */
    int state;
    byte[] data;
    int length;
    int received;

    DownloadTask(StageMenuScreen menu) {
    }
}
