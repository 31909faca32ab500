/*
 * Generic envelope for server traffic: Jackson skips unknown fields when reading and omits null
 * fields when writing, so a success reply carries no error map and a message without a payload
 * omits that key too.
 */
package calsator.client.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The message exchanged with the servers: a header, a payload and, on failure, an error with
 * "code" and "message".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class CalsaTorMessage<T> implements Serializable {

    private static final long serialVersionUID = 6270935573614286317L;

    private Map<String, Object> header;
    private T payload;
    private Map<String, Object> error;

    /**
     * The no-argument constructor lets Jackson create the object before it fills the fields.
     */
    public CalsaTorMessage() {
        super();
    }

    public CalsaTorMessage(Map<String, Object> header, T payload) {
        super();
        this.header = header;
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "[CalsaTorMessage=" + header + ", payload=" + payload + ", error=" + error + "]";
    }
}
