package calsator.client.core.listener;

/**
 * Progress of an upload or a download.
 */
public abstract class OnUpdateListener {
    /**
     * @param current bytes sent or received so far
     * @param total   bytes in all, or -1 when unknown
     * @param percent current of total in percent
     */
    public abstract void onProgress(long current, long total, int percent);

    /**
     * The length to report progress against when the response does not tell it. -1 means unknown.
     */
    public long getContentLength() {
        return -1;
    }
}
