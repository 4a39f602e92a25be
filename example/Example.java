import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSSelector;
import com.lorrofen.kagiregistrationmodule.KagiModuleLoader;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The calling application's part: hands the module its vendor data and a few pre-filled values,
 * registers for the termination notification, and opens the purchase window when the module is
 * ready (status 0). Run from the repository root, which serves as the application's bundle.
 */
public class Example {

	private final KagiModuleLoader _loader = new KagiModuleLoader();

	public static void main(String[] args) throws Exception {
		String vendorData = new String(Files.readAllBytes(Paths.get("example", "vendor.xml")), StandardCharsets.UTF_8);
		new Example().run(vendorData);
	}

	private void run(String vendorData) {
		_loader.setDebugEnabled(true);
		_loader.initializeWithSuppliedData(vendorData);
		_loader.setFirstName("Ada");
		_loader.setLastName("Lovelace");
		_loader.setEmail("ada@example.com");
		_loader.setCountryCode("US");
		_loader.registerForNotificationWithSelector(this,
				new NSSelector("moduleTerminated", new Class[] { NSNotification.class }));
		System.out.println("Module status: " + _loader.getModuleStatus());
		if (_loader.getModuleStatus() == 0)
			_loader.invokeUserInterface();
	}

	// called with the termination notification: prints what the module returns.
	public void moduleTerminated(NSNotification notification) {
		System.out.println("Transaction status: " + _loader.getTransactionStatus());
		System.out.println("Transaction key: " + _loader.getTransactionKey());
		System.out.println("Kagi transaction ID: " + _loader.getKagiTransactionID());
		System.out.println("User name: " + _loader.getUsername());
		System.out.println("Registration code: " + _loader.getRegcode());
	}
}
