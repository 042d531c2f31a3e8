/*
 * Runs one headless client session over a web socket: TransactionComm reports connection events
 * through the onComm callbacks, and a reply with management code 10 delivers the session ID, after
 * which the encrypted password is sent and the session becomes OPEN. Outgoing property changes are
 * coalesced and sent from the worker thread as serial-numbered transactions, kept until the server
 * acknowledges them so a reconnect can resend any the server missed, while incoming serials are
 * checked against receiveSerial. A close either pauses the session for a later reconnect or
 * disposes of it, with sessionMode and the statistics tracking each step.
 */
package com.galvedor.test.client;

import com.galvedor.GConstants;
import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.ServerConstants;
import com.galvedor.SessionInfo;
import com.galvedor.Utilities;
import com.galvedor.Worker;
import com.galvedor.WorkerTask;
import com.galvedor.comm.GCloseCodes;
import com.galvedor.comm.GManagementConstants;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.TransactionCommListener;
import com.galvedor.comm.session.ISessionTransMgr;
import com.galvedor.comm.statistics.SessionConnectionStatistics;
import com.galvedor.comm.statistics.SessionStatistics;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.nio.WebSocketException;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.IPropMgrOwner;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.SSLCommProps;
import com.galvedor.prop.SocketCommProps;
import com.galvedor.prop.TransactionCommProps;
import com.galvedor.prop.ui.UIContextMenu;
import com.galvedor.server.client.DHKey;
import com.galvedor.virtual.ThreadGroupType;
import com.galvedor.virtual.VirtualThreadGroup;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.net.ssl.SSLEngine;

/**
 * Client session without a user interface, connecting to a server over a web socket.
 */
public class NonUIClient implements GConstants, GManagementConstants, TransactionCommListener, ISessionTransMgr, EventListener, IPropMgrOwner
{
    /**
     * Receives onClientDisposed when disposal completes, and supplies the initial settings, the
     * property factory and its own disposed flag, which is checked before connecting.
     */
    private final ClientManager clientManager;
    private final SessionInfo sessionInfo;
    /**
     * Named after the client name and session context; the worker thread is started inside it.
     */
    private final VirtualThreadGroup threadGroup;
    private final Worker worker;
    /**
     * Started in the constructor, so the worker runs from construction on; posted tasks such as
     * the one calling sendUIChanges run on this thread.
     */
    private final Thread workerThread;
    /**
     * Replaced with a fresh instance on each successful reconnect, chained to the previous one
     * through setReconnected, so callers holding an old instance no longer see updates.
     */
    private SessionStatistics stats = new SessionStatistics();
    /**
     * Insertion-ordered and free of duplicates; every method here that touches it holds its
     * monitor.
     */
    private final LinkedHashSet<DestinationServer> destinations = new LinkedHashSet<>();
    private Iterator<DestinationServer> destinationIterator; // cycles through the destinations on each connect

    private int connectFailures; // reset to zero upon connection, incremented upon each failure while connecting
    /**
     * Chosen from destinations on a fresh connect and reused unchanged by reconnect.
     */
    private DestinationServer destination; // destination to use for current connection
    /**
     * Changed only through setSessionMode, which fires onSessionModeChanged when the value
     * actually changes.
     */
    private SessionMode sessionMode;
    /**
     * Assigned by management code 10 from the server; null before that and cleared on each fresh
     * connect. Reconnect requires it.
     */
    private String sessionId;
    /**
     * Dormant time sent by the server, zero until assigned; while zero, a pause disposes of the
     * session instead of calling onPaused.
     */
    private long maxDormTime;
    private long lastFailureTime; // time of the last connection failure, zero when none
    /**
     * Current connection; it may be closed yet still set, which openConnection checks before
     * opening another.
     */
    private TransactionComm comm;

    // Re-connectivity states
    private int sendSerial;
    /**
     * Oldest serial not yet acknowledged by the server; cleanupSendTransactions advances it.
     */
    private int sendAckSerial;
    /**
     * Serial expected on the next numbered incoming transaction; also sent on reconnect so the
     * server knows where this client stands.
     */
    private int receiveSerial;
    /**
     * Sent normal transactions by serial, kept until acknowledged through management code 252 so
     * processReconnect can resend them. Guarded by its own monitor.
     */
    private final HashMap<Integer, SendTransaction> sentTransactions = new HashMap<>(20);

    private boolean closedByRemote; // signals that the connection is closed after remote's explicit request
    /**
     * True from the moment a send task is posted to the worker until that task starts, so a burst
     * of events queues only one task.
     */
    private boolean postPending;
    private boolean verbose;
    /**
     * Passed to TransactionCommProps on each connect; the constructor replaces these initial
     * values with the manager's.
     */
    private int cacheLow = 8;
    private int cacheHigh = 100;
    private int cacheInterval = 700;
    private SSLCommProps sslProps;
    /**
     * Created on each fresh connect; its public key travels in the URI, and the key received with
     * code 10 completes it for encrypting the password.
     */
    private DHKey dhKey;
    private String appId;
    private String language;
    private String userId;
    private String password;
    /**
     * Recreated on every openConnection with this object as owner.
     */
    private PropMgr propMgr;
    /**
     * Root of the property tree, set by normal transaction code 0 and null before it; sends are
     * skipped while it is null or disposed.
     */
    private ClientProps rootProp;
    /**
     * Set under the instance lock by doDispose and never cleared.
     */
    private boolean disposed;
    /**
     * Null when not busy; replaced on each busy-state transaction.
     */
    private BusyState busyState;
    private int busyId;

