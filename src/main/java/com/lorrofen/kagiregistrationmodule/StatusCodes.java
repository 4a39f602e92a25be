/*
 * Holds the same numbers as KagiModuleStatus under other names, for missing resources, unusable
 * initialization data and module states, so a code from either interface compares equal to its
 * counterpart in the other.
 */
package com.lorrofen.kagiregistrationmodule;

public interface StatusCodes {

	/* Error codes for missing resources or unusable initialization data */
		
	public static final int MISSING_LANG_FILE = -1100;

	public static final int NULL_INITIALIZATION_DATA_SUPPLIED = -1200;
	
	public static final int COULD_NOT_OBTAIN_KAGI_DATA = -1210;
	
	public static final int EXCEPTION_PARSING_SUPPLIED_INITIALIZATION_DATA = -1220; 
	
	public static final int INITIALIZATION_DATA_DOES_NOT_CONTAIN_PRODUCT_OBJECT = -1230;
	
	public static final int EXCEPTION_PARSING_KAGI_DATA = -1240;
	
	public static final int KAGI_DATA_IS_EXPIRED = -1400;
	
	/* The values below indicate the current state of the system */
	
	public static final int READY_FOR_INVOCATION = 0;
	public static final int MODULE_INVOKED = 1000;
	
	public static final int USER_INTERFACE_ACTIVE = 2000;
	
	public static final int ATTEMPTING_TO_CONNECT_TO_SERVER = 3000;
	
	public static final int SUCCESSFUL_CONNECTION_TO_SERVER = 4000;
	
	public static final int USER_CANCELLED_CONNECTION = 4500;

	public static final int NO_FURTHER_RETRIES = 5000;
	
	public static final int USER_INTERFACE_CLOSED = 6000;
	
	public static final int UNKNOWN_EXCEPTION = -10000;
	
	/**
	 * Equal to READY_FOR_INVOCATION, so the value 0 alone does not tell which of the two is meant.
	 */
	public static final int NO_CONNECTIONS_ATTEMPTED = 0;

}
