package com.selroria.common.dht.rpc;

import com.selroria.common.dht.AddressChecker;
import com.selroria.common.dht.Notifier;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

import ow.a.i;
import ow.id.IDAddressPair;

/**
 * A checker thread that keeps monitoring system incoming messages capability.
 * 
 */
public class HealthChecker implements Runnable {
	private static final Logger logger = Logger.getLogger(HealthChecker.class);

	/**
	 * The interval between two tests.
	 */
	private static final int CHECK_INTERVAL_MS = 5000;

	/**
	 * If there are no incoming messages received for this amount of
	 * milliseconds, a ping run is triggered.
	 */
	private static final int STALE_TIMEOUT_MS = 30000 * 5;

	/**
	 * Delay start running the health checker to make sure the DHT node starts
	 * completely.
	 */
	private static final int INITIAL_DELAY_MS = 10000;

	private final AddressChecker internalChecker;

	private final AddressChecker externalChecker;

	/**
	 * The last time when receiving a fresh incoming message logically equals
	 * the system has a healthy heart beat.
	 * <p>
	 * Set to 0 at beginning to ensure the code is always called once.
	 */
	private long lastHealthyTime = 0l;

	/**
	 * To notify DHT node that the system is not able to receiving incoming
	 * messages.
	 */
	private final Notifier nodeListener;

	/**
	 * The running thread in which this Runnable is running.
	 */
	private volatile Thread checkerThread = null;

	private volatile boolean running = true;

	private AtomicBoolean checking = new AtomicBoolean(false);

	private final IDAddressPair localPair;

	private final i sender;

	private final com.selroria.common.dht.owplus.OwPlusHost messageHandler;

	public HealthChecker(Notifier nodeListener, AddressChecker internalChecker, AddressChecker externalChecker,
			IDAddressPair localPair, i sender, com.selroria.common.dht.owplus.OwPlusHost messageHandler) {
		assert (nodeListener != null);
		this.nodeListener = nodeListener;
		this.internalChecker = internalChecker;
		this.externalChecker = externalChecker;
		this.localPair = localPair;
		this.sender = sender;
		this.messageHandler = messageHandler;
	}

	private void markHealthy() {
		lastHealthyTime = System.currentTimeMillis();
	}

