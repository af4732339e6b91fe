/*
 * Checks UDPSockPool.XorClientData and UOTClient.EncryptBytes against UOTClient.keys, a static
 * each test sets first.
 */
package com.jalrato.optima;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class XorHelpersTest {

	@Test
	void xorClientDataStripsHeaderAndKeyBytes() {
		UOTClient.keys = "abc".getBytes();
		// Expected: four header bytes and keys.length bytes (1, 2, 3) are stripped, and the rest
		// up to len is XORed with those bytes in turn; at len 7 nothing remains.
		byte[] input = { 9, 9, 9, 9, 1, 2, 3, 'w' ^ 1, 'x' ^ 2, 'y' ^ 3, 'z' ^ 1, 7 };
		assertArrayEquals("wxyz".getBytes(), UDPSockPool.XorClientData(input, 11));
		assertNull(UDPSockPool.XorClientData(input, 7));
	}

	@Test
	void encryptBytesXorsWithSecret() {
		UOTClient.keys = "ky".getBytes();
		byte[] data = "abc!".getBytes();
		UOTClient.EncryptBytes(data, 3);
		// Only the first 3 bytes change, c wrapping back to k; a second call restores the data.
		assertArrayEquals(new byte[] { 'a' ^ 'k', 'b' ^ 'y', 'c' ^ 'k', '!' }, data);
		UOTClient.EncryptBytes(data, 3);
		assertArrayEquals("abc!".getBytes(), data);
	}
}
