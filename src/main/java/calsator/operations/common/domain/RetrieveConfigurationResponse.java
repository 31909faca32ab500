/*
 * Response DTO carrying a Config, a last-updated date string and an updated flag; undeclared JSON
 * fields are skipped.
 */
package calsator.operations.common.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import calsator.client.configuration.Config;
import calsator.client.domain.Respondable;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RetrieveConfigurationResponse implements Respondable, Serializable{

	/**
	 * Required for java.io.Serializable
	 */
	private static final long serialVersionUID = 625975190937032255L;
	
	private Config configuration;
	/**
	 * lastUpdatedDate and updatedFlag have getters only; updatedFlag reads false when never
	 * filled.
	 */
	private String lastUpdatedDate;
	private boolean updatedFlag;
	public Config getConfiguration() {
		return configuration;
	}
	public void setConfiguration(Config configuration) {
		this.configuration = configuration;
	}
	public String getLastUpdatedDate() {
		return lastUpdatedDate;
	}
	public boolean isUpdatedFlag() {
		return updatedFlag;
	}
	
	

}
