/*
 * Receives the outcome of a launch report: the game overrides the empty callbacks, and as an
 * FLAPClient it gets the lookup number by which the service finds it.
 */
package com.belrofen.flap.service.launch;

import com.belrofen.flap.service.FLAPClient;

/**
 * Receives the outcome of {@link FLAPLaunchService#reportLaunch}; the game overrides the callbacks.
 */
public class FLAPLaunchClient extends FLAPClient {
	private volatile boolean attemptingInstallationReport = false;

	public void setAttemptingInstallationReport(boolean attempting) {
		attemptingInstallationReport = attempting;
	}

	public boolean isAttemptingInstallationReport() {
		return attemptingInstallationReport;
	}

	public void launchReported() {
	}

	public void launchReportFailed(Exception e) {
	}
}
