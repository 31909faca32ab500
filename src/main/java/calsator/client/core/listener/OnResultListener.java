package calsator.client.core.listener;

/**
 * Receives the outcome of an asynchronous call: a result code chosen by the caller and its data.
 */
public interface OnResultListener<T> {
    void onResult(int code, T result);
}
