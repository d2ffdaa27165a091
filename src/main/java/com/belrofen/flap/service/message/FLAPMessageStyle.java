package com.belrofen.flap.service.message;

/**
 * How a message's body shows: plain text, a long text view, or an image.
 */
public enum FLAPMessageStyle {
	TEXT,
	LONG,
	IMAGE
}
