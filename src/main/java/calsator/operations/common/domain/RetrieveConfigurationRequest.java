/*
 * Request DTO with no fields; only its type and the two interfaces it implements mark it.
 */
package calsator.operations.common.domain;

import calsator.client.domain.Requestable;

import java.io.Serializable;

public class RetrieveConfigurationRequest implements Requestable, Serializable{

	/**
	 * Required for java.io.Serializable
	 */
	private static final long serialVersionUID = -6595715628211341136L;
	
	

}
