/*
 * Stand-in: the HTTP side of the plain stand-in for the fleet's dispatch server and map server
 * (see StandInServer), and a plain stand-in for Twitter's OAuth 1.0a sign-in and status update
 * (a sign-in service that cannot be had here; twitter4j is pointed at it by its own system
 * properties). The same routes answer on both of StandInServer's ports.
 */
package com.mivitra.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Routes: /api/mapProvider/* (map server), /images/* (avatars kept from editProfile, plain
 * generated pictures for vehicles and drivers), /track/<token>, the dispatch server's
 * getLinkTrack and verifyFleetCode, a card issuer's 3-D Secure page (/3ds/*), and Twitter's oauth/request_token, oauth/authorize,
 * oauth/access_token and statuses/update.json.
 */
final class HttpSide {

	static final class Answer {
		int status = 200;
		String contentType = "application/json; charset=utf-8";
		byte[] body = new byte[0];
		final Map<String, String> headers = new LinkedHashMap<>();

		static Answer json(int status, Object json) {
			Answer answer = new Answer();
			answer.status = status;
			answer.body = json.toString().getBytes(StandardCharsets.UTF_8);
			return answer;
		}

		static Answer text(int status, String contentType, String text) {
			Answer answer = new Answer();
			answer.status = status;
			answer.contentType = contentType;
			answer.body = text.getBytes(StandardCharsets.UTF_8);
			return answer;
		}
	}

	private static final class RequestToken {
		String token, secret, callback, verifier;
	}

	private final MapServer map;
	private final Dispatch dispatch;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, RequestToken> requestTokens = new HashMap<>();
	private final Map<String, String> accessTokens = new HashMap<>();
	private final List<String> statuses = new ArrayList<>();
	private long nextStatusId = 1000;
	String baseUrl = "http://127.0.0.1:0/";

	HttpSide(MapServer map, Dispatch dispatch) {
		this.map = map;
		this.dispatch = dispatch;
	}

