/*
 * STAND-IN, not the real thing: the application server can't be had. This small WebSocket server (Netty) on
 * this machine speaks the transaction protocol of the client sessions at /iizi/app.ws: it logs users in from a
 * data file (app | user | password), keeps a paused session for its dorm time, takes the transactions that a
 * client re-sends after a reconnect, and sends the transactions that are typed on its console to the open
 * sessions; "drop" loses the next transaction that a session sends, as a broken connection would.
 * Start: java -cp "target/classes:target/test-classes:target/lib/*" appserver.AppServerStub
 *          <port> [<dorm seconds> [<users file> [<TLS port> <PKCS12 key store> <store password>]]]
 */
package appserver;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.ServerConstants;
import com.galvedor.Utilities;
import com.galvedor.comm.GCloseCodes;
import com.galvedor.server.client.DHKey;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolConfig;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler.HandshakeComplete;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketServerCompressionHandler;
import io.netty.handler.ssl.SslHandler;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class AppServerStub {
	
	private static final class Session {
		final String id = Long.toHexString(Utilities.getSecureRandom().nextLong());
		final String app;
		final String user;
		final DHKey key;
		volatile Channel channel;
		boolean loggedIn;
		boolean drop;
		int sendSerial = 1;
		int receiveSerial = 1;
		int busyId;
		long pausedAt;
		
		Session(String app, String user, DHKey key) {
			this.app = app;
			this.user = user;
			this.key = key;
		}
	}
	
	private final int dormSeconds;
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final EventLoopGroup group = new MultiThreadIoEventLoopGroup(2, NioIoHandler.newFactory());
	
	public static void main(String[] args) throws Exception {
		AppServerStub server = new AppServerStub(args.length > 1 ? Integer.parseInt(args[1]) : 60,
				Path.of(args.length > 2 ? args[2] : "stubs/appserver/users.txt"));
		server.listen(Integer.parseInt(args[0]), null);
		if (args.length > 5) {
			server.listen(Integer.parseInt(args[3]), tls(args[4], args[5]));
		}
		System.out.println("Commands: ping | message <severity> <topic> <text> | busy <reason> | busy off | reload | install"
				+ " | download | props | update | remove <event> | drop | pause | close");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null; ) {
			server.command(line.trim());
		}
	}
	
	public AppServerStub(int dormSeconds, Path users) throws Exception {
		this.dormSeconds = dormSeconds;
		for (String line : Files.readAllLines(users)) {
			String[] fields = line.split("\\s*\\|\\s*");
			if (fields.length == 3 && !line.startsWith("#")) {
				passwords.put(fields[0].trim() + '|' + fields[1], fields[2].trim());
			}
		}
	}
	
	/**
	 * Returns the TLS context of the server's key in a PKCS12 key store.
	 */
	public static SSLContext tls(String keyStoreFile, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		return tls;
	}
	
	static void log(String text) {
		System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " STAND-IN " + text);
	}
	
	/**
	 * Listens on the port of the loopback address, with TLS if given; port 0 takes a free one. Returns the port.
	 */
	public int listen(int port, SSLContext tls) throws InterruptedException {
		Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) {
				if (tls != null) {
					SSLEngine engine = tls.createSSLEngine();
					engine.setUseClientMode(false);
					ch.pipeline().addLast(new SslHandler(engine));
				}
				ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536), new WebSocketServerCompressionHandler(0),
						new WebSocketServerProtocolHandler(WebSocketServerProtocolConfig.newBuilder().websocketPath("/iizi/app.ws")
								.subprotocols(ServerConstants.WS_PROTOCOLS).allowExtensions(true).checkStartsWith(true)
								.handleCloseFrames(false).build()),
						new Handler());
			}
		}).bind("localhost", port).sync().channel();
		port = ((java.net.InetSocketAddress) server.localAddress()).getPort();
		log("Listening on " + (tls != null ? "wss" : "ws") + "://localhost:" + port + "/iizi/app.ws");
		return port;
	}
	
	public void shutdown() {
		group.shutdownGracefully(0, 1, java.util.concurrent.TimeUnit.SECONDS);
	}
	
	private static SendTransaction management(int code) {
		return new SendTransaction().appendByte(127).appendByte(code);
	}
	
	private static void send(Channel channel, int serial, SendTransaction trans) {
		channel.writeAndFlush(new BinaryWebSocketFrame(Unpooled.buffer().writeShort(serial).writeBytes(trans.toByteArray())));
	}
	
	private static void sendNormal(Session session, SendTransaction trans) {
		send(session.channel, session.sendSerial, trans);
		session.sendSerial = session.sendSerial % 65535 + 1;
	}
	
	private static void close(Channel channel, int code, String reason) {
		log("Closing [" + code + "] " + reason);
		channel.writeAndFlush(new CloseWebSocketFrame(code, reason)).addListener(ChannelFutureListener.CLOSE);
	}
	
	private static SendTransaction prop(SendTransaction trans, String classKey, String name, String value, int children) {
		return trans.appendString(classKey).appendString(name).appendString(value).appendUnsigned(children);
	}
	
	/**
	 * Sends a typed command to each open session that is logged in.
	 */
	public void command(String line) {
		String[] words = line.split(" ", 4);
		for (Session s : sessions.values()) {
			if (s.channel == null || !s.loggedIn) {
				continue;
			}
			log("Session " + s.id + ": " + line);
			s.channel.eventLoop().execute(() -> {
				switch (words[0]) {
					case "ping" -> send(s.channel, 0, management(250).appendLong64(System.currentTimeMillis()));
					case "message" -> sendNormal(s, new SendTransaction().appendByte(126).appendByte(Integer.parseInt(words[1]))
							.appendString(words.length > 2 ? words[2] : "").appendString(words.length > 3 ? words[3] : ""));
					case "busy" -> {
						SendTransaction busy = new SendTransaction().appendByte(10).appendUShort(++s.busyId);
						if (words.length > 1 && words[1].equals("off")) {
							sendNormal(s, busy.appendBoolean(false));
						} else {
							sendNormal(s, busy.appendBoolean(true).appendString(line.substring(4).trim()).appendSigned(-2).appendByte(0));
						}
					}
					case "reload" -> sendNormal(s, new SendTransaction().appendByte(12));
					case "install" -> sendNormal(s, new SendTransaction().appendByte(8));
					case "download" -> sendNormal(s, new SendTransaction().appendByte(7));
					case "props" -> {
						SendTransaction props = prop(new SendTransaction().appendByte(0), "props", s.app, "", 2);
						prop(props, "props", "form", "", 2);
						prop(props, "props", "name", s.user, 0);
						prop(props, "props", "city", "", 0);
						sendNormal(s, prop(props, "contextMenu", "menu", "Open|Close", 0));
					}
					case "update" -> sendNormal(s, new SendTransaction().appendByte(3).appendUnsigned(1)
							.appendString(s.app + "/form/city").appendString("Updated at " + new Date()));
					case "remove" -> sendNormal(s, new SendTransaction().appendByte(6).appendString(words.length > 1 ? words[1] : ""));
					case "pause" -> {
						s.pausedAt = System.currentTimeMillis();
						close(s.channel, GCloseCodes.PAUSED, "Session paused");
					}
					case "close" -> close(s.channel, 1000, "Closed by server");
					case "drop" -> {
						s.drop = true;
						log("Session " + s.id + ": dropping the next transaction");
					}
					default -> log("Unknown command: " + line);
				}
			});
		}
	}
	
	private final class Handler extends SimpleChannelInboundHandler<WebSocketFrame> {
		private Session session;
		
		@Override
		public void userEventTriggered(ChannelHandlerContext ctx, Object event) throws Exception {
			if (!(event instanceof HandshakeComplete handshake)) {
				super.userEventTriggered(ctx, event);
				return;
			}
			log("Connect: " + handshake.requestUri() + ", sub-protocol " + handshake.selectedSubprotocol());
			Map<String, List<String>> query = new QueryStringDecoder(handshake.requestUri()).parameters();
			if (query.containsKey("reconnect")) {
				Session s = sessions.get(query.get("reconnect").get(0));
				if (s == null || s.channel != null || s.pausedAt == 0
						|| System.currentTimeMillis() - s.pausedAt > dormSeconds * 1000L) {
					close(ctx.channel(), GCloseCodes.UNKNOWN_SESSION, "Unknown or expired session");
					return;
				}
				session = s;
				s.channel = ctx.channel();
				s.pausedAt = 0;
				log("Session " + s.id + " reconnected, client expects serial " + query.get("serial").get(0));
				send(s.channel, 0, management(11).appendUShort(s.receiveSerial).appendUnsigned(0));
				return;
			}
			String app = query.containsKey("app") ? query.get("app").get(0) : "";
			String user = query.containsKey("user") ? query.get("user").get(0) : "";
			try {
				session = new Session(app, user, new DHKey());
				session.key.assignClientPublicKey(query.containsKey("k") ? query.get("k").get(0) : "");
			} catch (IllegalArgumentException x) {
				close(ctx.channel(), GCloseCodes.LOGIN_REFUSED, "No valid key");
				return;
			}
			session.channel = ctx.channel();
			sessions.put(session.id, session);
			send(session.channel, 0, management(10).appendString(session.id).appendUnsigned(dormSeconds)
					.appendBytes(HexFormat.of().parseHex(session.key.getServerPublicKey())));
		}
		
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
			if (frame instanceof CloseWebSocketFrame close) {
				log("Closed by client [" + close.statusCode() + "] " + close.reasonText());
				ctx.writeAndFlush(new CloseWebSocketFrame(close.statusCode(), close.reasonText())).addListener(ChannelFutureListener.CLOSE);
				return;
			}
			if (!(frame instanceof BinaryWebSocketFrame) || session == null) {
				return;
			}
			ReadTransaction trans = new ReadTransaction(ByteBufUtil.getBytes(frame.content()));
			int serial = trans.readUShort();
			if (serial != 0 && session.drop) {
				session.drop = false;
				log("Session " + session.id + ": transaction " + serial + " dropped");
				return;
			}
			if (serial != 0) {
				log("Session " + session.id + ": transaction " + serial + (serial != session.receiveSerial ? ", expected " + session.receiveSerial : ""));
				session.receiveSerial = serial % 65535 + 1;
				received(trans);
				send(ctx.channel(), 0, management(252).appendUShort(session.receiveSerial));
				return;
			}
			trans.readByte();
			int code = trans.readByte();
			switch (code) {
				case 14 -> {
					String padded = new String(session.key.decrypt(trans), "UTF-8");
					String password = padded.substring(padded.indexOf('\t') + 1, padded.lastIndexOf('\t'));
					if (password.equals(passwords.get(session.app + '|' + session.user))) {
						session.loggedIn = true;
						log("Login: user \"" + session.user + "\", app \"" + session.app + "\", session " + session.id);
					} else {
						sessions.remove(session.id);
						close(ctx.channel(), GCloseCodes.LOGIN_REFUSED, "Login refused");
					}
				}
				case 250 -> {
					log("Ping from session " + session.id + ", answering pong");
					send(ctx.channel(), 0, management(251).appendLong64(trans.readLong64()));
				}
				case 251 -> log("Pong from session " + session.id + ": round trip " + (System.currentTimeMillis() - trans.readLong64()) + " ms");
				case 11 -> log("Session " + session.id + ": reconnection confirmed");
				case 12 -> {
					session.receiveSerial = session.receiveSerial % 65535 + 1;
					log("Session " + session.id + ": re-sent transaction");
					received(trans.readTransaction());
				}
				default -> log("Session " + session.id + ": unknown management sub-code " + code);
			}
		}
		
		private void received(ReadTransaction trans) {
			int code = trans.readByte();
			StringBuilder text = new StringBuilder("Session " + session.id + ": received transaction code " + code);
			for (int n = code == 3 ? trans.readUnsigned() : 0; n > 0; n--) {
				text.append(", ").append(trans.readString()).append(" = ").append(trans.readString());
			}
			log(text.toString());
		}
		
		@Override
		public void channelInactive(ChannelHandlerContext ctx) throws Exception {
			if (session != null && session.channel == ctx.channel()) {
				session.channel = null;
				if (session.pausedAt == 0) {
					sessions.remove(session.id);
				}
				log("Session " + session.id + (session.pausedAt != 0 ? " paused" : " ended"));
			}
			super.channelInactive(ctx);
		}
	}
}
