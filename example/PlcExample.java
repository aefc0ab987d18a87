import com.ralvarix.convert.Converter;
import com.ralvarix.plc.mitsubishi.format.MelsecQFormat;
import com.ralvarix.plc.mitsubishi.format.MelsecSeries.CommunicateFormat;
import com.ralvarix.plc.mitsubishi.protocol.qmelsec.q3e.MelsecQ3E;
import com.ralvarix.plc.siemens.S7ConnectorManager;
import com.ralvarix.socket.java.ClientListener;
import com.ralvarix.socket.java.SyncSocketClient;

/**
 * Writes, then reads, a value on each PLC stand-in: DB1 of the S7 stand-in on port 102, and D100
 * of the MELSEC stand-in on the port given as the first argument (5000 if none).
 */
public class PlcExample {
	public static void main(String[] args) throws Exception {
		try (S7ConnectorManager s7 = new S7ConnectorManager("127.0.0.1", 0, 1)) {
			s7.start();
			while (!s7.isConnected()) Thread.sleep(100);
			s7.writeInt(1, 0, 1995);
			System.out.println("S7 DB1.DBD0 = " + s7.readInt(1, 0));
		}

		ClientListener listener = new ClientListener() {
			public void onConnected(String hostId, String hostIp, int hostPort) { System.out.println("Connected to " + hostId); }
			public void onDisconnected(Exception e) { }
			public void onMessageReceived(String message) { }
			public void onError(Exception e) { }
		};
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
		SyncSocketClient client = new SyncSocketClient("melsec", "127.0.0.1", port, listener);
		client.connect(3000);
		MelsecQ3E frame = new MelsecQ3E(CommunicateFormat.BINARY);
		client.sendMsgForMelsecQ3e(Converter.hexString2ByteArray(frame.writeWord(MelsecQFormat.DeviceCodeBinary.D, 100, new int[] {8236})), 3000, 1024, CommunicateFormat.BINARY);
		String response = client.sendMsgForMelsecQ3e(Converter.hexString2ByteArray(frame.readWord(MelsecQFormat.DeviceCodeBinary.D, 100, 1)), 3000, 1024, CommunicateFormat.BINARY);
		// end code at characters 18 to 21, then the word, low byte first
		System.out.println("MELSEC D100 = " + Converter.hexString2Decimal(MelsecQFormat.getBinaryCode(response.substring(22))));
		client.disconnect();
	}
}
