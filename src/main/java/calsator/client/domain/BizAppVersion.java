package calsator.client.domain;

import lombok.Getter;
import lombok.Setter;

/**
 * A bizapp version as the server offers it, with the size and SHA-256 hash of its archive.
 */
@Getter
@Setter
public class BizAppVersion extends BizAppVersion2 {

    private static final long serialVersionUID = -4551383467357310727L;

    private long fileSize;
    private String hashCode;
}