	/**
	 * Loop continuously until getting shutdown, canceled by interruption, or
	 * getting an ill node.
	 * <p>
	 * Called by an independent thread only (not the same as where the Node
	 * constructor is called).
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		if (logger.isDebugEnabled()) {
			logger.debug("DHT health checker starts.");
		}
		checkerThread = Thread.currentThread();
		boolean interrupted = false;
		try {
			// The first check runs no earlier than 10 s after start.
			Thread.sleep(INITIAL_DELAY_MS);
		} catch (InterruptedException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("DHT node health checker interrupted, exiting...");
			}
			// for correctness: if it's in the middle of waiting for an
			// interrupt
			interrupted = true;
		}

		// A stop() during the initial delay only clears running, because checking is still false;
		// this test catches that case.
		if (!running || interrupted) {
			checkerThread = null;
			return;
		}
		// pending quit effects after the initial delay
		this.checking.set(true);
		this.registerHandlers();
		int runtimeErrorSeq = 0;
		try {
			//sanity check before sleeping
			while (checking.get() && running) {
				try {
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}
					//assumption (1): it's healthy when it's still receiving
					// messages
					boolean healthy = false, externalOn = false;
					if (internalChecker == null || internalChecker.check(localPair, sender)) {
						healthy = true;
						// The external check runs only after 150 s without a healthy mark, so at
						// most once per stale period; the first pass always runs it because
						// lastHealthyTime starts at 0.
						if (this.isStale()) {
							if (externalChecker == null || externalChecker.check(localPair, sender)) {
								externalOn = true;
							} 
							//no way to verify the correctness of incoming
							// messages, otherwise, it's a continuous ping
							markHealthy();
							if (externalOn) {
								if (logger.isDebugEnabled()) {
									logger.debug("DHT node is healthy.");
								}
							}
						} else {
							externalOn = true;
						}
					}
					if (!(healthy && externalOn)) {
						if (logger.isInfoEnabled()) {
							logger.info("DHT node is ill, shutdowning it...");
						}
						try {
							// If onCheckFailed throws, the failure is still reported to
							// nodeListener and the throwable is rethrown to the outer handler.
							if (healthy) {
								externalChecker.onCheckFailed();
							} else {
								internalChecker.onCheckFailed();
							}
						} catch (Throwable e) {
							try {
								nodeListener.onFatalError("DHT node is unable to receive incoming messages: "
										+ (healthy ? "external" : "internal") + " check failed.");
							} catch (Exception f) {
								logger.error("CHECKME: " + f.getMessage(), f);
							} finally {
								if (logger.isDebugEnabled()) {
									logger.debug("DHT node stop() called");
								}
							}
							throw e;
						}
						try {
							nodeListener.onFatalError("DHT node is unable to receive incoming messages: "
									+ (healthy ? "external" : "internal") + " check failed.");
						} catch (Exception e) {
							logger.error("CHECKME: " + e.getMessage(), e);
						} finally {
							if (logger.isDebugEnabled()) {
								logger.debug("DHT node stop() called");
							}
						}
						// One reported failure ends the checker; it does not keep probing.
						break;
					}
					Thread.sleep(CHECK_INTERVAL_MS);
				} catch (InterruptedException e) {
					if (logger.isDebugEnabled()) {
						logger.debug("DHT node health checker interrupted, exiting...");
					}
					return;
				} catch (RuntimeException e) {
					runtimeErrorSeq++;
					if (logger.isDebugEnabled()) {
						logger.debug("DHT node health checker runtime error (no. " + runtimeErrorSeq + ") : ", e);
					}
					// The fourth runtime error ends the checker; the count is never reset by later
					// successful passes.
					if (runtimeErrorSeq > 3) {
						return;
					}
				}
			}
		} catch (Exception e) {
			logger.error("CHECKME: " + e.getMessage(), e);
		} finally {
			// Only the one of this path and stop() that clears checking cleans the checkers up, so
			// they are cleaned up once.
			boolean cleanup = checking.getAndSet(false);
			checkerThread = null;
			try {
				if (cleanup && internalChecker != null) {
					internalChecker.cleanup();
				}
				if (cleanup && externalChecker != null) {
					externalChecker.cleanup();
				}
			} finally {
				if (logger.isDebugEnabled()) {
					logger.debug("DHT node health checker exits.");
				}
			}
		}
	}

	/**
	 * Returns true if the state is stale.
	 * <p>
	 * {@link #lastHealthyTime} must be maintained up-to-date. See
	 * {@link #markHealthy()}.
	 * 
	 */
	private boolean isStale() {
		long now = System.currentTimeMillis();
		// Example: last mark at t=0 and now=150001 gives stale; now=150000 does not.
		if (now - lastHealthyTime > STALE_TIMEOUT_MS) {
			return true;
		}
		return false;
	}

	public void stop() {
		running = false;
		// Only the caller that flips checking from true to false interrupts and cleans up, so
		// cleanup is not repeated by stop().
		if (checking.compareAndSet(true, false)) {
			try {
				if (checkerThread != null) {
					checkerThread.interrupt();
				}
			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("cleanup error", e);
				}
			}
			this.cleanupCheckers();
		}
	}

	private void registerHandlers() {
		if (internalChecker != null) {
			internalChecker.setHost(messageHandler);
		}
		if (externalChecker != null) {
			externalChecker.setHost(messageHandler);
		}
	}

	private void cleanupCheckers() {
		try {
			if (internalChecker != null) {
				internalChecker.cleanup();
			}
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("cleanup error", e);
			}
		}
		try {
			if (externalChecker != null) {
				externalChecker.cleanup();
			}
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("cleanup error", e);
			}
		}
	}
}
