/*
 * Stand-in for a Siemens S7 PLC, which is a device and is not here: starts iot-communication's
 * S7PLCServer, which does the work, on port 102 of this machine with data block DB1, as the
 * example uses it.
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=s7.S7PlcServerLauncher
 */
package s7;

import com.github.xingshuangs.iot.protocol.s7.service.S7PLCServer;

public class S7PlcServerLauncher {
	public static void main(String[] args) throws Exception {
		S7PLCServer server = new S7PLCServer(102);
		server.addDBArea(1);
		server.start();
		System.out.println("S7 stand-in listening on port 102 with DB1");
		Thread.currentThread().join();
	}
}
