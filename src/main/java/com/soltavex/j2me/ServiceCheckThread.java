package com.soltavex.j2me;

/**
 * Validates the account with the service after Save on the account form. The service's answer
 * is shown by Settings.activate; a failed check is shown here.
 */
final class ServiceCheckThread extends Thread {

	private TrackerMidlet agent;

	ServiceCheckThread(TrackerMidlet agent) {
		this.agent = agent;
	}

	public final void run() {
		boolean reached;
		try {
			reached = agent.model.validate();
		} catch (Exception e) {
			reached = false;
		}
		if (!reached) {
			agent.showStatus(false, agent.localize(120, "The service could not be reached, please try again."));
		}
	}
}
