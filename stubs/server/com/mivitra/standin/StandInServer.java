/*
 * Stand-in: a plain stand-in for the fleet's dispatch server and its map server, which cannot be
 * had here. It lets the app's own code run every job on this machine: sign-in with a
 * verification code, bookings and their trips, cards, inbox, receipts and profile over Socket.IO
 * (netty-socketio, the protocol socket.io-client 1.0.2 speaks), and the map server's, the
 * dispatch server's and Twitter's HTTP calls (the JDK's HTTP server). Both listen on 127.0.0.1
 * only, on free ports. It is no dispatch system: trips are moved on by a timer or by a call.
 *
 * Point the app at it through its own settings, as the sign-in screen's server dialog does:
 * DeviceDB.addTestingInfo(server.serverUrl(), fleetId, server.locationUrl()).
 */
package com.mivitra.standin;

import com.corundumstudio.socketio.AckMode;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.ReferenceCountUtil;

/**
 * Start it, read its ports, stop it:
 * <pre>
 *   StandInServer server = StandInServer.start();          // trips move only on advanceTrip
 *   StandInServer server = StandInServer.start(4000);      // trips also move every 4 s
 *   server.serverUrl();  server.locationUrl();  server.stop();
 * </pre>
 */
public final class StandInServer {

	/** The fleet id the stand-in answers for when the app sends none (DeviceDB's default). */
	public static final String FLEET_ID = Dispatch.DEFAULT_FLEET;

	/** Every event the app emits; each is answered (or not) by Dispatch. */
	private static final String[] EVENTS = {
			"register", "logout", "ack", "getUserInfo", "getFleetInfo", "updateDeviceToken", "getTokenMapProvider",
			"isShowZipCode", "re", "eta", "checkPromotionCode", "getPackageRate", "getAdditionalService", "rq",
			"editProfileAddressPax", "getLB", "gListBooking", "drvInfo", "getTrackingDrv", "subscribe",
			"unSubscribe", "chat", "getCancelAmount", "cancel", "editNoteBooking", "updateDestinationPsg", "notMe",
			"getListCard", "createCreditToken", "updateCreditToken", "deleteListCreditToken", "setCardDefault",
			"getListInbox", "readInbox", "deleteListInbox", "listTicketsByUserAndStatus", "rating", "sendMailApp",
			"editProfile", "getListForceRating"};

	private final SocketIOServer socketServer;
	private final HttpServer httpServer;
	private final ExecutorService httpExecutor;
	private final Dispatch dispatch;
	private final HttpSide http;
	private final int socketPort;
	private final int httpPort;

	private StandInServer(long tripStepMillis) throws IOException {
		MapServer map = new MapServer();
		final SocketIOServer[] socketRef = new SocketIOServer[1];
		dispatch = new Dispatch(map, (client, event, payload) -> {
			SocketIOClient target = socketRef[0] == null ? null : socketRef[0].getClient(client);
			if (target != null) {
				target.sendEvent(event, payload);
			}
		});
		http = new HttpSide(map, dispatch);

		httpExecutor = Executors.newFixedThreadPool(4, r -> {
			Thread thread = new Thread(r, "stand-in-http");
			thread.setDaemon(true);
			return thread;
		});
		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		httpServer.createContext("/", this::serveHttp);
		httpServer.setExecutor(httpExecutor);
		httpServer.start();
		httpPort = httpServer.getAddress().getPort();
		String baseUrl = "http://127.0.0.1:" + httpPort + "/";
		dispatch.baseHttpUrl = baseUrl;
		http.baseUrl = baseUrl;

		SocketIOServer started = null;
		int port = 0;
		RuntimeException failure = null;
		for (int attempt = 0; attempt < 5 && started == null; attempt++) {
			port = freePort();
			SocketIOServer candidate = newSocketServer(port);
			try {
				candidate.start();
				started = candidate;
			} catch (RuntimeException e) {
				failure = e;
				candidate.stop();
			}
		}
		if (started == null) {
			httpServer.stop(0);
			httpExecutor.shutdownNow();
			throw new IOException("stand-in socket server could not bind", failure);
		}
		socketServer = started;
		socketRef[0] = started;
		socketPort = port;
		dispatch.setAutoAdvance(tripStepMillis);
		Dispatch.log("dispatch server on " + serverUrl() + ", map server on " + locationUrl());
	}

