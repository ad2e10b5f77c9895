// Stand-in for the module's URC listener interface (com.cinterion.io); only the calls the MIDlet implements.
package com.cinterion.io;

public interface ATCommandListener {
	void ATEvent(String event);

	void RINGChanged(boolean signalState);

	void DCDChanged(boolean signalState);

	void DSRChanged(boolean signalState);

	void CONNChanged(boolean signalState);
}
