/*
 * Static helpers that make random alphanumeric bytes, compare byte ranges, dump bytes as hex,
 * check dotted IPv4 text, and run a shell command whose output goes to the class logger.
 */
package com.jalrato.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Util {

	public static Logger logger = LogManager.getLogger(Util.class);

	private static final byte[] ALPHA_NUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".getBytes();
	private static final Random random = new Random();
	private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

	/**
	 * Each byte is drawn on its own from the 62 letters and digits through the shared Random; len
	 * 0 gives an empty array and a negative len throws NegativeArraySizeException.
	 */
	public static byte[] randomAlphaNumeric(int len) {
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++) {
			result[i] = ALPHA_NUMERIC[random.nextInt(ALPHA_NUMERIC.length)];
		}
		return result;
	}

	/** True when the first len bytes of a equal b. */
	public static boolean compareByteArray(byte[] a, int len, byte[] b) {
		// The ranges can match only when len equals b.length; a len beyond a.length throws instead
		// of returning false.
		return Arrays.equals(a, 0, len, b, 0, b.length);
	}

	public static String bytesToHex(byte[] data, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++) {
			// Formatter prints a negative byte as its unsigned value, so (byte) 0xAB becomes AB,
			// always two digits per byte.
			sb.append(String.format("%02X", data[i]));
		}
		return sb.toString();
	}

	/** True for a dotted IPv4 address, 0.0.0.0 included. */
	public static boolean validateIP(String ip) {
		return IPV4.matcher(ip).matches();
	}

	/** Runs the command line through /bin/sh -c, waits for it and logs what it printed. */
	public static void ExecuteCmd(String cmd) {
		try {
			// Merging stderr into stdout lets the single reader below drain everything the command
			// prints.
			Process process = new ProcessBuilder("/bin/sh", "-c", cmd).redirectErrorStream(true).start();
			BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = br.readLine()) != null) {
				logger.info(line);
			}
			br.close();
			// Waiting only after the output has been read to its end keeps the child from stalling
			// on a full pipe.
			process.waitFor();
		} catch (IOException | InterruptedException e) {
			logger.fatal("ExecuteCmd " + cmd, e);
		}
	}
}
