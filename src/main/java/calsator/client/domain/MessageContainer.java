/*
 * Serializable envelope that pairs a context map with a CalsaTorMessage, plus a deprecated HTTP
 * header map, and is set up for Jackson binding.
 */
package calsator.client.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Unknown JSON properties are skipped when reading, and null fields such as an unset httpHeaders
 * are left out when writing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class MessageContainer implements Serializable {

    private static final long serialVersionUID = -3155642274057479899L;

    private Map<String, Object> context;
    private CalsaTorMessage<?> message;
    private Map<String, String> httpHeaders;

    /**
     * Jackson needs this no-argument constructor to create the object before it fills fields
     * through the setters.
     */
    public MessageContainer() {
        super();
    }

    public MessageContainer(Map<String, Object> context, CalsaTorMessage<?> message) {
        super();
        this.context = context;
        this.message = message;
    }

    @Deprecated
    public Map<String, String> getHttpHeaders() {
        return httpHeaders;
    }

    @Deprecated
    public void setHttpHeaders(Map<String, String> httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    @Override
    public String toString() {
        // The text labels the context map as MessageContainer and leaves out httpHeaders.
        return "[MessageContainer=" + context + ", message=" + message + "]";
    }

}