    /**
     * Copies settings from the manager, then creates the session context, thread group and worker
     * and starts the worker thread before entering INIT. Example: a null name in a subclass named
     * MyClient gives the threads the names MyClient-ctx and MyClient-Worker-ctx, ctx being the
     * context ID.
     */
    public NonUIClient(ClientManager clientManager, String name, DestinationServer... destinations) throws IOException
    {
        this.clientManager = clientManager;
        this.destinations.addAll(List.of(destinations));
        this.verbose = clientManager.isVerbose();
        cacheLow = clientManager.cacheMinLength;
        cacheHigh = clientManager.cacheMaxLength;
        cacheInterval = clientManager.cacheCount;
        appId = clientManager.appId;
        language = clientManager.language;
        userId = clientManager.userId;
        password = clientManager.password;

        // A fresh context ID per client, used in the thread names to keep them distinct.
        final long sessionCtx = SessionInfo.getNextID();
        sessionInfo = new SessionInfo(sessionCtx, null, null);
        if (name == null) {
            // Falls back to the simple name of the runtime class, e.g. com.a.B becomes B.
            name = this.getClass().getName();
            name = name.substring(name.lastIndexOf('.') + 1);
        }
        threadGroup = new VirtualThreadGroup(ThreadGroupType.CLIENT_SESSION, name + '-' + sessionCtx, sessionInfo);
        worker = new Worker(sessionInfo);
        worker.setVerbose(verbose);
        sessionInfo.setWorker(worker);
        workerThread = threadGroup.startThread(worker::process, name + "-Worker-" + sessionCtx);

        setSessionMode(SessionMode.INIT);
    }

    public final boolean isVerbose()
    {
        return verbose;
    }

    public final void setVerbose(boolean on)
    {
        verbose = on;
    }

    public final boolean isDisposed()
    {
        return disposed;
    }

    public final void dispose()
    {
        doDispose(false);
    }

    /**
     * doAbort lets a second call proceed after an earlier dispose, e.g. to close hard a connection
     * still closing gracefully. With no connection or an already closed one, the manager is told
     * at once; with an abort the connection is closed and the manager told; otherwise a close
     * frame is sent and onCommClosed completes the disposal when the close arrives.
     */
    public final void doDispose(boolean doAbort)
    {
        // Check and set form one step under the lock, so only the first plain dispose gets past
        // it.
        synchronized (this) {
            if (disposed && !doAbort) return;
            disposed = true;
        }
        lastFailureTime = 0;
        log(3, "doDispose: doAbort = " + doAbort);
        if (rootProp != null) rootProp.dispose();
        // Read once into a local so all branches see the same connection even if comm is
        // reassigned meanwhile.
        final var conn = comm;
        if (conn != null) {
            worker.dispose();
            if (conn.isClosed()) {
                stats.setClosed(SessionConnectionStatistics.State.DISPOSED);
                setSessionMode(SessionMode.DISPOSED);
                clientManager.onClientDisposed(this);
            }
            else if (doAbort && !conn.isClosed()) {
                stats.setClosed(SessionConnectionStatistics.State.DISPOSED_ABORT);
                setSessionMode(SessionMode.DISPOSED);
                conn.close();
                clientManager.onClientDisposed(this);
            }
            else { // graceful close
                // The mode stays CLOSING rather than DISPOSED, so onCommClosed later finds it not
                // yet DISPOSED and notifies the manager then.
                stats.setClosed(SessionConnectionStatistics.State.CLOSING);
                setSessionMode(SessionMode.CLOSING);
                conn.close(1000, "Disposed " + threadGroup.getName());
            }
        }
        else { // never connected: nothing to close
            worker.dispose();
            setSessionMode(SessionMode.DISPOSED);
            clientManager.onClientDisposed(this);
        }
    }

    /**
     * Types 1 and 2 are always logged, higher types only while verbose; e.g. type 7 trace lines
     * appear only in verbose mode. Once known, the session ID prefixes each message.
     */
    protected void log(int type, String format, Object... objects)
    {
        if (verbose || type <= 2) {
            if (sessionId != null) format = sessionId + ": " + format;
            ILog.log(type, this.getClass(), format, objects);
        }
    }

    /**
     * Called after a close that pauses the session.
     */
    private void handlePause()
    {
        if (maxDormTime > 0) {
            log(2, "onPause: dormTime = " + Utilities.formatEnglishDuration(maxDormTime));
            onPaused(maxDormTime);
        }
        else {
            log(2, "onPause: dormTime not specified, disposing of session");
            dispose();
        }
    }

    /**
     * Hook for subclasses, called with the dormant time when a paused session may reconnect later;
     * empty here.
     */
    protected void onPaused(long dur)
    {
    }

    /**
     * Since reconnect replaces the statistics, this returns the instance current at the time of
     * the call.
     */
    public final SessionStatistics getSessionStatistics()
    {
        return stats;
    }

    /**
     * Returns a snapshot array, in insertion order, taken under the set's lock.
     */
    public final DestinationServer[] getDestinations()
    {
        synchronized (destinations) {
            return destinations.toArray(new DestinationServer[destinations.size()]);
        }
    }

    /**
     * Returns false when an equal destination is already present.
     */
    public final boolean addDestination(DestinationServer dest)
    {
        synchronized (destinations) {
            return destinations.add(dest);
        }
    }

