/*
 * Starts the client: reads client.cfg into static settings, starts the selector thread (plus a
 * test server when TestRun is above zero) and registers with CommandListenerService for Stop,
 * Reload and Status commands. The statics set here, such as keys, LocalAstAddress and the bind
 * address, are read by the other classes. Reload rewrites the register lines of an iax.conf file
 * so they point at the local bind address, then asks the command-line tool to reload.
 */
package com.jalrato.optima;

import com.jalrato.appmodel.AppUtil;
import com.jalrato.appmodel.CommandListener;
import com.jalrato.appmodel.CommandListenerService;
import com.jalrato.test.TestServer;
import com.jalrato.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UOTClient implements CommandListener{

	MainSelectorThread mainSelectorThread;
	TestServer testServer;
	
	
	public static final String APP_NAME = "UOTClient";
	public static final String APP_VERSION = "1.0.0";
	public static final String CONFIG_FILE_NAME = "client.cfg";
	public static Logger logger = LogManager.getLogger(UOTClient.class);

	static DatagramSocket localBindSocket;
	/**
	 * Destination for datagrams that UDPSockPool unmasks; set only by loadConfiguration.
	 */
	public static InetSocketAddress LocalAstAddress;
	static InetSocketAddress RemoteTunAddress;
	static long lastModifiedServerConfig;
	static ArrayList<DatagramChannel> listServerChannels;
	
	static volatile boolean isEncrypted = false;
	/**
	 * XOR key for EncryptBytes; its length also sets the header size in UDPSockPool.XorClientData.
	 * loadConfiguration replaces it with the secret setting.
	 */
	static byte[] keys="CHANGE_ME_KEY".getBytes();
	public static int ArrayLimit = 2048;
	public static int remoteTunConnectionCounter = 1;
	public static int tcp_timeout_sec = 15;
	public static int delayedDrop=10;
	public static int packetLossTolerance=10;

	public static String localBindIP = "0.0.0.0";
	public static int localBindPort = 8372;
	public static String[] remoteTunIP;
	public static int remoteTunPort = 3128;
	public static String AuthString="";
	/**
	 * Fixed 100-byte buffer; the AuthString bytes fill its start and the rest stay zero.
	 */
	public static byte[] bAuthString=new byte[100];
	static int TestRun =0;
	
	
	public static boolean debug=false;

	/**
	 * The settings must already be loaded, since the thread is built from the static bind and
	 * tunnel values.
	 */
	public UOTClient() throws SocketException {
		mainSelectorThread = new MainSelectorThread(localBindIP, localBindPort, remoteTunIP, remoteTunPort);
		mainSelectorThread.start();
		if (TestRun>0){
			testServer = new TestServer();
			testServer.start();
		}
	}

	public static void main(String[] args) {
		try {
			if (args != null && args.length > 0 && args[0].equalsIgnoreCase("-v")) {
				System.out.println(APP_NAME + " Version " + APP_VERSION);
				System.exit(0);
			}

			// Only one copy may run; a second start prints where the first runs and exits.
			if (AppUtil.isApplicationAlreadyRunning()) {
				System.out.println(APP_NAME + " Already running in " + AppUtil.getCWD());
				System.exit(0);
			}
			loadConfiguration();

			// Building the client starts its threads before the success file is written.
			CommandListenerService.getInstance().addCommandListener(new UOTClient());
			String startMessage = APP_NAME + " " + APP_VERSION + " started successfully.";
			try {
				AppUtil.createSuccessFile(startMessage);
			} catch (IOException e) {
				logger.fatal(e);
				System.exit(0);
			}
			logger.info(startMessage);
			System.out.println(startMessage);

		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("Error occured!");
			System.exit(0);
		}
	}

	/**
	 * XORs in place, so calling it twice restores the input. With a 3-byte key, byte 4 is XORed
	 * with keys[1].
	 */
	public static void EncryptBytes(byte[] input,int inputLen){
		for (int i=0;i<inputLen;i++){
			input[i] ^= keys[i % keys.length];// XOR
		}
	}
	
	/**
	 * Every required setting that is missing or empty logs a fatal message and exits with status
	 * 0. TestRun, debug, delayedDrop, packetLossTolerance and secret are optional.
	 */
	private static void loadConfiguration() {
		File file = new File(CONFIG_FILE_NAME);
		if (file.exists()) {
			Properties properties = new Properties();
			try {
				FileInputStream fileinputstream = new FileInputStream(file);
				properties.load(fileinputstream);
				fileinputstream.close();
				
				if (properties.get("TestRun")!=null && !properties.get("TestRun").toString().isEmpty())
					UOTClient.TestRun=Integer.parseInt(properties.getProperty("TestRun"));
				
				int debugInt=0;
				if (properties.get("debug")!=null && !properties.get("debug").toString().isEmpty())
					debugInt=Integer.parseInt(properties.getProperty("debug"));
				debug=(debugInt>0);
				
				if (properties.get("AuthString") == null || properties.get("AuthString").toString().isEmpty()) {
					logger.fatal("No AuthString found in "+CONFIG_FILE_NAME);
					System.exit(0);
				}
				AuthString=properties.getProperty("AuthString");
				// The limit is on bytes in the platform charset, not on characters, so that the
				// value fits bAuthString.
				int aLen=AuthString.getBytes().length;
				if (aLen>100){
					logger.fatal("Too big AuthString found in "+CONFIG_FILE_NAME);
					System.exit(0);
				}
				byte[] tmpArr=AuthString.getBytes();
				for (int i=0;i<aLen;i++)
					bAuthString[i]=tmpArr[i];
				
				if (properties.get("run") == null || properties.get("run").toString().isEmpty()) {
					logger.fatal("No run found in " + CONFIG_FILE_NAME);
					System.exit(0);
				}
				if (0 == Integer.parseInt(properties.getProperty("run"))) {
					System.out.println("Run is set to 0. Application will not run.");
					System.exit(0);
				}
				if (properties.get("localBindIP") == null || properties.get("localBindIP").toString().isEmpty()) {
					logger.fatal("No localBindIP found in " + CONFIG_FILE_NAME);
					System.exit(0);
				}
				localBindIP = properties.getProperty("localBindIP");
				if (!Util.validateIP(localBindIP)) {
					logger.fatal("Invalid baseIP " + localBindIP + " found in " + CONFIG_FILE_NAME);
					System.exit(0);
				}
				if (properties.get("localBindPort") == null || properties.get("localBindPort").toString().isEmpty()) {
					logger.fatal("No serverPort found in " + CONFIG_FILE_NAME);
					System.exit(0);
				}
				localBindPort = Integer.parseInt(properties.getProperty("localBindPort"));
				// Ports from 1 to 65534 are accepted; the same range is applied to localAstPort
				// and remoteTunPort.
				if (localBindPort <= 0 || localBindPort > 65534) {
					logger.fatal("Invalid serverPort found in " + CONFIG_FILE_NAME);
					System.exit(0);
				}
				
				if (properties.get("localAstIP") == null || properties.get("localAstIP").toString().isEmpty()) {
					logger.fatal("No localAstIP found in " + CONFIG_FILE_NAME);
					System.exit(0);
				}
				String localAstIP = properties.getProperty("localAstIP");
				if (!Util.validateIP(localAstIP)) {
					logger.fatal("Invalid localAstIP " + localAstIP + " found in " + CONFIG_FILE_NAME);
					System.exit(0);
				}
				if (properties.get("localAstPort") == null || properties.get("localAstPort").toString().isEmpty()) {
					logger.fatal("No localAstPort found in " + CONFIG_FILE_NAME);
					System.exit(0);
				}
				int localAstPort = Integer.parseInt(properties.getProperty("localAstPort"));
				if (localAstPort <= 0 || localAstPort > 65534) {
					logger.fatal("Invalid localAstPort found in " + CONFIG_FILE_NAME);
					System.exit(0);
				}
								
				
				if (properties.get("remoteTunIP") == null || properties.get("remoteTunIP").toString().isEmpty()) {
					logger.fatal("No remoteTunIP found in " + CONFIG_FILE_NAME);
					System.exit(0);
				}				
				
				// Several addresses may be given, separated by commas or semicolons, and each must
				// pass validation.
				remoteTunIP=properties.getProperty("remoteTunIP").split("[,;]");
				for (int i=0;i<remoteTunIP.length;i++){
					if (!Util.validateIP(remoteTunIP[i])) {
						logger.fatal("Invalid remoteTunIP " + remoteTunIP[i] + " found in " + CONFIG_FILE_NAME);
						System.exit(0);
					}
				}
				
				if (properties.get("remoteTunPort") == null || properties.get("remoteTunPort").toString().isEmpty()) {
					logger.fatal("No remoteTunPort found in " + CONFIG_FILE_NAME);
					System.exit(0);
				}
				remoteTunPort = Integer.parseInt(properties.getProperty("remoteTunPort"));
				if (remoteTunPort <= 0 || remoteTunPort > 65534) {
					logger.fatal("Invalid remoteTunPort found in " + CONFIG_FILE_NAME);
					System.exit(0);
				}
				
				if (properties.get("remoteTunConnectionCounter") == null
						|| properties.get("remoteTunConnectionCounter").toString().isEmpty()) {
					logger.fatal("No remoteTunConnectionCounter found in " + CONFIG_FILE_NAME);
					System.exit(0);
				}
				remoteTunConnectionCounter = Integer.parseInt(properties.getProperty("remoteTunConnectionCounter"));
				if (properties.get("tcpTimeOut") == null || properties.get("tcpTimeOut").toString().isEmpty()) {
					logger.fatal("No Tcp TimeOut found in " + CONFIG_FILE_NAME);
					System.exit(0);
				}
				tcp_timeout_sec = Integer.parseInt(properties.getProperty("tcpTimeOut"));
				if (properties.get("delayedDrop") == null || properties.get("delayedDrop").toString().isEmpty()) {
					// Both values default to 10; WriteSelectorThread scales them to 1000 ms and
					// 100 packets.
					delayedDrop = 10;					
				}else{
					delayedDrop = Integer.parseInt(properties.getProperty("delayedDrop"));
				}
				if (properties.get("packetLossTolerance") == null || properties.get("packetLossTolerance").toString().isEmpty()) {
					packetLossTolerance = 10;					
				}else{
					packetLossTolerance = Integer.parseInt(properties.getProperty("packetLossTolerance"));
				}
				
				if (properties.get("isEncrypted") == null || properties.get("isEncrypted").toString().isEmpty()) {
					logger.fatal("No isEncrypted found in " + CONFIG_FILE_NAME);
					System.exit(0);
				}
				int isEncrypted = Integer.parseInt(properties.getProperty("isEncrypted"));
				if (isEncrypted < 0 || isEncrypted > 1) {
					logger.fatal("Invalid isEncrypted found in " + CONFIG_FILE_NAME);
					System.exit(0);
				}
				String secret = "CHANGE_ME_KEY";
				if (properties.get("secret") == null || properties.get("secret").toString().isEmpty()) {
					// A missing secret is logged but not fatal; the key built into the code is
					// used instead.
					logger.fatal("No secret found in " + CONFIG_FILE_NAME);					
				}else{
					secret=properties.getProperty("secret"); 
				}

				// Encryption flag, key and destination are only set after every check above has
				// passed.
				UOTClient.isEncrypted = (isEncrypted==1);				
				keys=secret.getBytes();
				LocalAstAddress = new InetSocketAddress(localAstIP, localAstPort);

				// Records the iax.conf modification time as the baseline that Reload compares
				// against.
				File iax_file=new File("/root/optimacl/etc/asterisk/iax.conf");
				if (file.exists()) {
					lastModifiedServerConfig = iax_file.lastModified();
				}

				return;
			} catch (FileNotFoundException e) {
				logger.fatal("Configuration file didnt found");
				System.exit(0);
			} catch (IOException e) {
				logger.fatal("Error in loading configuration");
				System.exit(0);
			}
		} else {
			logger.fatal("Configuration file doesn't found");
			System.exit(0);
		}
	}

	public synchronized void Close(){
		mainSelectorThread.close();
		if (TestRun>0) testServer.close();
	}
	
	@Override
	public void Stop() {
		Close();
		logger.info(APP_NAME + " " + APP_VERSION + " shutting down successfully.");
		System.out.println(APP_NAME + " " + APP_VERSION + " shutting down successfully.");
		System.exit(0);
	}

	@Override
	public void Reload() {
		// Test runs never touch iax.conf.
		if (TestRun>0) return;
		boolean reload=false;
		File file=new File("/root/optimacl/etc/asterisk/iax.conf");
		File tempFile = new File("/root/optimacl/etc/asterisk/iaxtmp.conf");
		// Runs only when iax.conf exists and its modification time differs from the stored
		// baseline.
		if (file.exists() && lastModifiedServerConfig != file.lastModified()) {			
			try (FileInputStream fis = new FileInputStream(file);
				BufferedReader br = new BufferedReader(new InputStreamReader(fis));
		        BufferedWriter wr = new BufferedWriter(new FileWriter(tempFile))) {
		        String line = null;
		        while( (line = br.readLine()) != null){
		        	if (line.contains("register=>") && line.contains("@") && !line.contains("!")){
		        		String[] regLines=line.split("@");
		        		regLines[1]=localBindIP+":"+localBindPort;
		        		line=regLines[0];
		        		line+="@"+regLines[1];
		        	}
		            wr.write(line+System.getProperty("line.separator"));
		        }
		        br.close();
		        wr.close();
		        // The rewritten copy replaces the original only after both streams are closed.
		        tempFile.renameTo(file);		        
		        reload=true;
			} catch (IOException e) {
				logger.fatal(e);
			}			
			if (reload){
				// The external reload runs only when the rewrite finished without an IOException.
				Util.ExecuteCmd("optima -x 'core reload'");	
				logger.info(APP_NAME + " " + APP_VERSION + " iax configuration reloaded successfully.");
			}
			// The baseline is set to the file's new time even after a failed rewrite, so the same
			// change is not tried again on the next Reload.
			lastModifiedServerConfig=file.lastModified();
		}
		logger.trace(APP_NAME + " " + APP_VERSION + " reload done.");
	}
	@Override
	public void Status() {
		if (mainSelectorThread!=null)
			mainSelectorThread.printStatusLog();
		
		// Also logs the write thread's counters when the main thread has one.
		if (mainSelectorThread.writeSelectorThread!=null)
			mainSelectorThread.writeSelectorThread.printStatusLog();			
	}
}
