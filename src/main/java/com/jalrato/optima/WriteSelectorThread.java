/*
 * Writes queued packets to TCP channels registered with its selector. Callers add packets with
 * addData, and each packet goes to whichever registered channel turns writable first, not to all
 * of them. Packets older than the delay limit are dropped, and the oldest ones are trimmed when
 * the queue is full. A partial write leaves the unsent tail in the key's attachment, and that
 * channel finishes it before taking new data. When there is no queued data, no pending
 * registration and no tail, the thread sleeps on _lock.
 */
package com.jalrato.optima;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WriteSelectorThread extends Thread {

	/**
	 * Timestamped copies of packets not yet sent; the head goes to the next writable channel.
	 */
	ConcurrentLinkedQueue<DataMask> dataQ;
	ConcurrentHashMap<SelectionKey, ByteBuffer> clientQ;
	/**
	 * Channels waiting to be registered; registration is done by the selector thread itself
	 * because register blocks while another thread is inside select.
	 */
	ArrayList<TaskRegister> taskQ;
	Selector selector;
	public static Logger logger = LogManager.getLogger(WriteSelectorThread.class);

	static final int DATA_Q_SIZE = 1000;	
	public static long DelayedDrop=0;
	public static long PacketLost=0;
	/**
	 * Number of attachments still holding an unsent tail. It is static, so one instance's tails
	 * keep every instance from sleeping.
	 */
	protected static AtomicLong channelAttachedDataCount = new AtomicLong();
	
	private Object _lock;
	private boolean running;
	private boolean pausedOnNoData;
	
	private int delayedDrop;
	private int packetLoss;
	private String name;

	public WriteSelectorThread(String name,int delayedDrop,int packetLoss) {
		running = false;
		pausedOnNoData = false;
		this.name=name;
		// Both settings are scaled: a delayedDrop of 10 gives a 1000 ms age limit, and a
		// packetLoss of 10 drops 100 packets when the queue is full.
		this.delayedDrop= delayedDrop*100;
		this.packetLoss=10*packetLoss;
		dataQ = new ConcurrentLinkedQueue<>();
		taskQ = new ArrayList<TaskRegister>();
		_lock = new Object();
		try {
			this.selector = SelectorProvider.provider().openSelector();
		} catch (IOException e) {
			logger.fatal("Failed to create Selector on WriteSelectorThread\n", e);
		}
	}

	@Override
	public void run() {
		setName(name);
		running = true;
		while (running) {
			synchronized (_lock) {
				if (dataQ.size() == 0 && taskQ.size() == 0 && channelAttachedDataCount.get()<=0)
					try {
						pausedOnNoData = true;
						if (UOTClient.debug) logger.trace("Waiting for Data");
						_lock.wait();
					} catch (InterruptedException e) {
					}
				pausedOnNoData = false;
			}
			if (running) {
				try {
					// Blocks until a key is writable or wakeup is called by
					// registerChannelWithData or close.
					this.selector.select();
				} catch (IOException e1) {
					logger.fatal("selector.select()", e1);
				}
				TaskRegister tr;
				synchronized (this) {
					while (taskQ.size() != 0) {
						tr = taskQ.get(0);						
						try {
							tr.sc.register(this.selector, SelectionKey.OP_WRITE, tr.sa);
						} catch (ClosedChannelException e) {
							if (UOTClient.debug) logger.fatal("tr.sc.register",e);
						}finally{
							taskQ.remove(0);
						}
					}
				}
				Iterator<SelectionKey> selectedKeys = this.selector.selectedKeys().iterator();
				while (selectedKeys.hasNext()) {
					SelectionKey key = selectedKeys.next();
					if (!key.isValid()) {
						selectedKeys.remove();
						continue;
					}
					if (key.isWritable()) {
						SocketChannel sc = (SocketChannel) key.channel();
						SockAttachmentObject saObj = (SockAttachmentObject) key.attachment();
						
						if (saObj.hasRemaining()) {
							// pending attached data keeps the key in the selected set
							try{
								// The tail is counted down once, in ClearData, when it has been
								// fully written.
								writeBB(sc, saObj.data);
								if (!saObj.data.hasRemaining()) {
									saObj.ClearData();
								}
								continue;
							}catch(IOException e){
								key.cancel();
								logger.trace("writeBB failed from SockAttachmentObject", e);
								continue;
							}
						}else {
							DataMask data = dataQ.peek();
							while (data!=null){
								// Stale packets are dropped one after another until a fresh one is
								// found or the queue runs empty.
								if ((System.currentTimeMillis() - data.timestamp) > delayedDrop) {
									DelayedDrop++;
									dataQ.remove(data);
									data = dataQ.peek(); // data becomes null if queue empty so while loop ends here
								}else {
									try{
										writeBB(sc, data.data);
										if (data.data.hasRemaining()) {
											// The unsent part of a partial write is kept in the
											// attachment, and the packet still leaves the queue.
											saObj.CloneData(data.data);
											channelAttachedDataCount.incrementAndGet();
										}
										dataQ.remove(data);
									}catch(IOException e){
										// If the write fails, the packet stays queued for another
										// channel and only this key is cancelled.
										key.cancel();
										logger.trace("writeBB failed while sending data from dataQ", e);
									}
									break;
								}
							}
						}
					}
					selectedKeys.remove();
				}
				// The shutdown block below is reached only after close has cleared running.
				continue;
			}

			for (SelectionKey key : this.selector.keys()) {
				if (key.isValid()) {
					try {
						key.channel().close();
					} catch (IOException e) {
						logger.fatal(e);
					}
					key.cancel();
				}
			}
			try {
				this.selector.close();
			} catch (IOException e) {
				logger.fatal(e);
			}
			return;
		}
	}

	public synchronized int addData(final ByteBuffer data) {
		// At 1000 queued packets the packetLoss oldest are removed first, unless packetLoss equals
		// 1000.
		if (DATA_Q_SIZE!=packetLoss && dataQ.size()==DATA_Q_SIZE){
			if (UOTClient.debug) logger.info("Buffer is full. Removing packets.");
			for (int i=0;i<packetLoss;i++){
				dataQ.remove();
				PacketLost++;
			}			
		}
		dataQ.offer(new DataMask(data));
		synchronized (_lock) {
			if (pausedOnNoData)
				_lock.notify();
		}
		synchronized (this) {
			// Returns the registered keys plus pending registrations, or 0 once the selector is
			// closed.
			return this.selector.isOpen() ? (this.selector.keys().size() + taskQ.size()) : 0;
		}
	}

	public void registerChannelWithData(SocketChannel sc, ByteBuffer data) throws ClosedChannelException {
		SockAttachmentObject sa = new SockAttachmentObject();
		// The data is copied right away, so the caller's buffer is consumed and may be reused.
		sa.CopyData(data);
		channelAttachedDataCount.incrementAndGet();
		TaskRegister task = new TaskRegister(sc, sa);
		synchronized (this) {
			taskQ.add(task);
		}
		synchronized (_lock) {
			if (pausedOnNoData)
				_lock.notify();
		}
		// Wakes a blocked select so that the new channel gets registered without delay.
		this.selector.wakeup();
	}

	public synchronized void close() {
		if (running)
			running = false;
		synchronized (_lock) {
			if (pausedOnNoData)
				_lock.notify();
		}
		if (this.selector.isOpen())
			this.selector.wakeup();
	}

	class SockAttachmentObject {
		ByteBuffer data = ByteBuffer.allocate(MainSelectorThread.MAX_PACKET_LEN);
		private boolean _hasremaining = false;

		public void ClearData() {
			data.clear();
			_hasremaining = false;
			channelAttachedDataCount.decrementAndGet();
		}

		public boolean hasRemaining() {
			return _hasremaining;
		}

		public void CopyData(ByteBuffer buffer) {
			_hasremaining = buffer.hasRemaining();
			data.clear();
			data.put(buffer);
			data.flip();
		}

		/**
		 * Copies the whole buffer from index 0, then sets position, limit and any mark to match
		 * the original. If a buffer of limit 100 had 60 bytes written, the copy keeps positions 60
		 * to 99 as the tail.
		 */
		public void CloneData(ByteBuffer original) {
			if (original == null) {
				throw new NullPointerException("original buffer must not be null");
			}
			_hasremaining = original.hasRemaining();
			data.clear();
			ByteBuffer source = original.duplicate();
			source.rewind();
			data.put(source);
			try {
				source.reset();
				data.position(source.position());
				data.mark();
			} catch (InvalidMarkException ignore) {
			}
			data.position(original.position());
			data.limit(original.limit());
		}
	}	
	
	public void writeBB(SocketChannel sc, ByteBuffer buffer) throws IOException {		
		sc.write(buffer);
	}
	
	private class DataMask{
		protected long timestamp;
		protected ByteBuffer data;
		/**
		 * Copies from the buffer's position up to its limit, consuming the caller's buffer, and
		 * stamps the time it was queued.
		 */
		DataMask(ByteBuffer data){
			timestamp=System.currentTimeMillis();
			this.data=ByteBuffer.allocate(data.limit());
			this.data.put(data);			
			this.data.flip();
		}
	}
	
	private class TaskRegister {
		SocketChannel sc;
		SockAttachmentObject sa;

		public TaskRegister(SocketChannel sc, SockAttachmentObject sa) {
			this.sc = sc;
			this.sa = sa;
		}
	}
	
	public void printStatusLog(){
		// The counters are static, so they add up drops across every instance.
		logger.info("Packet Dropped:"+DelayedDrop);
		logger.info("Packet Lost:"+PacketLost);
		if (selector.isOpen()) logger.info("WriteSelector has total keys: "+selector.keys().size());
		else logger.info("WriteSelector is closed.");
	}
}
