package calsator.operations.common.domain;

import calsator.client.core.CalsaTor;

/**
 * Asks for the launcher version published in the store, naming this app by its package.
 */
public class RetrieveStoreLauncherInfoRequest extends RetrieveLauncherInfoRequest {
	private static final long serialVersionUID = 2046171813587335409L;

	protected String externalAppId;

	public RetrieveStoreLauncherInfoRequest() {
		externalAppId = CalsaTor.get().context().getPackageName();
	}

	public String getExternalAppId() {
		return externalAppId;
	}
}
