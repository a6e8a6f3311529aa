package jp.co.telvezo.redhorse;

import jp.co.telvezo.redhorse.activity.LoginActivity;


public final class BuildConfig {
	public static final boolean DEBUG = Boolean.parseBoolean("false");
	public static final String APPLICATION_ID = "jp.co.telvezo.redhorse";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "googlePlay";
	public static final int VERSION_CODE = Integer
			.parseInt("88");
	public static final String VERSION_NAME = "@string/appinfo_version";

	public static final boolean SPEECH_RECOGNITION = Boolean
			.parseBoolean("false");
	public static final boolean AUTO_START = Boolean.parseBoolean("false");
	public static final boolean LOGIN_REQUIRED = Boolean.parseBoolean("false");
	public static final boolean GLASS_MODE = Boolean.parseBoolean("false");
	public static final Class LOGIN_PRIORITY = LoginActivity.class;
}
