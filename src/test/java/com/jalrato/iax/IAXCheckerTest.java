/*
 * Tests IAXChecker by capturing its log lines for each frame kind and by checking the
 * bit-extraction helpers' results and size limits.
 */
package com.jalrato.iax;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;

import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;

class IAXCheckerTest {

	@Test
	void checkFrameLogsEachKindOfFrame() {
		StringWriter log = new StringWriter();
		// The %m%n layout keeps only the message, one per line, so the capture can be compared
		// with lines joined by System.lineSeparator and ending in an empty string.
		WriterAppender appender = WriterAppender.createAppender(PatternLayout.newBuilder().withPattern("%m%n").build(),
				null, log, "capture", false, true);
		appender.start();
		((org.apache.logging.log4j.core.Logger) IAXChecker.logger).addAppender(appender);

		byte[] full = new byte[12];
		// The top bit of byte 0 marks a full frame; byte 10 then holds the type, 0x02 being VOICE
		// and 0x30 matching no FrameType.
		full[0] = (byte) 0x80;
		full[10] = 0x02;
		IAXChecker.CheckFrame(full, 12);
		full[10] = 0x30;
		IAXChecker.CheckFrame(full, 12);
		// Expected: bytes 0x01 0x02 read as call number 258 and 0x00 0x10 as timestamp 16.
		IAXChecker.CheckFrame(new byte[] { 0x01, 0x02, 0x00, 0x10 }, 4);
		IAXChecker.CheckFrame(new byte[] { 0, 0, 0, (byte) 0x80, 0 }, 5);

		assertEquals(String.join(System.lineSeparator(), "Got IAX2 FullFrame Len: 12 VOICE",
				"Unknow IAX2 FullFrame Len: 12 Type Short:48", "Got IAX2 Mini Frame Len:4",
				"Mini Frame sourceCallNumber: 258", "Mini Frame TimeStamp: 16", "Got IAX2 Meta Frame:1 Len:5", ""),
				log.toString());
	}

	@Test
	void copyBitsRules() {
		// Bits count from the most significant end: the top three bits of 0xA0 are 101, which is
		// 5; bits 1 to 17 of 7F FF C0 are all ones, 0x1FFFF.
		assertEquals(5, IAXChecker.copyBitsToShort(new byte[] { (byte) 0xA0 }, 0, 3));
		assertEquals(-1, IAXChecker.copyBitsToShort(new byte[] { (byte) 0xFF, (byte) 0xFF }, 0, 16));
		assertThrows(IllegalArgumentException.class, () -> IAXChecker.copyBitsToShort(new byte[3], 0, 17));
		assertEquals(0x1FFFFL, IAXChecker.copyBitsToLong(new byte[] { 0x7F, (byte) 0xFF, (byte) 0xC0 }, 1, 17));
		assertThrows(IllegalArgumentException.class, () -> IAXChecker.copyBitsToLong(new byte[9], 0, 65));
	}
}
