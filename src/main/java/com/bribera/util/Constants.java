/*
 * Gathers compile-time constants: the server base and endpoint script names, a dictionary address
 * and key, local storage paths, string flags and integer state codes. All are static final
 * primitives or Strings set from constant expressions, so they are inlined into the classes that
 * use them, and changing a value needs those classes recompiled.
 */
package com.bribera.util;

public final class Constants {

	public static final String CALMERA_URL = "http://localhost:8090";
	/**
	 * JS_STRAT and the JS_* script names below are separate pieces; joining them with CALMERA_URL
	 * is left to callers.
	 */
	public static final String JS_STRAT = "/api_private/";
	public static final String JS_LOGIN = "E_login.php";
	public static final String JS_REGISTER = "E_register.php";
	public static final String JS_SENDCODE = "E_sendcode.php";
	public static final String JS_CHECKCODE = "E_checkcode.php";
	public static final String JS_RESET_PASSWORD = "E_resetpassword.php";
	public static final String JS_CHANGE_PASSWORD = "E_changepassword.php";
	public static final String JS_ACTIVE = "E_activate.php";
	public static final String JS_PACKAGE_INFO = "E_packageinfo.php";
	public static final String JS_UPDATE_PACKAGE = "E_updatepackage.php";
	public static final String JS_BOOK_INFO = "E_bookinfo.php";
	public static final String JS_SYC_CURRENTBOOK = "E_currentbook.php";
	public static final String JS_GET_PACKAGELIST = "E_packagelist.php";
	public static final String JS_STUDY_RECORD = "E_studyrecord.php";
	public static final String JS_SYC_WORDBOOK = "E_wordbook.php";

	/**
	 * Built from CALMERA_URL, so changing the base moves this address too, and it is still a
	 * constant expression.
	 */
	public static final String CALMERA_CIBAURL = CALMERA_URL + "/dictionary.php";
	public static final String CALMERA_CIBAKET = "calmera-local-key";

	public static final String LOCAL_START = "/sdcard/calmera/";
	public static final String LOCAL_JSON1 = "/res/1.json";
	public static final String LOCAL_JSON2 = "/res/2.json";

	/**
	 * These type, flag and study-record values are Strings, so compare them with equals; == only
	 * matches when both sides are the same interned string.
	 */
	public static final String CALMERA_TYPE_READ = "1";
	public static final String CALMERA_TYPE_LISTEN = "2";
	public static final String CALMERA_TYPE_SPEAK = "3";

	public static final String PACKAGE_HAVE_APP = "1";
	public static final String PACKAGE_DONT_HAVE_APP = "0";
	public static final String PACKAGE_STUDY = "study";
	public static final String PACKAGE_APP = "app";

	public static final String WORD_CLASS_SELECTED = "1";
	public static final String WORD_CLASS_NOT_SELECT = "0";

	public static final String STUDY_RECORD_HAVE = "1";
	public static final String STUDY_RECORD_HAVENT = "0";
	public static final String STUDY_RECORD_CATORY_TIME = "time";
	public static final String STUDY_RECORD_CATORY_RECORD = "record";
	public static final String STUDY_RECORD_CATORY_WORD = "word";
	public static final String STUDY_RECORD_CATORY_WORDBOOK = "wordbook";

	/**
	 * The BOOK states start at 2, so an int field left at its default 0 matches neither; the
	 * PACKAGE, class and download states start at 0, so an unset field reads as their NOT value.
	 */
	public static final int BOOK_STATE_NOT_SELECT = 2;
	public static final int BOOK_STATE_SELECT = 3;
	public static final int PACKAGE_STATE_NOT_SELECT = 0;
	public static final int PACKAGE_STATE_SELECT = 1;

	public static final int CALMERA_CLASS_STATE_NOT_LEAREN = 0;
	public static final int CALMERA_CLASS_STATE_LEARENING = 1;
	public static final int CALMERA_CLASS_STATE_LEARENED = 2;

	/**
	 * Download states run from 0 to 4 with no gaps.
	 */
	public static final int CALMERA_CLASS_DOWNLOAD_STATE_NOT_DOWNLOAD = 0;
	public static final int CALMERA_CLASS_DOWNLOAD_STATE_WAIT = 1;
	public static final int CALMERA_CLASS_DOWNLOAD_STATE_DOWNLOADING = 2;
	public static final int CALMERA_CLASS_DOWNLOAD_STATE_PAUSE = 3;
	public static final int CALMERA_CLASS_DOWNLOAD_STATE_ALREADY_DOWNLOAD = 4;
}