    /**
     * A zero cacheInterval disables caching by zeroing both limits whatever the other arguments
     * are. Otherwise cacheLow must be at least 7, cacheHigh above cacheLow and at most 1024, and
     * cacheInterval from 10 to 2048; e.g. (8, 100, 700) is accepted, while (8, 8, 700) throws. The
     * values take effect on the next openConnection.
     */
    public final void setWriteCacheParams(int cacheLow, int cacheHigh, int cacheInterval)
    {
        if (cacheInterval == 0) {
            cacheHigh = cacheLow = 0;
        }
        else if (cacheHigh <= cacheLow || cacheLow < 7 || cacheHigh > 1024 || cacheInterval < 10 || cacheInterval > 2048) {
            throw new IllegalArgumentException("Arguments not valid");
        }
        this.cacheLow = cacheLow;
        this.cacheHigh = cacheHigh;
        this.cacheInterval = cacheInterval;
    }

    protected final void setSSLProperties(final SSLCommProps props)
    {
        // Keeps props.clone() rather than the caller's object; null makes openConnection build SSL
        // settings itself for secure destinations.
        sslProps = (props != null) ? props.clone() : null;
    }

    protected final SSLCommProps getSSLProperties()
    {
        return sslProps;
    }

    /**
     * Builds default settings for a secure destination: web-socket socket settings with the
     * destination's host, port and security flag, to which strong-cipher SSL settings are added as
     * a child. Only the SSL settings object is returned.
     */
    protected SSLCommProps createSSLProps(final DestinationServer dest)
    {
        final SocketCommProps socketProps = new SocketCommProps(Atom.WEBSOCKET);
        socketProps.setHost(dest.getHostName());
        socketProps.setPort(dest.getPort());
        socketProps.setSecure(dest.isSecure());
        socketProps.setWebSocket(true);
        socketProps.setVerbose(verbose);

        final SSLCommProps sslProps = new SSLCommProps(Atom.SYSTEM);
        sslProps.setStrongCipher(true);
        socketProps.addProp2(sslProps);
        return sslProps;
    }

    /**
     * Applies the destination to settings given through setSSLProperties; they must contain a
     * SocketCommProps child named Atom.WEBSOCKET, or an IllegalArgumentException is thrown.
     */
    protected void configureSSLProps(final SSLCommProps props, final DestinationServer dest)
    {
        final SocketCommProps socketProps = props.getProp(Atom.WEBSOCKET, SocketCommProps.class);
        if (socketProps == null) throw new IllegalArgumentException("Child property SocketCommProps named Atom.WEBSOCKET is not found");
        socketProps.setHost(dest.getHostName());
        socketProps.setPort(dest.getPort());
        socketProps.setSecure(dest.isSecure());
        socketProps.setWebSocket(true);
        socketProps.setVerbose(verbose);
    }

    /**
     * A null appId, userId or password throws NullPointerException; an appId or userId that is
     * blank after trimming throws IllegalArgumentException. The password is kept untrimmed. The
     * language is normalized to a language tag, e.g. "en_US" becomes "en-US"; null leaves no
     * language, so the lang parameter is omitted on connect. Values apply to the next fresh
     * connect.
     */
    public final void setRequestedApp(final String appId, String lang, final String userId, final String password)
    {
        final String finalAppId = Objects.requireNonNull(appId).trim();
        final String finalUserId = Objects.requireNonNull(userId).trim();
        final String finalPwd = Objects.requireNonNull(password);
        if (finalAppId.isEmpty()) {
            throw new IllegalArgumentException("appID is empty");
        }
        if (finalUserId.isEmpty()) {
            throw new IllegalArgumentException("userID is empty");
        }
        if (lang != null) {
            lang = Locale.forLanguageTag(lang.replace('_', '-')).toLanguageTag();
        }
        this.appId = finalAppId;
        this.language = lang;
        this.userId = finalUserId;
        this.password = finalPwd;
    }

    /**
     * Returns false and fires nothing when the mode is unchanged; the hook runs after the lock is
     * released, so it does not execute while this object's monitor is held.
     */
    private boolean setSessionMode(final SessionMode mode)
    {
        synchronized (this) {
            if (sessionMode == mode) return false;
            sessionMode = mode;
        }
        onSessionModeChanged(sessionMode);
        return true;
    }

    /**
     * Hook called after each actual mode change; empty here.
     */
    protected void onSessionModeChanged(final SessionMode mode)
    {
    }

    public final SessionMode getSessionMode()
    {
        return sessionMode;
    }

    /**
     * A null state means not busy.
     */
    protected void onBusyChanged(final BusyState newState)
    {
        log(3, "Busy state: " + ((newState != null) ? "busy, reason = " + newState.msg : "not busy"));
    }

    public final BusyState getBusyState()
    {
        return busyState;
    }

    /**
     * Hook for normal transaction code 12; only logs here.
     */
    protected void processReloadPage()
    {
        log(2, "Reload page requested from server");
    }

    /**
     * A fresh connect to the next destination with a new session, unlike reconnect, which resumes
     * the existing session on the same destination.
     */
    public final void connect() throws UnrecoverableKeyException, KeyManagementException, NoSuchAlgorithmException,
            CertificateException, KeyStoreException, NoSuchProviderException, IOException
    {
        openConnection(false);
    }

    public final void reconnect() throws UnrecoverableKeyException, KeyManagementException, NoSuchAlgorithmException,
            CertificateException, KeyStoreException, NoSuchProviderException, IOException
    {
        openConnection(true);
    }

