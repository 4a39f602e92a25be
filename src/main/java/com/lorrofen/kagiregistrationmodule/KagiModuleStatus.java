/*
 * Integer status codes in module, connection and transaction groups; negative values mark errors
 * or failures, zero and positive values mark states or outcomes. The groups reuse numbers, for
 * example 1000 is both ModuleStatusModuleInvoked and TransactionStatusDeniedDuplicate, so a value
 * can only be read against the group it was reported for.
 */
package com.lorrofen.kagiregistrationmodule;

public interface KagiModuleStatus {

	public static final int ModuleStatusUnknownException = -10000;
        
    	/*	Missing resources */
        public static final int ModuleStatusMissingLangFile = -1100;
    
    	/*	Initialization data issues */
        public static final int ModuleStatusNullInitializationData = -1200;
        /**
         * Codes from -1200 to -1240 step by ten, one per way the initialization or Kagi data can
         * be unusable; the expired-data code stands apart at -1400.
         */
        public static final int ModuleStatusUnableToObtainKagiData = -1210;
        public static final int ModuleStatusExceptionParsingInitData =  -1220;
        public static final int ModuleStatusInitDataLacksProductElement = -1230;
        public static final int ModuleStatusExceptionParsingKagiData = -1240;
        public static final int ModuleStatusKagiDataIsExpired =  -1400;
    
    	/*	Module states */
		    public static final int ModuleStatusReadyForInvocation = 0;
        /**
         * Module state values rise from 0 in steps of 1000, with 4500 placed between a successful
         * connection and no further retries.
         */
        public static final int ModuleStatusModuleInvoked = 1000;
    
		    public static final int ModuleStatusUserInterfaceActive = 2000;
        public static final int ModuleStatusAttemptingConnection = 3000;
        public static final int ModuleStatusConnectionSuccessful = 4000;
        public static final int ModuleStatusUserCanceledConnection = 4500;
        public static final int ModuleStatusNoFurtherRetries = 5000;
        public static final int ModuleStatusUserInterfaceClosed = 6000;
    
    /*	Connection states */
    public static final int ConnectionStatusInvalidURL = -700;
	public static final int ConnectionStatusConnectionTimeout = -600;
	public static final int ConnectionStatusOtherConnectionException = -500;
	public static final int ConnectionStatusNullResponseContent = -400;
	public static final int ConnectionStatusApplicationUnavailable = -300;
	public static final int ConnectionStatusMalFormedResponseData = -200;
	/**
	 * The only non-negative connection code; each failure code is negative, from -700 to -200.
	 */
	public static final int ConnectionStatusConnectionSuccessful = 100;
	
	/*	Transaction outcomes */
		public static final int TransactionStatusDeniedDuplicate = 1000;
		/**
		 * Outcome values 1000 to 5000 overlap the module states, so 4000 here and
		 * ModuleStatusConnectionSuccessful are the same number.
		 */
		public static final int TransactionStatusDeniedNoCharge = 2000;
		public static final int TransactionStatusExceptionCertainCharge = 3000;
		public static final int TransactionStatusExceptionPossibleCharge = 4000;
		public static final int TransactionStatusSuccessCertainCharge = 5000;
		
		
}
