package com.belrofen.flap.service.launch;

/**
 * What the server said of this user at the last launch: the user type and the A/B test tag.
 */
public class FLAPUserInfo {
	private static final FLAPUserInfo instance = new FLAPUserInfo();

	private volatile FLAPUserType userType = FLAPUserType.NONE;
	private volatile String currentABTag = FLAPLaunchProcessor.NO_TAG;

	private FLAPUserInfo() {}

	public static FLAPUserInfo getInstance() {
		return instance;
	}

	/**
	 * A user with an A/B tag takes part in a test.
	 */
	public boolean isInTest() {
		return null != currentABTag && 0 != currentABTag.length();
	}

	public String getCurrentABTag() {
		return currentABTag;
	}

	public void setCurrentABTag(String tag) {
		currentABTag = tag;
	}

	public FLAPUserType getUserType() {
		return userType;
	}

	public void setUserType(FLAPUserType type) {
		userType = type;
	}
}
