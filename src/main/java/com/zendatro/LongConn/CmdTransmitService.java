package com.zendatro.LongConn;

import android.util.Log;

import com.zendatro.requestParam.UploadParam;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * The long connection: a command socket kept open, and a file socket that streams one file up. Each socket opens with a
 * line, "cmd <token>" or "file <token> <file name>", answered "ok" or "401"; a file ends when its output is shut, and
 * the answer is the file's receipt.
 */
public class CmdTransmitService {
	private static CmdTransmitService instance;
	private final String token;
	private final FileSocketReadyCallback callback;
	private Socket cmdSocket;
	private Socket fileSocket;

	private CmdTransmitService(String token, FileSocketReadyCallback callback) {
		this.token = token;
		this.callback = callback;
	}
	/**
	 * Each call replaces the instance. The old instance's sockets are not closed here.
	 */
	public static CmdTransmitService newInstance(String token, FileSocketReadyCallback callback) {
		instance = new CmdTransmitService(token, callback);
		return instance;
	}
	public static void nullCmdTransmitService() {
		instance = null;
	}

	public boolean initializeCmdLongConn() {
		// The old socket is closed and the field cleared before reconnecting, so a failed connect
		// reports CLOSED rather than the state of the old socket.
		closeCommandSocket();
		cmdSocket = null;
		try {
			cmdSocket = open("cmd " + token);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cmdSocket != null;
	}
	public SOCKETSTATE isCmdSocketClosed() {
		// isClosed turns true only after a local close. A socket dropped by the peer still reads
		// OPEN.
		return cmdSocket == null || cmdSocket.isClosed() ? SOCKETSTATE.CLOSED : SOCKETSTATE.OPEN;
	}
	public void closeSocket() {
		closeCommandSocket();
		closeFileSocket();
	}
	public void closeCommandSocket() {
		close(cmdSocket);
	}
	public void closeFileSocket() {
		close(fileSocket);
	}

	public void beginFileUpload(UploadParam uploadParam) {
		closeFileSocket();
		try {
			// fn goes into a space-separated request line, so it must contain no space or newline.
			fileSocket = open("file " + token + " " + uploadParam.fn);
			if (fileSocket != null) {
				// The callback runs only when the server answered ok. On a refusal or an
				// IOException nothing is called.
				callback.onFileSocketReady();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Valid only between beginFileUpload and endFileUpload. With no file socket open this throws
	 * NullPointerException.
	 */
	public void fileUpload(byte[] filePart) {
		try {
			fileSocket.getOutputStream().write(filePart);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void endFileUpload() {
		try {
			// Shutting the output marks the end of the file while keeping the input open for the
			// receipt line.
			fileSocket.shutdownOutput();
			Log.e("CmdTransmitService", "receipt: " + readLine(fileSocket));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The file socket is closed even when the receipt could not be read.
		closeFileSocket();
	}

	// Opens a socket with its first line; null when it is refused.
	private static Socket open(String request) throws IOException {
		// Host and port come from ManageLongConnIp, which must have been built from the routes
		// first.
		Socket socket = new Socket(ManageLongConnIp.getHost(), ManageLongConnIp.getPort());
		socket.getOutputStream().write((request + "\n").getBytes("UTF-8"));
		// Anything other than an exact "ok" line, "401" included, closes the socket and gives
		// null.
		if ("ok".equals(readLine(socket))) {
			return socket;
		}
		socket.close();
		return null;
	}
	private static String readLine(Socket socket) throws IOException {
		StringBuilder line = new StringBuilder();
		InputStream in = socket.getInputStream();
		// Reads byte by byte up to '\n' or the end of the stream, taking each byte as one char.
		// Only ASCII lines come out intact, and a '\r' stays in the line.
		for (int c; (c = in.read()) != -1 && c != '\n';) {
			line.append((char) c);
		}
		return line.toString();
	}
	/**
	 * Closing a null socket or one already closed is harmless.
	 */
	private static void close(Socket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
