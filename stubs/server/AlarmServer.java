// Stand-in for the alarm server that the MIDlet reports to (the real one commands the module and is not rebuilt).
// It listens on a port of this machine, prints each frame it receives (0x02, command, two length bytes, the text,
// checksum, 0x03) and answers each with one frame, chosen by its arguments:
//   AlarmServer <port> alr <station> <message> <recipient>...   the command frame "#ALR=<ddMMyyyy>,<HHmmss>,..."
//   AlarmServer <port> quit                                     the quit frame
//   AlarmServer <port> silent                                   no answer
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmServer {
	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("Alarm server listening on port " + args[0]);
		while (true) {
			Socket client = server.accept();
			try {
				byte[] frame = readFrame(client.getInputStream());
				System.out.println("Frame 0x" + Integer.toHexString(frame[1]) + ": " + new String(frame, 4, frame.length - 6, "ISO-8859-1"));
				if (args[1].equals("alr")) {
					StringBuffer command = new StringBuffer("#ALR=");
					command.append(new SimpleDateFormat("ddMMyyyy,HHmmss").format(new Date()));
					command.append(",").append(args[2]).append(",").append(args[3]).append(",");
					for (int i = 4; i < args.length; i++) {
						command.append(args[i]).append(";");
					}
					client.getOutputStream().write(frame(0x41, command.append(",").toString()));
				} else if (args[1].equals("quit")) {
					client.getOutputStream().write(frame(0x40, ""));
				}
				client.getInputStream().read();
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
			client.close();
		}
	}

	/** Reads one frame up to its length; the connection ends when the MIDlet hangs up. */
	public static byte[] readFrame(InputStream in) throws IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			frame.write(b);
			byte[] got = frame.toByteArray();
			if (got.length >= 6 && got.length == (((got[2] & 0xff) << 8) | (got[3] & 0xff)) + 6) {
				return got;
			}
		}
		throw new IOException("connection closed before a whole frame");
	}

	public static byte[] frame(int command, String text) {
		byte[] data = text.getBytes();
		byte[] frame = new byte[data.length + 6];
		frame[0] = 0x02;
		frame[1] = (byte) command;
		frame[2] = (byte) (data.length >> 8);
		frame[3] = (byte) data.length;
		System.arraycopy(data, 0, frame, 4, data.length);
		for (int i = 0; i < data.length + 4; i++) {
			frame[data.length + 4] += frame[i];
		}
		frame[data.length + 5] = 0x03;
		return frame;
	}
}
