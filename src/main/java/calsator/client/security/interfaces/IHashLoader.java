/*
 * Contract whose onLoad returns a list of ResourceHash entries and may throw.
 */
package calsator.client.security.interfaces;

import calsator.client.security.ResourceHash;

import java.util.List;

public interface IHashLoader {
	public List<ResourceHash> onLoad() throws Exception;
}
