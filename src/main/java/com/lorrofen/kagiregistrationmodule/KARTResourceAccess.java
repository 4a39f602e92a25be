package com.lorrofen.kagiregistrationmodule;

import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSData;
import com.lorrofen.fwkagiencryption.KAGIAuthentication;
import com.lorrofen.fwkagiencryption.KAGIKey;

import java.io.File;

/**
 *	Reads ".txt" resources from a bundle as UTF-8 text, and optionally returns their authenticated
 *	content using a KAGIKey supplied at construction.
 */
public class KARTResourceAccess {

		/**
		 * This is never null after construction.
		 */
		private NSBundle _theBundle;
		/**
		 * This stays null when no KAGIKey was given. getSignedTextResource then throws instead of
		 * authenticating.
		 */
		private KAGIAuthentication _kagiAuthentication;
    
		/**
		 @param aBundle - the NSBundle from which resources are read; must not be null.
		 *	@param kagiKey - the key used to authenticate signed resources; may be null if signed resources are not needed.
		 */
		public KARTResourceAccess(NSBundle aBundle, KAGIKey kagiKey) {
			if (aBundle == null) {
				throw (new IllegalArgumentException("null NSBundle argument supplied to KARTResourceAccess constructor."));
			} else {
				_theBundle = aBundle;
				if (kagiKey != null) {
					_kagiAuthentication = new KAGIAuthentication(kagiKey);
				}
			}
		}
		
		/**
			Uses the main bundle.
			@param kagiKey - the key used to authenticate signed resources; may be null.
		*/
		public KARTResourceAccess(KAGIKey kagiKey) {
			this(NSBundle.mainBundle(), kagiKey);
		}
				
		
		/**
		@param nameNoExtension - the resource name without the ".txt" extension.
		@return the resource's content decoded as UTF-8, or null if the name is null, the resource is not found or decoding fails.
		*/
		
		public String getTextResource(String nameNoExtension) {
			
				if (nameNoExtension == null) {
					return(null);
				}
				
				// Only resources with a "txt" extension are found. Null means the bundle has no
				// such resource.
				String fileName = _theBundle.pathForResource(nameNoExtension,"txt");
				
				if (fileName == null) {
					return(null);
				}
				
				File file = new File(fileName);
				NSData data = new NSData(file);
				byte[] byteArray = data.bytes(0, data.length());
			
				String stringContent = null;
				
				try {
					// UTF-8 is named explicitly so the text does not depend on the platform's
					// default charset.
					stringContent = new String( byteArray, "UTF-8" );
				} catch (Exception s) {
					return(null);
				}
				
				return(stringContent);
		}
		
/**
Returns the authenticated content of a text resource, as produced by KAGIAuthentication.getAuthenticContent.
Throws IllegalStateException if no KAGIKey was supplied to the constructor.

 	@param nameNoExtension - the name of the file, not including the text suffix.
	@return the authenticated content, or null if the resource is missing or blank.
	@see #getTextResource
*/
	public String getSignedTextResource(String nameNoExtension) {
		
		// This check comes before the resource is read, so misuse is reported even when the
		// resource is missing.
		if (_kagiAuthentication == null) {
			throw new IllegalStateException ("getSignedTextResource method can not be called unless a KAGIKey value was supplied to KARTResourceAccess constructor.");
		}
		
		String rawContents = getTextResource(nameNoExtension);
		
		// A whitespace-only resource is treated as missing and is never passed to authentication.
		if (rawContents == null || rawContents.trim().length() == 0) {
			return(null);
		}
		
		return(_kagiAuthentication.getAuthenticContent(rawContents));

	}
	
}
