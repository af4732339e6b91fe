/*
 * Tests UOTClient end to end as a separate JVM whose working directory is a temporary folder,
 * covering version output, start-up and lock refusal, configuration errors, command files,
 * test-run traffic and iax.conf rewriting. configure copies client.cfg from the test's own working
 * directory, gives it fresh ports and saves it into the folder; start launches a Client whose
 * reader thread gathers merged output for waitFor and finish to search. Commands are files under
 * .cmd in the folder, which the client deletes once handled, and the stop hook kills every started
 * process.
 */
package com.jalrato.optima;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jalrato.appmodel.CommandListenerService;

/** Starts UOTClient in a child JVM, as a user would, with client.cfg in a temporary working directory. */
class UOTClientTest {

	static final String STARTED = "UOTClient 1.0.0 started successfully.";

	@TempDir
	Path dir;
	List<Client> clients = new ArrayList<>();

	@AfterEach
	void stop() {
		for (Client c : clients) {
			c.process.destroyForcibly();
		}
	}

	@Test
	void versionFlagPrintsVersion() throws Exception {
		// With -v the process is expected to print the version and exit, which finish asserts
		// within 20 seconds.
		assertTrue(start("-v").finish().contains("UOTClient Version 1.0.0"));
	}

	@Test
	void startWritesSuccessFileAndSecondStartIsRefused() throws Exception {
		configure(TunnelTest.freePort());
		assertTrue(start().waitFor(STARTED));
		// The success file holds the start message plus a line separator, hence trim.
		assertEquals(STARTED, Files.readString(dir.resolve("app.success")).trim());
		// The first client still holds the lock on app.lock in the same folder, so the second must
		// refuse and exit.
		assertTrue(start().finish().contains("UOTClient Already running in " + dir.toFile().getCanonicalPath()));
	}

	@Test
	void badConfigurationEndsWithoutStart() throws Exception {
		// Each row is a key, its bad value, and the message the client must print before exiting
		// without the start line; remoteTunIP takes semicolon-separated addresses and 127.0.1 has
		// only three parts.
		for (String[] bad : new String[][] { { "AuthString", "", "No AuthString found in client.cfg" },
				{ "remoteTunIP", "127.0.0.1;127.0.1", "Invalid remoteTunIP 127.0.1 found in client.cfg" } }) {
			// Each row starts from a fresh configuration, so only one key is bad at a time.
			Properties cfg = configure(TunnelTest.freePort());
			cfg.setProperty(bad[0], bad[1]);
			save(cfg);
			String out = start().finish();
			assertTrue(out.contains(bad[2]), out);
			assertFalse(out.contains(STARTED));
		}
	}

	@Test
	void commandFilesReportStatusAndStop() throws Exception {
		configure(TunnelTest.freePort());
		Client c = start();
		assertTrue(c.waitFor(STARTED));
		command("cmd.status");
		// cmd.status makes the client log both selectors; nothing listens on remoteTunPort in this
		// test.
		assertTrue(c.waitFor("MainSelector is open with keys: 1"));
		assertTrue(c.waitFor("WriteSelector has total keys: 0"));
		command("cmd.stop");
		assertTrue(c.finish().contains("UOTClient 1.0.0 shutting down successfully."));
	}

