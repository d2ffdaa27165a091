package com.belrofen.currency;

import com.belrofen.unityplugin.multiwall.WallAgents;

/**
 * The local currency that the network balance managers credit.
 */
public interface ICurrency {
	void addToCurrency(WallAgents agent, float amount);
}
