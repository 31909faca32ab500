/*
 * Deprecated request DTO with a push provider and push id; it has no setters and its constructor
 * assigns nothing, so both getters return null.
 */
package calsator.operations.common.domain;

import calsator.client.domain.Requestable;

import java.io.Serializable;

@Deprecated
public class UpdatePushIdRequest implements Requestable, Serializable {

	private static final long serialVersionUID = -8020759862887286092L;
	
	private String pushProvider;
	private String pushId;
	
	public UpdatePushIdRequest(){}

	public String getPushProvider() {
		return pushProvider;
	}

	public String getPushId() {
		return pushId;
	}
}