	@Test
	void commandListenerServiceStoppedFromAnotherThreadEnds() throws Exception {
		CommandListenerService service = CommandListenerService.getInstance();
		// Waits until the service thread sits in WAITING, then stops it from this thread and gives
		// it 3 seconds to end.
		while (service.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		service.stopService();
		service.join(3000);
		assertFalse(service.isAlive());
	}

	@Test
	void testRunSendsNumberedPayloadsThroughTheTunnel() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 50, TunnelTest.LOOPBACK)) {
			server.setSoTimeout(20000);
			Properties cfg = configure(server.getLocalPort());
			// TestRun makes the client send its own payloads, and one connection means every frame
			// arrives on the socket accepted here.
			cfg.setProperty("TestRun", "1");
			cfg.setProperty("remoteTunConnectionCounter", "1");
			save(cfg);
			start();
			Socket s = server.accept();
			s.setSoTimeout(20000);
			assertEquals(cfg.getProperty("AuthString"), new String(TunnelTest.readFrame(s)));
			String first = new String(TunnelTest.readFrame(s));
			String second = new String(TunnelTest.readFrame(s));
			assertTrue(first.matches("\\d+:[A-Za-z0-9]*"), first);
			// The second number must be the first plus one, for example 41:abc followed by 42:xyz.
			assertTrue(second.matches((Integer.parseInt(first.split(":")[0]) + 1) + ":[A-Za-z0-9]*"), second);
		}
	}

	@Test
	void reloadRewritesRegisterLinesOnceAndNotInTestRun() throws Exception {
		// The client works on this fixed path, so the test saves any existing file and afterwards
		// restores it or removes what it created.
		Path iax = Paths.get("/root/optimacl/etc/asterisk/iax.conf");
		Path top = iax;
		// top ends as the highest path that does not exist yet, the first folder createDirectories
		// will make; when the file's folder already exists, top is the file itself.
		while (!Files.exists(top.getParent())) {
			top = top.getParent();
		}
		byte[] old = Files.exists(iax) ? Files.readAllBytes(iax) : null;
		Files.createDirectories(iax.getParent());
		// The two register lines with @host or @host:port should be rewritten to the local bind
		// address; the kept! line and the rest are expected to stay as written.
		List<String> lines = Arrays.asList("[general]", "register=>user:pw@pbx.example:4569",
				"register=>other:pw@pbx.example", "register=>kept!:pw@pbx.example", "bindport=4569");
		try {
			Files.write(iax, lines);
			Properties cfg = configure(TunnelTest.freePort());
			Client c = start();
			assertTrue(c.waitFor(STARTED));
			// The file is written again after start-up and dated a minute back, so the reload
			// starts from the original lines with an older timestamp.
			Files.write(iax, lines);
			iax.toFile().setLastModified(System.currentTimeMillis() - 60000);
			command("cmd.reload");
			String bind = "@127.0.0.1:" + cfg.getProperty("localBindPort");
			assertEquals(Arrays.asList("[general]", "register=>user:pw" + bind, "register=>other:pw" + bind,
					"register=>kept!:pw@pbx.example", "bindport=4569"), Files.readAllLines(iax));
			// The client is expected to report running optima -x core reload; with the stubs
			// folder first on PATH that command resolves there.
			assertTrue(c.waitFor("optima -x core reload"));

			long modified = iax.toFile().lastModified();
			command("cmd.reload");
			// cmd.status works as a marker: once its output appears, the reload before it has been
			// handled.
			command("cmd.status");
			assertTrue(c.waitFor("MainSelector is open"));
			// A second reload must leave the rewritten file untouched, and the success message
			// must appear once in all output; split with limit -1 keeps a trailing empty piece, so
			// the count is pieces minus one.
			assertEquals(modified, iax.toFile().lastModified());
			assertEquals(1, c.out.toString().split("iax configuration reloaded successfully.", -1).length - 1);
			// destroy asks the client to end and finish waits for it, releasing the lock before
			// the next start in the same folder.
			c.process.destroy();
			c.finish();

			// With TestRun set, a reload must neither rewrite the file nor report success.
			cfg.setProperty("TestRun", "1");
			save(cfg);
			c = start();
			assertTrue(c.waitFor(STARTED));
			Files.write(iax, lines);
			iax.toFile().setLastModified(System.currentTimeMillis() - 60000);
			command("cmd.reload");
			assertEquals(lines, Files.readAllLines(iax));
			assertFalse(c.out.toString().contains("reloaded successfully"));
		} finally {
			if (old != null) {
				Files.write(iax, old);
			} else {
				// Walks upward from the file, deleting each path until it leaves top, so only what
				// this test created is removed, leaf first.
				for (Path p = iax; p.startsWith(top); p = p.getParent()) {
					Files.deleteIfExists(p);
				}
			}
		}
	}

	Properties configure(int remoteTunPort) throws IOException {
		Properties cfg = new Properties();
		// Reads client.cfg from the test JVM's working directory, not the temporary folder.
		try (FileReader reader = new FileReader(UOTClient.CONFIG_FILE_NAME)) {
			cfg.load(reader);
		}
		cfg.setProperty("localBindPort", String.valueOf(TunnelTest.freePort()));
		cfg.setProperty("localAstPort", String.valueOf(TunnelTest.freePort()));
		cfg.setProperty("remoteTunPort", String.valueOf(remoteTunPort));
		save(cfg);
		return cfg;
	}

	void save(Properties cfg) throws IOException {
		try (FileWriter writer = new FileWriter(dir.resolve(UOTClient.CONFIG_FILE_NAME).toFile())) {
			cfg.store(writer, null);
		}
	}

	/** Creates the command file and waits until the client has handled and deleted it. */
	void command(String name) throws Exception {
		// createFile needs the .cmd folder to exist already; the wait gives up after 10 seconds,
		// leaving the caller's checks to fail.
		Path file = Files.createFile(dir.resolve(".cmd").resolve(name));
		long end = System.currentTimeMillis() + 10000;
		while (Files.exists(file) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	Client start(String... args) throws IOException {
		Client c = new Client(dir, args);
		clients.add(c);
		return c;
	}

	static class Client {
		final Process process;
		/**
		 * StringBuffer is synchronized, since the reader thread appends while the test thread
		 * reads.
		 */
		final StringBuffer out = new StringBuffer();
		final Thread reader;

		Client(Path dir, String... args) throws IOException {
			// Uses the same java binary and class path as the test JVM, with UOTClient as the main
			// class.
			List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"-cp", System.getProperty("java.class.path"), UOTClient.class.getName()));
			cmd.addAll(Arrays.asList(args));
			ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
			// The stubs folder, resolved against the test's working directory, goes first on PATH
			// so commands the client runs are looked up there first.
			pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
			process = pb.start();
			reader = new Thread(() -> {
				try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					String line;
					while ((line = br.readLine()) != null) {
						out.append(line).append('\n');
					}
				} catch (IOException e) {
				}
			});
			reader.start();
		}

		boolean waitFor(String text) throws InterruptedException {
			long end = System.currentTimeMillis() + 20000;
			// Polls every 50 ms for up to 20 seconds and returns false if the text never shows up.
			while (!out.toString().contains(text) && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			return out.toString().contains(text);
		}

		/** Waits for the process to end and returns all it printed. */
		String finish() throws InterruptedException {
			assertTrue(process.waitFor(20, TimeUnit.SECONDS), "still running: " + out);
			// Joining the reader after exit ensures all output has been appended before it is
			// returned.
			reader.join();
			return out.toString();
		}
	}
}