	Answer handle(String method, String rawPath, String rawQuery, Map<String, String> headers, byte[] body) {
		try {
			String path = rawPath == null || rawPath.isEmpty() ? "/" : rawPath;
			Map<String, String> params = parseForm(rawQuery);
			String contentType = headers.getOrDefault("content-type", "");
			if (body.length > 0 && contentType.startsWith("application/x-www-form-urlencoded")) {
				params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
			} else if (body.length > 0 && contentType.startsWith("application/json")) {
				JsonObject json = Json.obj(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)));
				for (String key : json.keySet()) {
					params.put(key, Json.str(json, key));
				}
			}
			JsonObject mapAnswer = map.answer(path, params);
			if (mapAnswer != null) {
				return Answer.json(200, mapAnswer);
			}
			if (path.startsWith("/images/")) {
				return image(path.substring("/images/".length()));
			}
			if (path.startsWith("/track/")) {
				String text = dispatch.trackText(path.substring("/track/".length()));
				return text == null ? Answer.text(404, "text/html; charset=utf-8", "<html><body>No such trip</body></html>")
						: Answer.text(200, "text/html; charset=utf-8", "<html><body><p>" + escape(text) + "</p></body></html>");
			}
			if (path.startsWith("/3ds/")) {
				// The card issuer's 3-D Secure page: confirming returns to the app with the result.
				String card = escape(path.substring("/3ds/".length()));
				return Answer.text(200, "text/html; charset=utf-8", "<html><body><h3>Verify card ending " + card
						+ "</h3><a id=\"confirm\" href=\"" + baseUrl + "3ds-done?data3ds=authenticated-" + card
						+ "\">Confirm</a></body></html>");
			}
			if (path.equals("/3ds-done")) {
				return Answer.text(200, "text/html; charset=utf-8", "<html><body>authenticated</body></html>");
			}
			String last = path.substring(path.lastIndexOf('/') + 1);
			if (last.equalsIgnoreCase("getLinkTrack") || last.equalsIgnoreCase("linkTrack")) {
				return Answer.json(200, Json.of("returnCode", 200, "response", baseUrl + "track/"));
			}
			if (last.equalsIgnoreCase("verifyFleetCode")) {
				String fleetId = params.get("fleetId");
				return Answer.json(200, Json.of("returnCode", fleetId == null || fleetId.trim().isEmpty() ? "404" : "200"));
			}
			if (path.endsWith("/oauth/request_token")) {
				return requestToken(headers, params);
			}
			if (path.endsWith("/oauth/authorize") || path.endsWith("/oauth/authenticate")) {
				return authorizePage(params.get("oauth_token"));
			}
			if (path.endsWith("/oauth/authorize/approve")) {
				String location = approve(params.get("oauth_token"));
				if (location == null) {
					return Answer.text(401, "text/html; charset=utf-8", "<html><body>Unknown request token</body></html>");
				}
				Answer answer = Answer.text(302, "text/html; charset=utf-8", "<html><body><a href=\"" + escape(location)
						+ "\">continue</a></body></html>");
				answer.headers.put("Location", location);
				return answer;
			}
			if (path.endsWith("/oauth/access_token")) {
				return accessToken(headers, params);
			}
			if (path.endsWith("/statuses/update.json")) {
				return updateStatus(headers, params);
			}
			return Answer.json(404, Json.of("status", "NOT_FOUND"));
		} catch (RuntimeException e) {
			Dispatch.log("HTTP " + method + " " + rawPath + " failed: " + e);
			return Answer.json(500, Json.of("status", "UNKNOWN_ERROR"));
		}
	}

	static Map<String, String> parseForm(String text) {
		Map<String, String> params = new LinkedHashMap<>();
		if (text == null || text.isEmpty()) {
			return params;
		}
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			params.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return params;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return text;
		}
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// Images =====================================================================================

	private Answer image(String path) {
		byte[] stored = dispatch.image(path);
		Answer answer = new Answer();
		if (stored != null) {
			answer.body = stored;
			answer.contentType = path.endsWith(".png") ? "image/png" : "image/jpeg";
			return answer;
		}
		if (path.startsWith("vehicle/") || path.startsWith("driver/")) {
			// A plain picture for the fleet's vehicle types and drivers: a disc in a colour of its own.
			answer.body = disc(48, 0xFF000000 | (path.hashCode() & 0x7F7F7F) | 0x303030);
			answer.contentType = "image/png";
			return answer;
		}
		return Answer.json(404, Json.of("status", "NOT_FOUND"));
	}

	/** A size x size PNG holding a filled disc of the ARGB colour on a transparent ground. */
	static byte[] disc(int size, int argb) {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		double r = size / 2.0;
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				double dx = x + 0.5 - r, dy = y + 0.5 - r;
				boolean inside = dx * dx + dy * dy <= (r - 1) * (r - 1);
				raw.write((argb >> 16) & 0xFF);
				raw.write((argb >> 8) & 0xFF);
				raw.write(argb & 0xFF);
				raw.write(inside ? 0xFF : 0);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished()) {
			compressed.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(0x89);
		png.write('P');
		png.write('N');
		png.write('G');
		png.write(0x0D);
		png.write(0x0A);
		png.write(0x1A);
		png.write(0x0A);
		byte[] header = {0, 0, 0, 0, 0, 0, 0, 0, 8, 6, 0, 0, 0};
		header[3] = (byte) size;
		header[7] = (byte) size;
		chunk(png, "IHDR", header);
		chunk(png, "IDAT", compressed.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		writeInt(out, data.length);
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		out.write(typeBytes, 0, 4);
		out.write(data, 0, data.length);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		out.write(value >>> 24);
		out.write((value >>> 16) & 0xFF);
		out.write((value >>> 8) & 0xFF);
		out.write(value & 0xFF);
	}

	// Twitter ====================================================================================

	/** The oauth_* values of an "Authorization: OAuth ..." header. */
	static Map<String, String> oauthHeader(Map<String, String> headers) {
		Map<String, String> values = new HashMap<>();
		String header = headers.get("authorization");
		if (header == null || !header.startsWith("OAuth ")) {
			return values;
		}
		for (String part : header.substring(6).split(",")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				String value = part.substring(eq + 1).trim();
				if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
					value = value.substring(1, value.length() - 1);
				}
				values.put(decode(part.substring(0, eq).trim()), decode(value));
			}
		}
		return values;
	}

	private String token(String prefix) {
		return prefix + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private synchronized Answer requestToken(Map<String, String> headers, Map<String, String> params) {
		Map<String, String> oauth = oauthHeader(headers);
		// Only the presence of oauth_consumer_key is checked here. The signature, timestamp and
		// nonce are never verified, whereas Twitter rejects a request whose OAuth signature does
		// not match.
		if (oauth.get("oauth_consumer_key") == null) {
			return Answer.text(401, "text/plain", "Failed to validate oauth signature and token");
		}
		RequestToken requestToken = new RequestToken();
		requestToken.token = token("rt-");
		requestToken.secret = token("rs-");
		// twitter4j sends oauth_callback with the form parameters, others in the header
		requestToken.callback = oauth.getOrDefault("oauth_callback", params.getOrDefault("oauth_callback", "oob"));
		requestTokens.put(requestToken.token, requestToken);
		return Answer.text(200, "text/html; charset=utf-8", "oauth_token=" + requestToken.token + "&oauth_token_secret="
				+ requestToken.secret + "&oauth_callback_confirmed=true");
	}

	private synchronized Answer authorizePage(String token) {
		if (token == null || !requestTokens.containsKey(token)) {
			return Answer.text(401, "text/html; charset=utf-8", "<html><body>Unknown request token</body></html>");
		}
		return Answer.text(200, "text/html; charset=utf-8", "<html><body><h3>Authorize the app to use your account?</h3>"
				+ "<a id=\"allow\" href=\"" + baseUrl + "oauth/authorize/approve?oauth_token=" + encode(token)
				+ "\">Authorize app</a></body></html>");
	}

	/** The user allows the app: the callback address carrying the verifier, or null. */
	synchronized String approve(String token) {
		RequestToken requestToken = token == null ? null : requestTokens.get(token);
		if (requestToken == null) {
			return null;
		}
		// The verifier is issued to whoever opens the approve link, with no sign-in. Twitter has
		// the user sign in to an account before it grants access.
		requestToken.verifier = String.valueOf(1000000 + random.nextInt(9000000));
		if ("oob".equals(requestToken.callback)) {
			return baseUrl + "oauth/pin?oauth_verifier=" + requestToken.verifier;
		}
		String separator = requestToken.callback.contains("?") ? "&" : "?";
		return requestToken.callback + separator + "oauth_token=" + encode(token) + "&oauth_verifier="
				+ requestToken.verifier;
	}

	private synchronized Answer accessToken(Map<String, String> headers, Map<String, String> params) {
		Map<String, String> oauth = oauthHeader(headers);
		RequestToken requestToken = requestTokens.get(oauth.get("oauth_token"));
		String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : params.get("oauth_verifier");
		// Only the request token and verifier must match. The request is not checked against a
		// signature made with the request token secret, as Twitter does, so any consumer key and
		// secret are accepted.
		if (requestToken == null || requestToken.verifier == null || !requestToken.verifier.equals(verifier)) {
			return Answer.text(401, "text/plain", "Invalid request token");
		}
		requestTokens.remove(requestToken.token);
		String access = "1000-" + token("at");
		accessTokens.put(access, token("as-"));
		// Every access token is issued for the same fixed account, user_id 1000 and screen_name
		// standin_rider. Twitter answers with the id and screen name of the user who approved.
		return Answer.text(200, "text/html; charset=utf-8", "oauth_token=" + access + "&oauth_token_secret="
				+ accessTokens.get(access) + "&user_id=1000&screen_name=standin_rider");
	}

	private synchronized Answer updateStatus(Map<String, String> headers, Map<String, String> params) {
		String access = oauthHeader(headers).get("oauth_token");
		// Any access token issued above is accepted without checking the request signature, unlike
		// Twitter, which verifies it with the consumer and token secrets.
		if (access == null || !accessTokens.containsKey(access)) {
			return Answer.json(401, JsonParser.parseString(
					"{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}"));
		}
		String text = params.get("status");
		if (text == null || text.isEmpty()) {
			return Answer.json(403, JsonParser.parseString(
					"{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}"));
		}
		// The text is stored with no length limit, and a repeat of an earlier status is accepted.
		// Twitter refuses text over its character limit and a duplicate of a recent status with a
		// 403 error.
		statuses.add(text);
		long id = nextStatusId++;
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String now = format.format(new Date());
		JsonObject user = Json.of("id", 1000, "id_str", "1000", "name", "Stand-in Rider", "screen_name",
				"standin_rider", "created_at", now, "followers_count", 0, "friends_count", 0, "statuses_count",
				statuses.size(), "lang", "en", "protected", false, "verified", false);
		JsonObject status = Json.of("id", id, "id_str", String.valueOf(id), "created_at", now, "text", text,
				"source", "stand-in", "truncated", false, "favorited", false, "retweeted", false,
				"retweet_count", 0, "favorite_count", 0, "lang", "en", "user", user,
				"entities", JsonParser.parseString("{\"hashtags\":[],\"symbols\":[],\"urls\":[],\"user_mentions\":[]}"));
		Dispatch.log("tweet posted: " + text);
		return Answer.json(200, status);
	}

	synchronized List<String> statuses() {
		return new ArrayList<>(statuses);
	}
}
