package com.belrofen.flap.service.launch;

/**
 * The type of user the launch service reports.
 */
public enum FLAPUserType {
	NONE
}
