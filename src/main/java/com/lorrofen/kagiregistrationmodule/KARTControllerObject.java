/*
 * Declares what a registration controller exposes: KART transaction results, username and regcode,
 * XML content, window state and teardown, debug and version queries.
 */
package com.lorrofen.kagiregistrationmodule;

public interface KARTControllerObject {
	
	public String getStatus();
	public String getKartTransactionKey();
	public String getKagiTransactionID();
	public String getUsername();
	public String getRegcode();
	public String getXMLContent();
	public boolean windowIsOpen();
	public void terminateUserInterface(boolean force);
	public void setDebugEnabled(boolean value);
	public String getVersionInfo();

}
