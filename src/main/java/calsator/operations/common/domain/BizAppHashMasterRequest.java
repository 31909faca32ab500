package calsator.operations.common.domain;

import calsator.client.domain.BizAppVersion2;
import calsator.client.domain.Requestable;

import java.io.Serializable;
import java.util.List;

public class BizAppHashMasterRequest implements Requestable, Serializable{
	
	/**
	 * Required for java.io.Serializable
	 */
	private static final long serialVersionUID = -6019094628540887350L;
	/**
	 * Stays null until setBizAppVersions is called. The given list is kept as is.
	 */
	private List<BizAppVersion2> bizAppVersions;

	public List<BizAppVersion2> getBizAppVersions() {
		return bizAppVersions;
	}

	public void setBizAppVersions(List<BizAppVersion2> bizAppVersions){
		this.bizAppVersions = bizAppVersions;
	}
}
