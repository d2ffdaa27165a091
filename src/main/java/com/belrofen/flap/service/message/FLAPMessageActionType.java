package com.belrofen.flap.service.message;

/**
 * What confirming a message does.
 */
public enum FLAPMessageActionType {
	NONE,
	EXTERNAL_BROWSER,
	INTERNAL_BROWSER,
	APP_SPECIFIC
}
