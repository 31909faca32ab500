/*
 * Response DTO holding a list of ResourceHash entries; Jackson skips JSON fields this class does
 * not declare.
 */
package calsator.operations.common.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import calsator.client.domain.Respondable;
import calsator.client.security.ResourceHash;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BizAppHashMasterResponse implements Respondable, Serializable {
	private static final long serialVersionUID = 4301559544974396994L;
	private List<ResourceHash> resources;

	public BizAppHashMasterResponse() {
		super();
		// Starting with an empty list keeps getResources() from returning null unless
		// setResources(null) is called.
		resources = new ArrayList<ResourceHash>();
	}

	public List<ResourceHash> getResources() {
		return resources;
	}

	public void setResources(List<ResourceHash> resources) {
		this.resources = resources;
	}

	@Override
	public String toString() {
		// A null list gives an empty string; otherwise the list's own toString text is wrapped in
		// quotes as one string value.
		if(resources == null) return "";
		return "{ \"resources\":\"" + resources.toString() + "\"}";
	}
}
