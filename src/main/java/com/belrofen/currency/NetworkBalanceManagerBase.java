package com.belrofen.currency;

import com.belrofen.unityplugin.multiwall.WallAgents;

/**
 * Base of the offer-wall balance managers: each queries its network and hands what it collects to
 * the manager set here.
 */
public abstract class NetworkBalanceManagerBase {
	private ICurrency _manager = null;

	public void setManager(ICurrency manager) {
		_manager = manager;
	}

	/**
	 * Starts a check of the network's balance; subclasses call this first.
	 */
	public void query() {
	}

	protected void addToBalance(WallAgents agent, float amount) {
		_manager.addToCurrency(agent, amount);
	}
}