    /**
     * Checks run before anything is built: the manager must not be disposed, any previous
     * connection must be closed, and a reconnect needs the session ID and destination of an
     * earlier connection. The connection is opened last, and results then arrive through
     * onCommConnected, onCommError and the other callbacks.
     */
    private void openConnection(final boolean reconnect) throws UnrecoverableKeyException, KeyManagementException,
            NoSuchAlgorithmException, CertificateException, KeyStoreException, NoSuchProviderException, IOException
    {
        if (clientManager.isDisposed()) throw new IllegalStateException("ClientManager is disposed of");
        final var prevConn = comm;
        if (prevConn != null && !prevConn.isClosed()) throw new IllegalStateException("Existing connection not yet closed");
        if (reconnect) {
            if (sessionId == null || destination == null) throw new IllegalStateException("Session has never been connected and has no reconnect session ID");
        }
        else {
            synchronized (destinations) { // unlikely to be simultaneous call
                // Once every destination has been tried the iterator restarts from the first, so
                // successive connects cycle A, B, C, A and so on.
                if (destinationIterator != null && !destinationIterator.hasNext()) destinationIterator = null; // reset when run out - make more quasi-circular
                if (destinationIterator == null) {
                    destinationIterator = destinations.iterator();
                    // Thrown only when the set is empty.
                    if (!destinationIterator.hasNext()) throw new IllegalStateException("Destination servers are not defined");
                }
                destination = destinationIterator.next();
            }
        }
        // Settings created here stay in this local; settings given through setSSLProperties are
        // instead updated in place for this destination.
        SSLCommProps sslProps = this.sslProps;
        final String scheme = destination.isSecure() ? "wss://" : "ws://";
        if (destination.isSecure()) {
            if (sslProps == null) sslProps = createSSLProps(destination);
            else configureSSLProps(sslProps, destination);
        }
        String uri = scheme + destination.getHostName();
        // The port is appended only when the destination reports a non-default port.
        if (!destination.isDefaultPort()) uri += ":" + destination.getPort();

        final TransactionCommProps props = new TransactionCommProps(Atom.SYSTEM);
        props.setHost(destination.getHostName());
        props.setPort(destination.getPort());
        props.setSubProtocols(ServerConstants.WS_PROTOCOLS);
        props.doFailForUnsupportedSubProtocol(true);
        props.setVerbose(verbose);
        props.setCacheParams(cacheLow, cacheHigh, cacheInterval);

        final PropFactory pf = clientManager.getPropFactory();
        final int programType = pf.getProgramType();
        // Program type 1 gets no class-name map, 0 gets the client map, and any other value the
        // editor-server map.
        propMgr = pf.createPropertyManager(programType,
            (programType == 1) ? null :
                (programType == 0) ? pf.createClientClassNameMap(false) : pf.createEditorServerClassNameMap());
        propMgr.setOwner(this);
        if (reconnect) {
            // Tells the server the session ID and the next serial this client expects to receive.
            uri += "/iizi/app.ws?reconnect=" + sessionId + "&serial=" + receiveSerial;
            log(3, "Reconnecting to " + destination + ", URI = " + uri);
            setSessionMode(SessionMode.RECONNECTING);
        }
        else {
            uri += "/iizi/app.ws?app=" + Utilities.encodeURIComponent(appId) + "&user=" + Utilities.encodeURIComponent(userId);
            if (language != null) uri += "&lang=" + Utilities.encodeURIComponent(language);
            // The disposed check and key creation share the lock that doDispose uses, so a racing
            // dispose either stops the connect here or happens after the key exists.
            synchronized (this) {
                if (isDisposed()) throw new IllegalStateException("Client is disposed of");
                dhKey = new DHKey();
                uri += "&k=" + dhKey.getServerPublicKey(); // additional arguments DH key for password encryption
            }
            log(3, "Connecting to " + destination + ", URI = " + uri);
            setSessionMode(SessionMode.CONNECTING);
            // A fresh session forgets the old ID and starts all serial counters at 1.
            sessionId = null;
            sendSerial = 1;
            sendAckSerial = 1;
            receiveSerial = 1;
        }
        props.setRequestURI(uri);
        closedByRemote = false;
        // No SSL engine is created when sslProps is null, i.e. for a plain ws destination without
        // settings from setSSLProperties.
        final SSLEngine sslEngine = (sslProps != null) ? sslProps.createClientSSLEngine(destination.getHostName() + ':' + destination.getPort()) : null;
        // comm is replaced before open, so callbacks and the closed check of a later
        // openConnection refer to this new connection.
        comm = new TransactionComm(props, worker, this, sslEngine);
        comm.open();
    }

    @Override
    public final void onEvent(final GEvent event)
    {
        if (!event.isRemoteInduced()) triggerPostEventProcessing();
    }

    @Override
    public final PropCnr getRootProp()
    {
        return rootProp;
    }

    /**
     * Coalesces bursts of events: while a post is pending further calls return at once, and the
     * single task sends the changes collected by then.
     */
    protected final void triggerPostEventProcessing()
    {
        synchronized (this) {
            // Only one post may be pending at a time
            if (postPending) return;
            postPending = true;
        }
        worker.post(new WorkerTask<Void, Void, Void>()
        { // sends the changes from the worker thread
            public Void execute(final Void dat1, final Void dat2) throws Exception
            {
                sendUIChanges();
                return null;
            }
        });
    }

