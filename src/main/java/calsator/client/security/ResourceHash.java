package calsator.client.security;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The expected hash of one installed bizapp file, by its path.
 */
@Getter
@Setter
public class ResourceHash implements Serializable {

    private static final long serialVersionUID = 3383512094187795338L;

    private String path;
    private String hashCode;
}
