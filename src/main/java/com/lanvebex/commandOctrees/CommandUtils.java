/*
 * Process helpers: a single-instance lock held as a bound local server socket, the current pid, an
 * OS check, and an exit that releases the lock.
 */
package com.lanvebex.commandOctrees;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class CommandUtils {

	private static ServerSocket socket;

	protected static void checkAlreadyRunning(String instanceName, Logger logger) throws IOException {
		try {
			// Binding the fixed port 33334 with backlog 1 acts as the lock; a second process fails
			// to bind and exits with status 0. The socket stays open until exit.
			socket = new ServerSocket(33334, 1);
		} catch (IOException ex) {
			logger.info("Already running {} batch detected, aborting.\n", instanceName);
			System.exit(0);
		}
	}

	protected static Integer getPid() {
		// The runtime name is expected as "pid@host"; any other form returns null.
		String pidAndHostName = ManagementFactory.getRuntimeMXBean().getName();
		Pattern pattern = Pattern.compile("^([0-9]+)@.+$");
		Matcher matcher = pattern.matcher(pidAndHostName);
		if (matcher.matches()) {
			return Integer.parseInt(matcher.group(1));
		}
		return null;
	}

	public static boolean isOSWin() {

		String OS = System.getProperty("os.name").toLowerCase();

		if (OS != null && OS.indexOf("win") >= 0) {
			return true;
		} else {
			return false;
		}
	}

	public static void exit(Logger logger) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ex) {
			if (logger != null) {
				logger.error("Failed to close socket !");
			}
			// The finally still calls System.exit(0), so this return never leaves the method
			// normally.
			return;
		} finally {
			System.exit(0);
		}
	}

}