    /**
     * Runs on the worker thread. Nothing is sent unless a connection is up, the property tree
     * exists and the mode is OPEN; the transitions to OPEN trigger another post afterwards.
     */
    private void sendUIChanges()
    {
        // Cleared first, so events arriving while this send runs post a new task rather than being
        // dropped.
        synchronized (this) { // post no longer pending, so further events during processing are handled in turn
            postPending = false;
        }
        final var conn = comm;
        final PropCnr rootProp = this.rootProp;
        if (conn == null || !conn.isConnected() || rootProp == null || rootProp.isDisposed()) return;
        final SessionMode mode = sessionMode;
        if (mode != SessionMode.OPEN) {
            log(2, "sendUIChangesToServer: ignored, session mode = " + mode);
            return;
        }
        try {
            final SendTransaction trans = propMgr.getSendTransaction(conn);
            if (trans != null) {
                try {
                    final int serial;
                    // Serial assignment and storage happen under one lock. Example: after serial
                    // 65535 the counter wraps to 1, never 0, because zero marks management
                    // transactions.
                    synchronized (sentTransactions) {
                        serial = sendSerial;
                        if (++sendSerial > 65535) sendSerial = 1;
                        // Stored before sending so a transaction lost with a broken connection can
                        // still be resent after a reconnect.
                        sentTransactions.put(serial, trans); // add the anticipated transaction serial to send-queue
                    }
                    log(7, "sendUIChangesToServer: nothing to send, ignored");
                    conn.send(trans, serial, propMgr.useWebSocketBinaryFrameCompression());
                    stats.onSent(trans);
                }
                catch (final IOException e) {
                    log(1, "Failed sending transaction: " + e.getMessage(), e);
                }
            }
            else {
                log(7, "sendUIChangesToServer: nothing to send, ignored");
            }
        }
        catch (final Throwable t) {
            // Any failure while building or sending is only logged; the session mode is left
            // unchanged.
            log(1, "sendUIChangesToServer error", t);
        }
    }

    /**
     * Schedules the same coalesced send as a local event.
     */
    public final void onRemoteEventQueued()
    {
        log(7, "onRemoteEventQueued, triggering post event processing");
        triggerPostEventProcessing();
    }

    /**
     * Always returns an empty string here; subclasses may override.
     */
    public String getClientContextMenuReference(final UIContextMenu contextMenu)
    {
        log(7, "getClientContextMenuReference: contextMenu = " + contextMenu);
        return "";
    }

    /**
     * Only CONNECTING and RECONNECTING are expected; any other mode aborts the client. A first
     * connect marks the existing statistics connected, while a reconnect starts new statistics
     * linked to the previous ones. The mode becomes OPEN_CONNECT or OPEN_RECONNECT; OPEN follows
     * only after the code 10 or code 11 handshake.
     */
    @Override
    public final void onCommConnected(final TransactionComm comm)
    {
        SessionMode newMode;
        final SessionMode mode = sessionMode;
        switch (mode) {
            case CONNECTING:
                stats.setConnected();
                newMode = SessionMode.OPEN_CONNECT;
                // Compression is turned on in the property manager only when the connection
                // reports support for it.
                if (comm.isCompressionSupported()) propMgr.enableWebSocketBinaryFrameCompression();
                break;
            case RECONNECTING:
                final SessionStatistics previous = stats;
                stats = new SessionStatistics();
                stats.setReconnected(previous);
                newMode = SessionMode.OPEN_RECONNECT;
                break;
            default:
                log(1, "Invalid mode = " + mode + ": ABORTING CLIENT");
                doDispose(true);
                return;
        }
        this.comm = comm;
        // A successful connect ends any run of failures.
        connectFailures = 0;
        setSessionMode(newMode);
    }

    @Override
    public final void onCommData(final TransactionComm comm, final ReadTransaction trans, final int compressedSize)
    {
        // Statistics are updated before processing, so transactions that fail are counted too.
        stats.onReceived(trans);
        log(7, "onCommData: size = " + trans.getTotalReadSize() + ", compressedSize = " + compressedSize);
        processTransaction(trans);
    }

    @Override
    public final void onCommHeartBeat(final TransactionComm conn, final long pingRespTimeNanos)
    {
        stats.setHeartBeatDuration(pingRespTimeNanos);
        log(7, "onCommHeartBeat: duration = " + pingRespTimeNanos + " nanoseconds");
    }

    @Override
    public final void onCommTimeout(final TransactionComm conn, final boolean readTimeout)
    {
        // BROKEN is recorded before closing; when onCommClosed later reads BROKEN as the current
        // state, it returns without pausing or disposing.
        lastFailureTime = System.currentTimeMillis();
        stats.setClosed(SessionConnectionStatistics.State.BROKEN);
        log(2, "onCommTimeout: isReadTimeout = " + readTimeout + ", closing connection");
        conn.close(1008, (readTimeout ? "Read" : "Send") + " timeout");
    }

    @Override
    public final void onCommError(final TransactionComm conn, final Throwable cause)
    {
        // Only failures during a fresh connect are counted; onCommConnected resets the count to
        // zero.
        if (sessionMode == SessionMode.CONNECTING) ++connectFailures;
        lastFailureTime = System.currentTimeMillis();
        stats.setClosed(SessionConnectionStatistics.State.DISPOSED);
        if (cause instanceof WebSocketException) {
            log(2, "onCommError: " + cause.getMessage());
        }
        else {
            log(2, "onCommError:", cause);
        }
        // The mode turns CLOSED before the close; onCommClosed then decides between pause and
        // dispose from the close code, since the state recorded here is neither BROKEN nor PAUSED.
        setSessionMode(SessionMode.CLOSED);
        conn.close();
    }

