/*
 * Network access: posts a MessageContainer request and returns the reply container through a
 * listener, optionally taking a Jackson TypeReference. It also downloads a URL either
 * synchronously or asynchronously, reporting through a listener.
 */
package calsator.client.core.interfaces;

import com.fasterxml.jackson.core.type.TypeReference;

import calsator.client.core.listener.OnResultListener;
import calsator.client.domain.MessageContainer;

public interface INetworkDelegate {
    void post(MessageContainer requestContainer, OnResultListener<MessageContainer> resultListener);
    void post(MessageContainer requestContainer, OnResultListener<MessageContainer> resultListener, TypeReference jsonTypeRef);

    void download(String url, boolean async, OnResultListener<Object> resultListener);
}
