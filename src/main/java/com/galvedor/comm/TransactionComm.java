/*
 * Runs one WebSocket client connection on a single-thread Netty event loop and passes each of its
 * events to the listener through post(), which queues the call on the session's Worker. open()
 * builds the pipeline. The inbound handlers note each message's wire size and whether compression
 * was agreed, then Handler finishes the handshake, starts the pings and turns frames into listener
 * calls. The volatile flags connected, closed and closeSent are shared between the event loop and
 * the threads that call send() and close(). Every close of the channel ends in onClosed(), which
 * reports it and shuts the event loop group down.
 */
package com.galvedor.comm;

import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.Worker;
import com.galvedor.nio.WebSocketException;
import com.galvedor.prop.TransactionCommProps;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolConfig;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler.ClientHandshakeStateEvent;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.extensions.WebSocketClientExtensionHandler;
import io.netty.handler.codec.http.websocketx.extensions.WebSocketExtensionFilter;
import io.netty.handler.codec.http.websocketx.extensions.WebSocketExtensionFilterProvider;
import io.netty.handler.codec.http.websocketx.extensions.compression.PerMessageDeflateClientExtensionHandshaker;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.SSLEngine;

/**
 * A transaction connection: a WebSocket client on which each binary message is one transaction, its serial
 * (UShort) first. The listener is called on the session's Worker. A failed connection, or a failure to open
 * one, reaches onCommError and onCommClosed. A WebSocket ping every PING_SECONDS gives the heart beat; nothing
 * read within READ_TIMEOUT_SECONDS is a read timeout.
 */
public class TransactionComm {
	/**
	 * The first ping goes out this long after the handshake, then one at each such interval.
	 */
	private static final int PING_SECONDS = 15;
	/**
	 * Three ping intervals; a pong counts as a read, so a server that answers pings never lets
	 * this timeout fire.
	 */
	private static final int READ_TIMEOUT_SECONDS = 45;
	/**
	 * How long close(code, reason) waits for the server's close frame before it closes the channel
	 * itself.
	 */
	private static final int CLOSE_WAIT_SECONDS = 5;
	
	/**
	 * A message sent without compression.
	 */
	private static final class UncompressedFrame extends BinaryWebSocketFrame {
		/**
		 * Its class alone marks a message to send uncompressed: COMPRESSION_FILTER skips the
		 * deflate encoder for it.
		 */
		UncompressedFrame(ByteBuf data) {
			super(data);
		}
	}
	
	/**
	 * An encoder filter that returns true skips compression for that frame. The decoder never
	 * skips, so every compressed message that comes in is inflated.
	 */
	private static final WebSocketExtensionFilterProvider COMPRESSION_FILTER = new WebSocketExtensionFilterProvider() {
		@Override
		public WebSocketExtensionFilter encoderFilter() {
			return frame -> frame instanceof UncompressedFrame;
		}
		
		@Override
		public WebSocketExtensionFilter decoderFilter() {
			return WebSocketExtensionFilter.NEVER_SKIP;
		}
	};
	
	private final TransactionCommProps props;
	private final Worker worker;
	private final TransactionCommListener listener;
	private final SSLEngine sslEngine;
	/**
	 * One thread: all channel handlers and scheduled tasks run on it in order, which is why
	 * frameSize and Handler.handshakeComplete need no volatile.
	 */
	private final EventLoopGroup group = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
	private volatile Channel channel;
	private volatile boolean connected;
	private volatile boolean closed;
	private volatile boolean closeSent;
	private volatile boolean compressionSupported;
	/**
	 * 1006 (abnormal closure) is what onCommClosed reports unless a close frame was sent or read
	 * first.
	 */
	private int closeCode = 1006;
	private String closeReason = "";
	/**
	 * Written by the inbound adapter for each frame before it is decompressed, then read in
	 * channelRead0 for that same frame on the same thread.
	 */
	private int frameSize;
	
	/**
	 * @param sslEngine the client engine for wss, null for ws.
	 */
	public TransactionComm(TransactionCommProps props, Worker worker, TransactionCommListener listener, SSLEngine sslEngine) {
		this.props = props;
		this.worker = worker;
		this.listener = listener;
		this.sslEngine = sslEngine;
	}
	
	/**
	 * Wraps a listener call as a WorkerTask, so it runs on the worker thread; once the worker is
	 * disposed, Worker.post runs it on the calling thread instead.
	 */
	private void post(Consumer<TransactionCommListener> call) {
		worker.post((a, b) -> {
			call.accept(listener);
			return null;
		});
	}
	