	/** Starts the stand-in; trips move on only when advanceTrip is called. */
	public static StandInServer start() {
		return start(0);
	}

	/** Starts the stand-in; with tripStepMillis &gt; 0 every trip also moves on one step that often. */
	public static StandInServer start(long tripStepMillis) {
		try {
			return new StandInServer(tripStepMillis);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void stop() {
		dispatch.setAutoAdvance(0);
		dispatch.shutdown();
		socketServer.stop();
		httpServer.stop(0);
		httpExecutor.shutdownNow();
	}

	public int socketPort() {
		return socketPort;
	}

	public int httpPort() {
		return httpPort;
	}

	/** DeviceDB's server value: the Socket.IO address (also the dispatch server's HTTP side). */
	public String serverUrl() {
		return "http://127.0.0.1:" + socketPort;
	}

	/** DeviceDB's location server value: the map server's address. */
	public String locationUrl() {
		return "http://127.0.0.1:" + httpPort;
	}

	/** The last verification code "texted" to that phone (E.164 or national digits), or null. */
	public String lastVerificationCode(String phone) {
		return dispatch.lastCode(phone);
	}

	/**
	 * Moves the booking's trip on by one step and returns the push that step sent ("accept",
	 * "confirmed", "startedTrip", "f3", "arrive", "pickup", "drop", "complete", "noDriver"), or
	 * null when no such booking is active.
	 */
	public String advanceTrip(String bookId) {
		return dispatch.advance(bookId);
	}

	/** Moves the trip on until it is completed; returns the number of steps taken. */
	public int completeTrip(String bookId) {
		int steps = 0;
		String step;
		while (steps < 200 && (step = dispatch.advance(bookId)) != null) {
			steps++;
			if (step.equals("complete")) {
				break;
			}
		}
		return steps;
	}

	/** The ids of the bookings not yet completed or canceled. */
	public List<String> activeBookingIds() {
		return dispatch.activeBookingIds();
	}

	/** The request part of a booking's "rq" (pick-up, destination, time, vehicle...), as JSON text. */
	public String bookingRequest(String bookId) {
		return dispatch.bookingRequest(bookId);
	}

	/** Moves every trip on one step each periodMillis; 0 stops the timer. */
	public void setAutoAdvance(long periodMillis) {
		dispatch.setAutoAdvance(periodMillis);
	}

	/**
	 * The driver marks the passenger a no-show ("noShow" push with its ticket; the fleet's fee once
	 * the driver has waited at the pick-up). False when no such booking is active.
	 */
	public boolean noShow(String bookId) {
		return dispatch.noShow(bookId);
	}

	/** The dispatcher or the driver cancels the booking ("cancel" push; a waiting driver charges the fee). */
	public boolean cancelByFleet(String bookId, boolean byDispatcher) {
		return dispatch.cancelByFleet(bookId, byDispatcher);
	}

	/** The dispatcher closes the booking as an incident ("incident" push). */
	public boolean incident(String bookId) {
		return dispatch.incident(bookId);
	}

	/**
	 * The dispatcher edits the booking: each part not null changes (places by name, pick-up time in
	 * ms). Pushed as "editBooking", or "updateBooking" for a reservation.
	 */
	public boolean editBooking(String bookId, String pickup, String destination, String vehicleType, String note,
			Long pickUpTime) {
		return dispatch.editBooking(bookId, pickup, destination, vehicleType, note, pickUpTime);
	}

	/** The driver ("updateBDestination") or the dispatcher ("updateDestinationMD") changes the destination. */
	public boolean changeDestination(String bookId, String place, boolean byDriver) {
		return dispatch.changeDestination(bookId, place, byDriver);
	}

	/** The server logs the account out of its sessions (the "doAnything" kickOut push). */
	public void kickOut(String phone) {
		dispatch.kickOut(phone);
	}

	/** Sets the lowest app version served and tells every connected app ("forceUpdate" push). */
	public void forceUpdate(String minRevSupport) {
		dispatch.forceUpdate(minRevSupport);
	}

	/** The app version the fleet announces at register as current. */
	public void setCurrentRev(String currentRev) {
		dispatch.fleet(null).currentRev = currentRev;
	}

	/** While on, register answers "maintenance". */
	public void setMaintenance(boolean maintenance) {
		dispatch.fleet(null).maintenance = maintenance;
	}

	/** The fleet's card gateway ("Braintree" by default, or "Stripe"). */
	public void setCreditGateway(String gateway) {
		dispatch.fleet(null).gateway = gateway;
	}

	/** Whether the fleet asks for the card's postal code ("isShowZipCode"). */
	public void setShowZipCode(boolean show) {
		dispatch.fleet(null).showZipCode = show;
	}

	/** Whether the passenger's cards also serve affiliated fleets ("getListCard" isCrossZone). */
	public void setCrossZone(boolean crossZone) {
		dispatch.fleet(null).crossZone = crossZone;
	}

	/**
	 * A card that passenger (signed in before) added earlier, for affiliated fleets when crossZone;
	 * returns its id, or null when the server refuses the card.
	 */
	public String addCard(String phone, String number, String holder, String expiry, boolean crossZone) {
		return dispatch.addCard(phone, number, holder, expiry, crossZone);
	}

	/** A message from the fleet to that passenger's inbox (with the "newInbox" push). */
	public void addInboxMessage(String phone, String subject, String htmlContent) {
		dispatch.addInbox(phone, subject, htmlContent);
	}

	/** The user pressing "Authorize" on Twitter's page: returns the callback address with the verifier. */
	public String approveTwitter(String requestToken) {
		return http.approve(requestToken);
	}

	/** Statuses posted through the Twitter stand-in. */
	public List<String> twitterStatuses() {
		return http.statuses();
	}

	/** Mails the app asked the server to send ("sendMailApp"), as "address: what". */
	public List<String> sentMails() {
		return dispatch.sentMails();
	}

	/** The passenger's rating of a completed trip ("rating"): "like: comment" or "dislike: comment", or null. */
	public String rating(String bookId) {
		return dispatch.rating(bookId);
	}

	// Socket.IO ==================================================================================

	private SocketIOServer newSocketServer(int port) {
		Configuration config = new Configuration();
		config.setHostname("127.0.0.1");
		config.setPort(port);
		// The client's Ack reads args[0] as a JSON object: no automatic empty ack.
		config.setAckMode(AckMode.MANUAL);
		config.setMaxHttpContentLength(16 * 1024 * 1024);
		config.setMaxFramePayloadLength(16 * 1024 * 1024);
		config.setBossThreads(1);
		config.setWorkerThreads(2);
		config.setUseLinuxNativeEpoll(false);
		// Long polling only: with no upgrade offered, the client never pauses its polling for a
		// websocket probe, which here at times left every later emit waiting in its buffer.
		config.setTransports(Transport.POLLING);
		SocketConfig socketConfig = new SocketConfig();
		socketConfig.setReuseAddress(true);
		config.setSocketConfig(socketConfig);
		SocketIOServer server = new SocketIOServer(config);
		server.setPipelineFactory(new SocketIOChannelInitializer() {
			@Override
			protected void addSocketioHandlers(ChannelPipeline pipeline) {
				super.addSocketioHandlers(pipeline);
				// The dispatch server's own HTTP calls share the Socket.IO address (DeviceDB's server).
				pipeline.addAfter(HTTP_ENCODER, "standInHttp", new PlainHttpHandler(config.getContext()));
			}
		});
		server.addConnectListener(client -> dispatch.connected(client.getSessionId()));
		server.addDisconnectListener(client -> dispatch.disconnected(client.getSessionId()));
		for (final String event : EVENTS) {
			server.addMultiTypeEventListener(event, (client, args, ackRequest) -> {
				Object first = args.size() > 0 ? args.get(0) : null;
				if (ackRequest.isAckRequested()) {
					Map<String, Object> ack = new HashMap<>();
					ack.put("received", event);
					ackRequest.sendAckData(ack);
				}
				try {
					Object reply = dispatch.handle(client.getSessionId(), event, Json.fromJava(first));
					if (reply != null) {
						client.sendEvent(event, reply instanceof JsonElement ? Json.toJava((JsonElement) reply) : reply);
					}
				} catch (RuntimeException e) {
					Dispatch.log("'" + event + "' failed: " + e);
					e.printStackTrace();
				}
			}, Object.class, Object.class);
		}
		return server;
	}

	/**
	 * A port that no earlier stand-in in this JVM listened on: an earlier test's app keeps
	 * reconnecting to its own server's port, and would sign in again there as the same device. The
	 * system properties are the one map that every Robolectric sandbox of the JVM shares.
	 */
	private static int freePort() throws IOException {
		while (true) {
			try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
				socket.setReuseAddress(true);
				if (System.getProperties().putIfAbsent("standin.port." + socket.getLocalPort(), "used") == null) {
					return socket.getLocalPort();
				}
			}
		}
	}

	/** Serves non-Socket.IO requests on the Socket.IO port through the shared HTTP routes. */
	private final class PlainHttpHandler extends ChannelInboundHandlerAdapter {
		private final String socketIoContext;

		PlainHttpHandler(String socketIoContext) {
			this.socketIoContext = socketIoContext;
		}

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
			if (!(msg instanceof FullHttpRequest)) {
				ctx.fireChannelRead(msg);
				return;
			}
			FullHttpRequest request = (FullHttpRequest) msg;
			String uri = request.uri();
			String path = uri.contains("?") ? uri.substring(0, uri.indexOf('?')) : uri;
			if (path.startsWith(socketIoContext)) {
				ctx.fireChannelRead(msg);
				return;
			}
			try {
				Map<String, String> headers = new HashMap<>();
				request.headers().forEach(h -> headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue()));
				byte[] body = ByteBufUtil.getBytes(request.content());
				HttpSide.Answer answer = http.handle(request.method().name(), path,
						uri.contains("?") ? uri.substring(uri.indexOf('?') + 1) : null, headers, body);
				FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
						HttpResponseStatus.valueOf(answer.status), Unpooled.wrappedBuffer(answer.body));
				response.headers().set(HttpHeaderNames.CONTENT_TYPE, answer.contentType);
				response.headers().set(HttpHeaderNames.CONTENT_LENGTH, answer.body.length);
				answer.headers.forEach((k, v) -> response.headers().set(k, v));
				boolean keepAlive = HttpUtil.isKeepAlive(request);
				if (!keepAlive) {
					ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
				} else {
					ctx.writeAndFlush(response);
				}
			} finally {
				ReferenceCountUtil.release(msg);
			}
		}
	}

	// JDK HTTP server ============================================================================

	private void serveHttp(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> headers = new HashMap<>();
			exchange.getRequestHeaders().forEach((k, v) -> {
				if (!v.isEmpty()) {
					headers.put(k.toLowerCase(Locale.ROOT), v.get(0));
				}
			});
			byte[] body = readAll(exchange.getRequestBody());
			HttpSide.Answer answer = http.handle(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
					exchange.getRequestURI().getRawQuery(), headers, body);
			exchange.getResponseHeaders().set("Content-Type", answer.contentType);
			answer.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
			exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
			if (answer.body.length > 0) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(answer.body);
				}
			}
		} finally {
			exchange.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
