/*
 * Serializable pair of a biz app id and a version string with Lombok accessors, whose toString
 * renders the two fields as a JSON object.
 */
package calsator.client.domain;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

import org.json.JSONObject;

@Getter
@Setter
public class BizAppVersion2 implements Serializable {

    private static final long serialVersionUID = -63893979226218523L;

    private String bizAppId; // Biz App 식별자
    private String version; // Biz App 버전

    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value drops the key, so a null version gives
            // {"bizAppId":"a1"}.
            json.put("bizAppId", this.bizAppId);
            json.put("version", this.version);

            return json.toString();
        } catch (Exception e) {
        }

        // Reached only when building the JSON throws, so toString always returns some JSON text.
        return "{}";
    }

}
