// Stand-in for the module's GPRS bearer, a device: it takes the module's socket:// URLs, drops their ";..." bearer
// parameters (bearer_type, access_point, username, password, timeout) and opens a plain TCP connection through
// MicroEmulator's own socket implementation. Given to MicroEmulator with "--impl gprs.Bearer".
package gprs;

import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class Bearer extends ConnectorAdapter implements ImplementationInitialization {
	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("socket", this);
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		int parameters = name.indexOf(';');
		return new org.microemu.cldc.socket.Connection().open(parameters == -1 ? name : name.substring(0, parameters));
	}
}