	/**
	 * Connects; what comes of it reaches the listener.
	 */
	public void open() {
		if (props.isVerbose()) {
			ILog.log(5, TransactionComm.class, "Opening " + props);
		}
		// connect() can throw before any future exists, for example when URI.create rejects the
		// request URI; that takes the same path as a failed connection.
		try {
			connect();
		} catch (RuntimeException x) {
			onFailed(x);
		}
	}
	
	private void connect() {
		// With close frames neither handled nor sent by the protocol handler, and pongs not
		// dropped, all of them reach Handler, which answers close frames and times pings.
		WebSocketClientProtocolHandler protocol = new WebSocketClientProtocolHandler(WebSocketClientProtocolConfig.newBuilder()
				.webSocketUri(URI.create(props.getRequestURI())).subprotocol(props.getSubProtocols()).allowExtensions(true)
				.handleCloseFrames(false).sendCloseFrame(null).dropPongFrames(false).build());
		new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) {
				// Known before anything is read on it, so that the listener can send at once.
				channel = ch;
				// Added first, so every other handler works on plain bytes.
				if (sslEngine != null) {
					ch.pipeline().addLast(new SslHandler(sslEngine));
				}
				// The adapter sits before the extension handler, so it sees the handshake response
				// headers and each message's size as it came over the connection.
				ch.pipeline().addLast(new HttpClientCodec(), new HttpObjectAggregator(65536), new ChannelInboundHandlerAdapter() {
					@Override
					public void channelRead(ChannelHandlerContext ctx, Object msg) {
						// Sees the handshake response and the messages before they are decompressed.
						if (msg instanceof HttpResponse response) {
							String extensions = response.headers().get(HttpHeaderNames.SEC_WEBSOCKET_EXTENSIONS);
							compressionSupported = extensions != null && extensions.contains("permessage-deflate");
						} else if (msg instanceof WebSocketFrame frame) {
							frameSize = frame.content().readableBytes();
						}
						ctx.fireChannelRead(msg);
					}
				}, new WebSocketClientExtensionHandler(new PerMessageDeflateClientExtensionHandshaker(6, false, 15, false, false,
						COMPRESSION_FILTER)), protocol, new IdleStateHandler(READ_TIMEOUT_SECONDS, 0, 0), new Handler(protocol));
			}
		}).connect(props.getHost(), props.getPort()).addListener((ChannelFuture future) -> {
			// Only a channel that connected gets a close listener; whatever closes it later,
			// onClosed() runs then.
			if (future.isSuccess()) {
				channel.closeFuture().addListener(f -> onClosed());
			} else {
				onFailed(future.cause());
			}
		});
	}
	
	private void onFailed(Throwable cause) {
		// Posted before onClosed() posts onCommClosed, so the listener gets the error first.
		post(l -> l.onCommError(this, new WebSocketException("Connection to " + props.getHost() + ':' + props.getPort()
				+ " failed: " + cause.getMessage(), cause)));
		// closeCode stays at 1006 here, as no close frame was exchanged.
		closeReason = "Connection failed";
		onClosed();
	}
	
	private void onClosed() {
		// Set before the post, so isClosed() is already true when the listener's onCommClosed
		// runs.
		closed = true;
		connected = false;
		post(l -> l.onCommClosed(this, closeCode, closeReason));
		// No quiet period, at most CLOSE_WAIT_SECONDS for queued tasks to end.
		group.shutdownGracefully(0, CLOSE_WAIT_SECONDS, TimeUnit.SECONDS);
	}
	
	private final class Handler extends SimpleChannelInboundHandler<WebSocketFrame> {
		private final WebSocketClientProtocolHandler protocol;
		private boolean handshakeComplete;
		
		Handler(WebSocketClientProtocolHandler protocol) {
			this.protocol = protocol;
		}
		
		/**
		 * Runs once the handshake is done: on its event, or on the first message where that came with the
		 * handshake's response and is read before the event.
		 */
		private void onHandshakeComplete(ChannelHandlerContext ctx) {
			if (handshakeComplete) {
				return;
			}
			handshakeComplete = true;
			// A null actual sub-protocol means the server chose none of those offered. connected
			// stays false, so channelRead0 drops every later frame while exceptionCaught reports
			// the error and closes the channel.
			if (props.isFailForUnsupportedSubProtocol() && protocol.handshaker().actualSubprotocol() == null) {
				exceptionCaught(ctx, new WebSocketException("The server supports none of the sub-protocols "
						+ props.getSubProtocols(), null));
				return;
			}
			connected = true;
			// The payload is the send time from nanoTime as 8 bytes; the server's pong echoes it,
			// and channelRead0 subtracts it from the time the pong arrives.
			ctx.executor().scheduleAtFixedRate(() -> ctx.writeAndFlush(new PingWebSocketFrame(Unpooled.copyLong(System.nanoTime()))),
					PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS);
			post(l -> l.onCommConnected(TransactionComm.this));
		}
		
		@Override
		public void userEventTriggered(ChannelHandlerContext ctx, Object event) {
			if (event == ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) {
				onHandshakeComplete(ctx);
			} else if (event == ClientHandshakeStateEvent.HANDSHAKE_TIMEOUT) {
				exceptionCaught(ctx, new WebSocketException("WebSocket handshake timed out", null));
			} else if (event instanceof IdleStateEvent) {
				post(l -> l.onCommTimeout(TransactionComm.this, true));
			}
		}
		
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) {
			// Covers a message read before the handshake event; when the event comes later, the
			// guard makes that call a no-op.
			onHandshakeComplete(ctx);
			if (!connected) {
				return;
			}
			if (frame instanceof BinaryWebSocketFrame) {
				// The bytes are copied out, as SimpleChannelInboundHandler releases the frame once
				// channelRead0 returns, which is before the worker runs.
				ReadTransaction trans = new ReadTransaction(ByteBufUtil.getBytes(frame.content()));
				// Copied into a local because the next frame overwrites frameSize before the
				// worker may run the lambda.
				int size = frameSize;
				post(l -> l.onCommData(TransactionComm.this, trans, size));
			} else if (frame instanceof PongWebSocketFrame && frame.content().readableBytes() == 8) {
				// A ping sent at nanoTime 1000 whose pong is read at 41000 gives 40000 ns.
				long nanos = System.nanoTime() - frame.content().readLong();
				post(l -> l.onCommHeartBeat(TransactionComm.this, nanos));
			} else if (frame instanceof CloseWebSocketFrame close) {
				closeCode = close.statusCode();
				closeReason = close.reasonText();
				post(l -> l.onCommClosing(TransactionComm.this));
				// If close(code, reason) already sent a frame, this one is the server's answer and
				// the channel closes. Otherwise the server started the handshake: its code and
				// reason are echoed back, and the channel closes once that frame is written.
				if (closeSent) {
					ctx.close();
				} else {
					closeSent = true;
					ctx.writeAndFlush(new CloseWebSocketFrame(closeCode, closeReason)).addListener(ChannelFutureListener.CLOSE);
				}
			}
		}
		
		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			post(l -> l.onCommError(TransactionComm.this, cause));
			// Closing the channel fires its close future, so onCommClosed follows this error.
			ctx.close();
		}
	}
	
	/**
	 * Sends a transaction after its serial.
	 *
	 * @param compress true to compress it, where the connection agreed to compression.
	 */
	public void send(SendTransaction trans, int serial, boolean compress) throws IOException {
		Channel ch = channel;
		// The channel is set as soon as it is initialized, but connected only becomes true after
		// the handshake, so a send before that throws.
		if (ch == null || !connected) {
			throw new WebSocketException("Not connected", null);
		}
		// writeShort keeps only the low 16 bits of the serial, big-endian: 258 is written as 0x01
		// 0x02, and 65537 as 0x00 0x01. The buffer is sized for exactly the two serial bytes plus
		// the transaction.
		ByteBuf data = Unpooled.buffer(2 + trans.getTotalSendSize()).writeShort(serial).writeBytes(trans.toByteArray());
		// A plain BinaryWebSocketFrame is only compressed if permessage-deflate was agreed; an
		// UncompressedFrame never is.
		ch.writeAndFlush(compress ? new BinaryWebSocketFrame(data) : new UncompressedFrame(data));
	}
	
	/**
	 * Closes at once, without a close handshake.
	 */
	public void close() {
		Channel ch = channel;
		if (ch != null) {
			ch.close();
		}
	}
	
	/**
	 * Starts the close handshake; the connection is closed when the server answers, or after CLOSE_WAIT_SECONDS.
	 */
	public void close(int code, String reason) {
		Channel ch = channel;
		// With no channel, a close frame already sent, or an inactive channel, there is no
		// handshake to start, so this falls back to closing at once.
		if (ch == null || closeSent || !ch.isActive()) {
			close();
			return;
		}
		// Set before the frame goes out, so Handler treats the server's close frame as the answer
		// and closes instead of echoing it.
		closeSent = true;
		closeCode = code;
		closeReason = reason;
		// The timer first: the server's answer to the frame closes the channel and ends its event loop.
		ch.eventLoop().schedule(() -> ch.close(), CLOSE_WAIT_SECONDS, TimeUnit.SECONDS);
		ch.writeAndFlush(new CloseWebSocketFrame(code, reason));
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	/**
	 * False until the handshake response has been read, then true only if its extensions header
	 * names permessage-deflate.
	 */
	public boolean isCompressionSupported() {
		return compressionSupported;
	}
}