    @Override
    public final void onCommClosing(final TransactionComm conn)
    {
        log(3, "onCommClosing");
    }

    @Override
    public final void onCommClosed(final TransactionComm conn, final int code, final String message)
    {
        final String codeDescription = GCloseCodes.getCloseCodeDescription(code);
        log(3, "onCommClosed: code [" + code + "] " + codeDescription + ", reason = \"" + message + "\"");
        // A close that follows a dispose ends here, and completes a graceful one. The manager is
        // notified here only while the mode is not yet DISPOSED, so it hears of the disposal once.
        if (disposed) {
            if (sessionMode != SessionMode.DISPOSED) {
                lastFailureTime = 0;
                stats.setClosed(SessionConnectionStatistics.State.DISPOSED);
                setSessionMode(SessionMode.DISPOSED);
                clientManager.onClientDisposed(this);
            }
            return;
        }
        if (closedByRemote) { // Closed by remote via explicit request
            log(3, "Session is disposed due to connection closure upon remote request, close code  [" + code + "] " + codeDescription);
            dispose();
            return;
        }
        synchronized (this) {
            // The statistics state is read under the instance lock.
            final SessionConnectionStatistics.State currentStats = stats.getCurrentState();
            if (currentStats == SessionConnectionStatistics.State.BROKEN || currentStats == SessionConnectionStatistics.State.PAUSED) { // already broken or paused, so ignored
                log(3, "Connection closed: " + currentStats.toString().toLowerCase());
                return;
            }
        }
        final String description = (codeDescription != null) ? codeDescription : "";
        // Pause for code 4000 and for codes between 1003 and 4000, dispose otherwise
        if (code == GCloseCodes.PAUSED || (1003 < code && code < 4000)) {
            log(3, "Connection paused due to connection closure [" + code + "] " + description);
            stats.setClosed(SessionConnectionStatistics.State.PAUSED);
            setSessionMode(SessionMode.PAUSED);
            // Closes the connection from this side as well before handling the pause.
            conn.close();
            handlePause();
        }
        else {
            log(3, "Connection closed [" + code + "] " + description);
            dispose();
        }
    }

    /**
     * Each incoming transaction starts with an unsigned short serial. Zero marks an unnumbered
     * management transaction; any other serial must equal receiveSerial exactly, and a gap or
     * repeat aborts the session, as does any exception. Example: with receiveSerial 65535 an
     * incoming 65535 is accepted and the next expected serial wraps to 1.
     */
    private void processTransaction(final ReadTransaction trans)
    {
        log(7, "-> processTransaction: size = " + trans.getTotalReadSize());
        try {
            final int serial = trans.readUShort();
            if (serial == 0) {
                processManagementTransaction(trans);
            }
            else {
                log(7, "-- processTransaction: serial = " + Utilities.toUnsignedHex(serial, 4));
                if (serial != receiveSerial) {
                    log(1, "Invalid serial received, expected " + receiveSerial + " but got " + serial);
                    doDispose(true);
                    return;
                }
                // The counter advances before the mode check, so a rejected transaction has still
                // consumed its serial; the session is aborted in that case anyway.
                if (++receiveSerial > 65535) receiveSerial = 1;
                // While reconnecting only management transactions, including re-sent ones wrapped
                // in code 12, are accepted.
                if (sessionMode == SessionMode.OPEN_RECONNECT) {
                    log(1, "Invalid normal transaction code " + trans.getByte() + " received during reconnection phase, aborting session, serial = " + serial);
                    doDispose(true);
                    return;
                }
                processNormalTransaction(trans);
            }
            // Leftover bytes are only logged, not treated as an error.
            int remaining = trans.getRemainingReadSize();
            if (remaining > 0) log(2, "Remaining data after transaction processing: size = " + remaining);
        }
        catch (final Throwable t) {
            log(1, "Failed processTransaction", t);
            doDispose(true);
        }
        finally {
            log(7, "<- processTransaction");
        }
    }

    /**
     * Management transactions begin with code 127 followed by the sub-code, the layout
     * processManagementTransaction expects.
     */
    private SendTransaction newManagementTransaction(final int code)
    {
        final SendTransaction trans = new SendTransaction();
        trans.appendByte(127); // management transaction code
        trans.appendByte(code);
        return trans;
    }

    /**
     * Sends the current time in a ping; the pong handler takes the time carried back and computes
     * the round trip. Returns false when sending failed.
     */
    public boolean requestPingPong()
    {
        final long time = System.currentTimeMillis();
        log(7, "requestPingPong at " + Utilities.formatDate(time));
        final var msg = newManagementTransaction(250); // ping
        msg.appendLong64(time);
        return sendManagement(msg, "Ping");
    }

    /**
     * Example: a pong carrying 1000 that arrives at 1250 reports a duration of 250 milliseconds.
     */
    protected void onPong(long time, long duration)
    {
        log(7, "Pong received at " + Utilities.formatDate(time) + ", round-trip duration = " + Utilities.formatEnglishDuration(duration));
    }

    /**
     * Management messages go out with serial 0 and are not stored in sentTransactions, so a
     * reconnect never resends them. A send failure marks the statistics BROKEN and returns false
     * instead of throwing.
     */
    private boolean sendManagement(final SendTransaction msg, final String name)
    {
        try {
            comm.send(msg, 0, propMgr.useWebSocketBinaryFrameCompression());
            stats.onSent(msg);
            return true;
        }
        catch (final IOException e) {
            log(1, "Failed sendManagementTransaction: " + name, e);
            stats.setClosed(SessionConnectionStatistics.State.BROKEN);
            return false;
        }
    }

