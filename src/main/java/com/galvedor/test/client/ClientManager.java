/*
 * Process-wide singleton that holds shared client settings and tracks every NonUIClient it
 * creates. The settings are verbosity, write-cache limits, transaction queue size and the
 * requested application with its credentials. createDefaultClient adds each client to clientList,
 * and onClientDisposed removes it again and wakes any thread waiting in dispose. Two monitors are
 * used: the instance monitor guards the change of the disposed flag, while clientList's own
 * monitor guards the list and its wait/notify handshake.
 */
package com.galvedor.test.client;

import com.galvedor.prop.PropFactory;
import com.galvedor.virtual.ThreadGroupType;
import com.galvedor.virtual.VirtualThreadGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class ClientManager {
	private static final Object INSTANCE_LOCK = new Object();
	/**
	 * Volatile is what makes the double-checked locking in getInstance work: a thread that sees a
	 * non-null value also sees a fully constructed manager.
	 */
	private static volatile ClientManager instance;
	private final PropFactory propFactory;
	private boolean disposed;
	private boolean verbose;
	private int maxTransactionQueueSize = 10;
	private final ArrayList<NonUIClient> clientList = new ArrayList<>();
	final VirtualThreadGroup threadGroup = new VirtualThreadGroup(ThreadGroupType.CLIENT_SESSION, "ClientManager");

	int cacheMinLength = 8;
	int cacheMaxLength = 100;
	int cacheCount = 700;

	String appId;
	String language;
	String userId;
	String password;

	public static ClientManager getInstance() {
		ClientManager result = instance;
		if (result == null) {
			synchronized (INSTANCE_LOCK) {
				result = instance;
				if (result == null)
					instance = result = new ClientManager();
			}
		}
		return result;
	}

	private ClientManager() {
		propFactory = new PropFactory(0);
	}

	public PropFactory getPropFactory() {
		return propFactory;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * With the defaults (8, 100, 700) every bound passes: the minimum is at least 7, the maximum
	 * is above the minimum and at most 1024, and the count is within 10-2048.
	 */
	public void setWriteCacheParams(int minLength, int maxLength, int cacheCount) {
		// A count of 0 disables the cache and forces both lengths to 0 whatever was passed; a
		// negative count fails the range check below.
		if (cacheCount == 0)
			minLength = maxLength = 0;
		else if (maxLength <= minLength || minLength < 7 || maxLength > 1024 ||
				cacheCount < 10 || cacheCount > 2048)
			throw new IllegalArgumentException("Arguments not valid");
		this.cacheMinLength = minLength;
		this.cacheMaxLength = maxLength;
		this.cacheCount = cacheCount;
	}

	public int getCacheMinLength() {
		return cacheMinLength;
	}

	public int getCacheMaxLength() {
		return cacheMaxLength;
	}

	public int getCacheCount() {
		return cacheCount;
	}

	public void setMaxTransactionQueueSize(int size) {
		if (size < 2 || size > 100)
			throw new IllegalArgumentException("Invalid size (2-100): " + size);
		maxTransactionQueueSize = size;
	}

	public int getMaxTransactionQueueSize() {
		return maxTransactionQueueSize;
	}

	/**
	 * All arguments are checked before any field is assigned, so a rejected call leaves the
	 * previous application settings intact.
	 */
	public void setRequestedApp(String appId, String language, String userId, String password) {
		// App and user IDs are trimmed, so a value of only spaces counts as empty; the password is
		// kept exactly as given.
		appId = Objects.requireNonNull(appId).trim();
		userId = Objects.requireNonNull(userId).trim();
		password = Objects.requireNonNull(password);

		if (appId.isEmpty())
			throw new IllegalArgumentException("appID is empty");
		if (userId.isEmpty())
			throw new IllegalArgumentException("userID is empty");
		// A null language stays null; otherwise underscores become hyphens and the tag is
		// normalized, e.g. "en_US" becomes "en-US".
		if (language != null)
			language = Locale.forLanguageTag(language.replace('_', '-')).toLanguageTag();

		this.appId = appId;
		this.language = language;
		this.userId = userId;
		this.password = password;
	}

	public NonUIClient createDefaultClient(DestinationServer... ds) throws IOException {
		synchronized (this) {
			if (disposed)
				throw new IllegalStateException("ClientManager is disposed of");
		}

		// The client is built outside both locks, so dispose may run meanwhile; the second
		// disposed check disposes such a late client instead of adding it to a list nobody will
		// drain.
		NonUIClient nonUIClient = new NonUIClient(this, null, ds);
		synchronized (clientList) {
			if (disposed) {
				nonUIClient.dispose();
				throw new IllegalStateException("ClientManager is disposed of");
			}
			clientList.add(nonUIClient);
		}
		return nonUIClient;
	}

	/**
	 * Removing the client and notifying lets a thread blocked in dispose recheck whether the list
	 * is now empty.
	 */
	void onClientDisposed(NonUIClient client) {
		synchronized (clientList) {
			if (clientList.remove(client))
				clientList.notifyAll();
		}
	}

	/**
	 * Returns a snapshot, so callers can iterate while clients are being removed from the live
	 * list.
	 */
	public NonUIClient[] getClients() {
		synchronized (clientList) {
			return clientList.toArray(new NonUIClient[clientList.size()]);
		}
	}

	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * Returns -1 if the manager was already disposed, 0 once every client has left the list, or
	 * the number still present after a timeout or interrupt; a maxWaitTime of -1 waits
	 * indefinitely.
	 */
	public int dispose(long maxWaitTime) {
		synchronized (this) {
			if (disposed)
				return -1;
			disposed = true;
		}

		// Iterates a snapshot, because disposing clients changes clientList.
		for (NonUIClient client : getClients())
			client.dispose();

		long startTime = System.currentTimeMillis();
		synchronized (clientList) {
			for (; ; ) {
				if (clientList.isEmpty())
					return 0;
				try {
					// Waits in one-second slices and checks the elapsed time only after each
					// wake-up, so a 2500 ms limit returns at about 3000 ms if clients remain.
					clientList.wait(1000L);
				} catch (InterruptedException e) {
					return clientList.size();
				}
				if (maxWaitTime == -1L)
					continue;
				if (System.currentTimeMillis() - startTime > maxWaitTime)
					return clientList.size();
			}
		}
	}
}
