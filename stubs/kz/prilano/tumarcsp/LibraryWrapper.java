// Stand-in for the TumarCSP provider (its Java binding), which can't be had here: the binding's constants.
package kz.prilano.tumarcsp;

public class LibraryWrapper {
	public static final int PV_TABLE = 1;
	public static final int CRYPT_VERIFYCONTEXT = 0xF0000000;
	public static final int CRYPT_NEWKEYSET = 8;
	public static final int PP_ENUMALGS = 1;
	public static final int PP_VERSION = 5;
	public static final int PP_KEYEXCHANGE_PIN = 32;
	public static final int PP_DELETE_PROFILE = 68;
	public static final int PP_ENUM_PROFILES = 101;
	public static final int PP_ENUM_STORAGES = 102;
	public static final int PP_BUILD = 103;
	public static final int PP_BIT = 104;
	public static final int PP_ALG_EXCH = 105;
	public static final int PP_ALG_SIGN = 106;
}