    /**
     * Drops acknowledged transactions from sendAckSerial up to but excluding ref, wrapping after
     * 65535. Example: with sendAckSerial 3 and ref 6, serials 3, 4 and 5 are removed and
     * sendAckSerial becomes 6. A serial missing from the map stops the cleanup there.
     */
    private void cleanupSendTransactions(int ref)
    {
        int initialRef;
        int count;
        synchronized (sentTransactions) {
            initialRef = sendAckSerial;
            while (sendAckSerial != ref) {
                if (sentTransactions.remove(sendAckSerial) == null) {
                    log(1, "Send-queued transaction serial " + sendAckSerial + " not present!");
                    break;
                }
                if (++sendAckSerial > 65535) sendAckSerial = 1;
            }
            count = sentTransactions.size();
        }
        log(7, "cleanupSendTrans: from " + initialRef + " to " + ref + ", remaining count = " + count);
    }

    /**
     * The first byte must be the management code 127, otherwise the session is aborted; the next
     * byte selects the handler, and an unknown sub-code also aborts.
     */
    private void processManagementTransaction(final ReadTransaction trans)
    {
        final int m = trans.readByte();
        if (m != 127) {
            log(1, "Expected management transaction, got transaction code = " + m);
            doDispose(true);
            return;
        }
        final int code = trans.readByte();
        switch (code) {
            case 12: { // re-sent transaction
                log(5, "Re-send transactions: size = " + trans.getRemainingReadSize());
                // A re-sent transaction was numbered when first sent, so it consumes the next
                // receive serial even though it arrives under serial 0.
                if (++receiveSerial > 65535) receiveSerial = 1;
                final var inner = trans.readTransaction();
                final int innerCode = inner.getByte();
                // The wrapped transaction's first byte decides whether it is handled as management
                // or normal; a wrapped management transaction is processed by this same method.
                if (innerCode == 127) {
                    processManagementTransaction(inner);
                }
                else {
                    processNormalTransaction(inner);
                }
                break;
            }
            case 10: { // A new session created
                // Read order is session ID, dormant time, then 32 bytes of key, which is the order
                // the server's message must follow.
                sessionId = trans.readString();
                // The value read is multiplied by 1000 before being stored and formatted as a
                // duration, e.g. 30 becomes 30000.
                maxDormTime = trans.readUnsigned() * 1000;
                lastFailureTime = 0;
                log(3, "New connection accepted: Session ID assigned = " + sessionId + ", max dorm-time = " + Utilities.formatEnglishDuration(maxDormTime));
                dhKey.assignClientPublicKey(Utilities.toHex(trans.readBytes(32)));
                // Example of the padding below: a 10-character password becomes 12 with the tabs,
                // and 26 rounds adding one random character on each side bring it to exactly 64;
                // an odd length ends at 65. Random characters have codes from 32 to 127.
                final SecureRandom sr = Utilities.getSecureRandom();
                // Pad the password with random printable characters on both sides
                String pwd = '\t' + password + '\t';
                while (pwd.length() < 64) pwd = (char) (sr.nextInt(96) + 32) + pwd + (char) (sr.nextInt(96) + 32);
                // Sub-code 14 carries the encrypted password; a failure to encrypt aborts the
                // session.
                final SendTransaction msg = newManagementTransaction(14);
                try {
                    dhKey.encrypt(pwd.getBytes(Utilities.UTF8), msg);
                }
                catch (final Exception e) {
                    log(1, "Failed dhKey.encrypt: disposing of session", e);
                    doDispose(true);
                    return;
                }
                // The session becomes OPEN only once the encrypted password has actually been
                // sent; changes collected meanwhile are sent then.
                if (sendManagement(msg, "Send encryped password")) {
                    setSessionMode(SessionMode.OPEN);
                    triggerPostEventProcessing();
                }
                break;
            }
            case 11: { // server reconnected
                processReconnect(trans);
                break;
            }
            case 250: { // The other side is asking for acknowledgement, respond with pong
                final long time = trans.readLong64();
                log(7, "PING received, responding with PONG: start time = " + Utilities.formatDate(time));
                final var msg = newManagementTransaction(251);
                msg.appendLong64(time);
                // Sent with serial 0; a send failure only marks the statistics.
                sendManagement(msg, "Pong");
                break;
            }
            case 251: { // pong
                final long now = System.currentTimeMillis(), time = trans.readLong64();
                onPong(now, now - time);
                break;
            }
            case 252: { // All sends until reference've been received correctly and can be discarded from the send-queue
                // ref is exclusive: the cleanup stops at it.
                final int ref = trans.readUShort();
                cleanupSendTransactions(ref);
                break;
            }
            default:
                log(1, "Invalid management transaction sub-code = " + code);
                doDispose(true);
        }
    }

