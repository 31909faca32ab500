/*
 * Serializable, getter-only record of a launcher app's id, title, version, biz app count and
 * launcher id.
 */
package calsator.client.domain;

import java.io.Serializable;

import lombok.Getter;

@Getter
public class LauncherApp implements Serializable {

    private static final long serialVersionUID = 7411639612763835385L;

    private String launcherAppId;
    private String title;
    private int version;
    private int bizAppCount;
    private String bizAppLauncherId;

}