    /**
     * Reads the server's next expected serial and a count that only affects logging and the check
     * whether anything is missing. Every stored transaction from ref up to but excluding
     * sendSerial is resent, each wrapped in management code 12, then code 11 confirms and the mode
     * turns OPEN. A missing stored transaction aborts; a failed send returns without changing the
     * mode.
     */
    private void processReconnect(final ReadTransaction trans)
    {
        int ref = trans.readUShort();
        int expectedRead = trans.readUnsigned();
        // Example: ref 5 and sendSerial 8 give 3, serials 5, 6 and 7; across the wrap, ref 65534
        // and sendSerial 2 give 65535 - 65534 + 2 = 3, serials 65534, 65535 and 1.
        int expectedWrite = (sendSerial >= ref) ? (sendSerial - ref) : (65535 - ref + sendSerial);
        if (expectedRead + expectedWrite > 0) {
            log(2, "Server reconnect: Expect " + expectedRead + " receive-transaction lost, next server serial = " + ref
                + ", current = " + sendSerial + ": required to re-send " + expectedWrite + " transactions");
            if (expectedWrite > 0) {
                log(7, "Re-sending " + expectedWrite + " transactions to server");
                // Runs exactly expectedWrite times, advancing ref with the same wrap to 1 after
                // 65535.
                do {
                    final SendTransaction sent = sentTransactions.get(ref);
                    if (sent == null) {
                        log(1, "Send-queued transaction serial " + ref + " not found, disposing of session");
                        doDispose(true);
                        return;
                    }
                    log(7, "Resending transaction serial " + ref + ", size = " + sent.getTotalSendSize());
                    final var msg = newManagementTransaction(12);
                    msg.append(sent);
                    if (!sendManagement(msg, "resend transaction serial " + ref)) return;
                    if (++ref > 65535) ref = 1;
                }
                while (--expectedWrite > 0);
            }
        }
        else {
            log(3, "Server reconnected: no missing transactions");
        }
        // The mode turns OPEN only once the confirmation has been sent; changes gathered meanwhile
        // are sent next.
        if (sendManagement(newManagementTransaction(11), "reconnection")) {
            log(3, "Successful reconnection");
            setSessionMode(SessionMode.OPEN);
            triggerPostEventProcessing();
        }
    }

    /**
     * Dispatches on the first byte; an unknown code aborts the session. Code 0 replaces rootProp
     * with a freshly read tree, to which later updates with code 3 are applied.
     */
    private void processNormalTransaction(final ReadTransaction norm)
    {
        final int typ = norm.readByte();
        switch (typ) {
            case 0: // property manager data
                rootProp = propMgr.readPropMgrData(norm);
                break;
            case 3: { // update
                propMgr.processUpdateTrans(rootProp, norm);
                break;
            }
            case 6: // remove event
                propMgr.processRemoveEvent(norm);
                break;
            case 8: // install resource
                processInstallResource(norm);
                break;
            case 7: // download resources
                processDownloadResources(norm);
                break;
            case 126: // display message
                // Arguments are evaluated left to right, so the severity byte is read first, then
                // the topic, then the text.
                processDisplayMessage(norm.readByte(), norm.readString(), norm.readString());
                break;
            case 10: // busy state
                processBusyState(norm);
                break;
            case 12: // reload page
                processReloadPage();
                break;
            default:
                log(1, "Invalid transaction code = " + typ + ", disposing of session");
                doDispose(true);
        }
    }

    /**
     * Hook for subclasses; the data is not read here, so its bytes are reported by
     * processTransaction as remaining.
     */
    protected void processInstallResource(final ReadTransaction resTrans)
    {
        log(2, "processInstallResource: unhandled!");
    }

    /**
     * Hook for subclasses; as with resource installation, unread bytes show up as remaining data
     * in processTransaction.
     */
    protected void processDownloadResources(final ReadTransaction resTrans)
    {
        log(2, "processDownloadResources: unhandled!");
    }

    /**
     * Override processing displayed messages received from server.
     *
     * @param severity 0 for information, 1 for warning, 2 for error, 0xff for no severity prefix.
     * @param topic    the topic, prefixed to the message when not empty.
     * @param text     the message text to be displayed to user, empty to remove the displayed message.
     */
    protected void processDisplayMessage(final int severity, final String topic, final String text)
    {
        if (text.isEmpty()) {
            log(3, "Remove displayed message");
        }
        else {
            String prefix;
            switch (severity) {
                // 255 drops the prefix; values other than 0, 1, 2 and 255 get a prefix naming the
                // number.
                case 255:
                    prefix = "";
                    break;
                case 0:
                    prefix = "INFORMATION: ";
                    break;
                case 1:
                    prefix = "WARNING: ";
                    break;
                case 2:
                    prefix = "ERROR: ";
                    break;
                default:
                    prefix = "UNKNOWN SEVERITY " + severity + ": ";
                    break;
            }
            // Example: severity 1, topic "Net" and text "slow" log "Net - WARNING: slow"; with an
            // empty topic it is "WARNING: slow". A null topic or text throws NullPointerException.
            log(3, "Displayed message - " + ((topic.isEmpty()) ? prefix + text : topic + " - " + prefix + text));
        }
    }

    /**
     * busyId is stored from every busy-state transaction. Only a busy state carries reason, offset
     * and color; otherwise the defaults -2 and -1 stay and busyState becomes null. The color is
     * the byte read minus one, so 0 yields -1, the same as the not-busy default. onBusyChanged is
     * called for every such transaction, even when the state is unchanged.
     */
    private void processBusyState(final ReadTransaction norm)
    {
        busyId = norm.readUShort();
        final boolean isBusy = norm.readBoolean();
        String reason = null;
        int waitBtnOffsY = -2;
        int color = -1; // see BusyState for additional description
        if (isBusy) {
            reason = norm.readString();
            waitBtnOffsY = norm.readSigned();
            color = norm.readByte() - 1; // see BusyState for additional description
        }
        busyState = isBusy ? new BusyState(reason, waitBtnOffsY, color) : null;
        onBusyChanged(busyState);
    }
}
