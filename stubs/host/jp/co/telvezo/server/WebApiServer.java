/*
 * Stand-in for the app's web API server and its push server (a stand-in: the real servers cannot be
 * had here). It listens on 127.0.0.1 only, over HTTPS (default port 8443, the app's default server
 * URLs) with a certificate made at start (see StandInTls; a run calls installTrust()). It serves every
 * path the app calls: operator login/logout with feature XML, API key, device registration, the
 * subscribe long-poll that carries pushes, support request/accept/refuse with pushes to the other
 * device, root certificates, QR authentication codes, server information, glass version and APK
 * download, work-record file upload, the company's groups, room member info and type, and the EULA
 * page. Accounts, their features and the companies' groups come from accounts.properties beside this file. Every answer is computed from the
 * request and the server's state; the run plays the other side (an operator's device) through the
 * public methods below.
 *
 * Error codes it answers (X-Oss-Error-Code, and the same in a JSON body {"result":"error","error_code"}):
 *   400 3000 a required header, form field or JSON field is missing; 400 3001 a value is malformed
 *   (X-Oss-Version not 1, sha256 or mimeType not matching the file, bad datetime or member_type);
 *   400 4001 wrong credentials, or a source number that is not the API key's account's device;
 *   400 4003 unknown destination number; 400 4005 unknown certificate key;
 *   400 3003 unknown authentication code; 400 3006 expired authentication code;
 *   403 1000 unknown API key (also an unknown subscribe URL); 403 1001 API key revoked (logout).
 * Login errors (X-Optimal-Remote-Error-Code, status 400): 3400 missing header, 3402 unknown company,
 * user or wrong password, 3401 the account is logged in (send X-Optimal-Remote-Force-Login: 1).
 * Logout: 400 without the session cookie, 403 for an unknown session. /version/glass answers 200 with
 * {"result":"error","error_code":..}: 3000 no X-Oss-Glass-Apk-Type, 3001 not lts/master, 4003 none published.
 */
package jp.co.telvezo.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import jp.co.telvezo.server.MiniHttpServer.Request;
import jp.co.telvezo.server.MiniHttpServer.Response;

public final class WebApiServer {

	public static final int DEFAULT_PORT = 8443;
	private static final long POLL_MILLIS = 25000;
	private static final long CODE_LIFETIME_MILLIS = 10 * 60 * 1000;
	private static final String SESSION_COOKIE = "ORSESSIONID";
	private static final String JSON = "application/json; charset=utf-8";
	private static final String XML = "application/xml; charset=utf-8";

	/** A file received by /work_record/file_upload. */
	public record Upload(String company, String user, String device, String serial, String fileName,
			String datetime, String sha256, byte[] data) {
	}

	private static final class Account {
		final String company;
		final String user;
		final String password;
		final List<String> features = new ArrayList<>();
		final String operatorId;
		String sessionId;
		String apiKey;
		Device lastDevice;

		Account(String company, String user, String password) {
			this.company = company;
			this.user = user;
			this.password = password;
			this.operatorId = hex(sha256((company + "/" + user).getBytes(StandardCharsets.UTF_8))).substring(0, 16);
		}
	}

	private record Device(String number, Account account, String registrationId, String token,
			LinkedBlockingQueue<Map<String, String>> pushes) {
	}

	private record AuthCode(Account account, boolean autoCall, String autoCallNumber, boolean startOnBoot, long expires) {
	}

	/** A group of a company: its members' lobbies list it (/room/get_group_list). */
	private record Group(String id, String name, String company) {
	}

	private record Release(int versionCode, String versionName, int forcedVersionCode, String forcedVersionName, byte[] apk) {
	}

	private static final class Member {
		final String participantId;
		final Account account;
		String type;

		Member(String participantId, Account account, String type) {
			this.participantId = participantId;
			this.account = account;
			this.type = type;
		}
	}

	/** Ends a request early with an error answer. */
	private static final class Refusal extends Exception {
		final transient Response response;

		Refusal(Response response) {
			super(null, null, false, false);
			this.response = response;
		}
	}

	private final Map<String, Account> _accounts = new LinkedHashMap<>();
	private final List<Group> _groups = new ArrayList<>();
	private final String _senderId;
	private final Map<String, Account> _sessions = new HashMap<>();
	private final Map<String, Account> _apiKeys = new HashMap<>();
	private final Set<String> _revokedKeys = new HashSet<>();
	private final Map<String, Device> _devices = new LinkedHashMap<>();
	private final Map<String, AuthCode> _authCodes = new HashMap<>();
	private final Map<String, String> _certificateKeys = new HashMap<>();
	private final Map<String, Release> _releases = new HashMap<>();
	private final Map<String, Map<String, Member>> _rooms = new HashMap<>();
	private final List<Upload> _uploads = new ArrayList<>();
	private final List<Request> _requests = new ArrayList<>();
	private final SecureRandom _random = new SecureRandom();
	private int _nextNumber = 30000001;
	private MiniHttpServer _https;
	private String _baseUrl;

	/** Reads accounts.properties (a class-path resource beside this class, else the source file). */
	public WebApiServer() throws IOException {
		this(readSettings());
	}

	/**
	 * Settings: account.NAME.company / .user / .password / .features (comma separated),
	 * group.NAME.id / .name / .company, sender_id.
	 */
	public WebApiServer(Properties settings) {
		for (String name : settings.stringPropertyNames()) {
			Matcher m = Pattern.compile("account\\.(.+)\\.company").matcher(name);
			if (m.matches()) {
				String prefix = "account." + m.group(1) + ".";
				Account account = new Account(settings.getProperty(name).trim(),
						settings.getProperty(prefix + "user", "").trim(), settings.getProperty(prefix + "password", "").trim());
				for (String feature : settings.getProperty(prefix + "features", "").split(",")) {
					if (!feature.trim().isEmpty()) {
						account.features.add(feature.trim());
					}
				}
				_accounts.put(key(account.company, account.user), account);
			}
			m = Pattern.compile("group\\.(.+)\\.id").matcher(name);
			if (m.matches()) {
				String prefix = "group." + m.group(1) + ".";
				_groups.add(new Group(settings.getProperty(name).trim(), settings.getProperty(prefix + "name", "").trim(),
						settings.getProperty(prefix + "company", "").trim()));
			}
		}
		_groups.sort((a, b) -> a.id.compareTo(b.id));
		_senderId = settings.getProperty("sender_id", "0");
	}

	private static Properties readSettings() throws IOException {
		Properties settings = new Properties();
		InputStream in = WebApiServer.class.getResourceAsStream("accounts.properties");
		if (in == null) {
			in = Files.newInputStream(Path.of("stubs/host/jp/co/telvezo/server/accounts.properties"));
		}
		try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			settings.load(reader);
		}
		return settings;
	}

	//<editor-fold desc="start, stop, trust">
	public WebApiServer start() throws IOException {
		return start(DEFAULT_PORT);
	}

	/** Starts HTTPS on 127.0.0.1:port (0 picks a free port). */
	public synchronized WebApiServer start(int port) throws IOException {
		if (_https == null) {
			javax.net.ssl.SSLServerSocket socket = StandInTls.serverSocket(port);
			_baseUrl = "https://127.0.0.1:" + socket.getLocalPort();
			_https = new MiniHttpServer(socket, this::handle);
			_https.start();
		}
		return this;
	}

	/** Stops listening and drops open connections, held long-polls included. */
	public synchronized void stop() {
		if (_https != null) {
			_https.stop();
			_https = null;
		}
	}

	/** "https://127.0.0.1:PORT", the root of every path: both the login URL and the web API URL. */
	public synchronized String baseUrl() {
		return _baseUrl;
	}

	/**
	 * Makes this JVM trust the server's certificate: HttpsURLConnection's default socket factory and
	 * host name verifier, and the default TrustManagerFactory (which OkHttp's default clients use).
	 */
	public static void installTrust() throws IOException {
		StandInTls.install();
	}

	public static SSLSocketFactory sslSocketFactory() throws IOException {
		return StandInTls.clientContext().getSocketFactory();
	}

	public static X509TrustManager trustManager() throws IOException {
		return StandInTls.trustManager();
	}
	//</editor-fold>

	//<editor-fold desc="the other side, played by a run">
	/** Registers a device for an account that is not the app (an operator's); answers its number. */
	public synchronized String registerDevice(String company, String user) {
		return device(account(company, user), "run").number;
	}

	/** The number of the device last registered by the app for an account, or null. */
	public synchronized String connectionNumber(String company, String user) {
		Device device = account(company, user).lastDevice;
		return device == null ? null : device.number;
	}

	/** Queues a push (the "data" object of {"BizPush":{"data":{...}}}) for a device. */
	public synchronized void queuePush(String connectionNumber, Map<String, String> data) {
		registered(connectionNumber).pushes.add(new LinkedHashMap<>(data));
	}

	/** An operator's support request: pushes "call" to toNumber. */
	public synchronized void sendCall(String fromNumber, String toNumber) {
		registered(fromNumber);
		queuePush(toNumber, pushData("call", fromNumber, toNumber));
	}

	/** A Windows operator's call: pushes "call-win"; answers the certificate key it carries. */
	public synchronized String sendWindowsCall(String fromNumber, String toNumber, String connectionUrl, String sessionId) {
		registered(fromNumber);
		String key = newId();
		_certificateKeys.put(key, registered(toNumber).number);
		Map<String, String> data = pushData("call-win", fromNumber, toNumber);
		data.put("connectionUrl", connectionUrl);
		data.put("sessionId", sessionId);
		data.put("key", key);
		queuePush(toNumber, data);
		return key;
	}

	/** The operator refuses or cancels: pushes "response" with content "refuse" to toNumber. */
	public synchronized void sendRefuse(String fromNumber, String toNumber) {
		registered(fromNumber);
		Map<String, String> data = pushData("response", fromNumber, toNumber);
		data.put("content", "refuse");
		queuePush(toNumber, data);
	}

	/** Takes the next push queued for a device the run plays (null after the timeout). */
	public Map<String, String> takePush(String connectionNumber, long timeoutMillis) throws InterruptedException {
		LinkedBlockingQueue<Map<String, String>> pushes;
		synchronized (this) {
			pushes = registered(connectionNumber).pushes;
		}
		return pushes.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	/** Issues an authentication code; /authentication_code/decryption answers the account's login data for it. */
	public synchronized String issueAuthenticationCode(String company, String user, boolean autoCall,
			String autoCallNumber, boolean startOnBoot) {
		String code = newId().substring(0, 16).toUpperCase();
		_authCodes.put(code, new AuthCode(account(company, user), autoCall, autoCallNumber, startOnBoot,
				System.currentTimeMillis() + CODE_LIFETIME_MILLIS));
		return code;
	}

	/** The text of the QR code for an issued code: {"server_url":BASE,"value":CODE}. */
	public synchronized String qrCodeText(String code) {
		return Json.write(map("server_url", _baseUrl, "value", code));
	}

	/** Publishes the glass APK that /version/glass answers for an APK type ("master" or "lts"). */
	public synchronized void publishGlassApk(String apkType, int versionCode, String versionName,
			int forcedVersionCode, String forcedVersionName, byte[] apk) {
		_releases.put(apkType, new Release(versionCode, versionName, forcedVersionCode, forcedVersionName, apk.clone()));
	}

	/** Puts a participant into a group's room with a member type ("1" client, "2" operator, null none). */
	public synchronized void addRoomMember(String groupId, String participantId, String memberType) {
		_rooms.computeIfAbsent(groupId, g -> new LinkedHashMap<>())
				.computeIfAbsent(participantId, p -> new Member(p, null, null)).type = memberType;
	}

	/** Participant id to member type, for a group's room. */
	public synchronized Map<String, String> roomMembers(String groupId) {
		Map<String, String> members = new LinkedHashMap<>();
		_rooms.getOrDefault(groupId, Map.of()).values().forEach(m -> members.put(m.participantId, m.type));
		return members;
	}

	/** Revokes an account's API key: later calls with it get 403 1001. */
	public synchronized void revokeApiKey(String company, String user) {
		Account account = account(company, user);
		if (account.apiKey != null) {
			_apiKeys.remove(account.apiKey);
			_revokedKeys.add(account.apiKey);
			account.apiKey = null;
		}
	}

	public synchronized List<Upload> uploads() {
		return new ArrayList<>(_uploads);
	}

	public List<Request> requests() {
		synchronized (_requests) {
			return new ArrayList<>(_requests);
		}
	}

	/** The last request received for a path (e.g. "/support/host/start"), or null. */
	public Request lastRequest(String path) {
		List<Request> requests = requests();
		for (int i = requests.size() - 1; i >= 0; i--) {
			if (requests.get(i).path.equals(path)) {
				return requests.get(i);
			}
		}
		return null;
	}
	//</editor-fold>

	//<editor-fold desc="requests">
	private Response handle(Request r) throws Exception {
		synchronized (_requests) {
			_requests.add(r);
		}
		try {
			if (r.path.startsWith("/device/a/subscribe/")) {
				return subscribe(r.path.substring("/device/a/subscribe/".length()));
			}
			synchronized (this) {
				if (r.path.startsWith("/version/glass/apk/") || r.path.startsWith("/files/")) {
					return apk(r.path);
				}
				switch (r.method + " " + r.path) {
					case "POST /operators/login": return login(r);
					case "POST /operators/logout": return logout(r);
					case "POST /get_api_key": return apiKey(r);
					case "PUT /device/a/register":
					case "POST /device/a/register": return register(r);
					case "GET /device/get_connection_number": return connectionNumber(r);
					case "POST /support/host/start": return support(r, "call", null);
					case "POST /support/guest/response/start": return support(r, "response", "accept");
					case "POST /support/guest/response/refuse": return support(r, "response", "refuse");
					case "POST /support/get_certificate": return certificate(r);
					case "POST /authentication_code/decryption": return decryption(r);
					case "GET /server_settings/info": return serverInfo(r);
					case "GET /version/glass": return version(r);
					case "POST /work_record/file_upload": return upload(r);
					case "POST /room/get_group_list": return groups(r);
					case "POST /room/get_room_info": return room(r, false);
					case "POST /room/update_member_type": return room(r, true);
					case "GET /eula": return eula();
					default: return new Response(404).body("text/plain; charset=utf-8", "no " + r.method + " " + r.path);
				}
			}
		} catch (Refusal refusal) {
			return refusal.response;
		}
	}

	private Response login(Request r) {
		String company = r.header("X-Optimal-Remote-Galaxy-Code");
		String user = r.header("X-Optimal-Remote-Operator-Id");
		String password = r.header("X-Optimal-Remote-Operator-Password");
		if (isEmpty(r.header("X-Optimal-Remote-Protocol-Version")) || isEmpty(company) || isEmpty(user) || isEmpty(password)) {
			return loginError("3400");
		}
		Account account = _accounts.get(key(company, user));
		if (account == null || !account.password.equals(password)) {
			return loginError("3402");
		}
		if (account.sessionId != null && !"1".equals(r.header("X-Optimal-Remote-Force-Login"))) {
			return loginError("3401");
		}
		_sessions.remove(account.sessionId);
		account.sessionId = newId();
		_sessions.put(account.sessionId, account);
		// Every text node is read as a feature, so the XML has no whitespace between elements.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><features>");
		account.features.forEach(f -> xml.append("<feature>").append(escapeXml(f)).append("</feature>"));
		return new Response(200)
				.header("X-Optimal-Remote-Operator-Id", account.operatorId)
				.header("Set-Cookie", SESSION_COOKIE + "=" + account.sessionId)
				.body(XML, xml.append("</features>").toString());
	}

	private Response logout(Request r) {
		Matcher session = Pattern.compile(SESSION_COOKIE + "=(\\w+)").matcher(String.valueOf(r.header("Cookie")));
		if (isEmpty(r.header("X-Optimal-Remote-Protocol-Version")) || !session.find()) {
			return loginError("3400");
		}
		Account account = _sessions.remove(session.group(1));
		if (account == null) {
			return new Response(403);
		}
		account.sessionId = null;
		revokeApiKey(account.company, account.user);
		return new Response(200);
	}

	private Response apiKey(Request r) throws Refusal {
		Account account = _accounts.get(key(required(r, "X-Oss-Company-Code"), required(r, "X-Oss-User-Id")));
		if (account == null || !account.password.equals(required(r, "X-Oss-Password"))) {
			throw refuse(400, "4001");
		}
		if (account.apiKey == null) {
			account.apiKey = newId();
			_apiKeys.put(account.apiKey, account);
		}
		return new Response(200).header("X-Oss-Api-Key", account.apiKey);
	}

	private Response register(Request r) throws Refusal {
		Account account = keyAccount(r);
		checkAccount(r, account);
		// The registration id (ANDROID_ID or a push token) tells an account's devices apart.
		String registrationId = r.header("X-Oss-Registration-Id");
		Device device = device(account, registrationId == null ? "" : registrationId);
		return new Response(200)
				.header("X-Oss-Connection-Number", device.number)
				.header("X-Oss-Subscribe-Url", _baseUrl + "/device/a/subscribe/" + device.token);
	}

	private Response connectionNumber(Request r) throws Refusal {
		Account account = keyAccount(r);
		checkAccount(r, account);
		if (account.lastDevice == null) {
			throw refuse(400, "4003");
		}
		return new Response(200).header("X-Oss-Connection-Number", account.lastDevice.number);
	}

	/** The long-poll: holds until a push is queued for the device, else answers 304 after POLL_MILLIS. */
	private Response subscribe(String token) throws InterruptedException {
		Device device = null;
		synchronized (this) {
			for (Device d : _devices.values()) {
				device = d.token.equals(token) ? d : device;
			}
		}
		if (device == null) {
			return ossError(403, "1000");
		}
		Map<String, String> data = device.pushes.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
		if (data == null) {
			return new Response(304);
		}
		return new Response(200)
				.header("Last-Modified", MiniHttpServer.httpDate(System.currentTimeMillis()))
				.body(JSON, Json.write(map("BizPush", map("data", data))));
	}

	/** Request ("call" to the called device) and answers ("response" accept/refuse to the other party); a call and an accept carry the sender's receipt number. */
	private Response support(Request r, String type, String content) throws Refusal {
		Account account = keyAccount(r);
		String version = required(r, "X-Oss-Version");
		String src = required(r, "X-Oss-Src-Connection-Number");
		String dest = required(r, "X-Oss-Dest-Connection-Number");
		String receipt = null;
		if (!"refuse".equals(content)) {
			receipt = required(r, "X-Oss-Receipt-Number");
		}
		if (!"1".equals(version)) {
			throw refuse(400, "3001");
		}
		Device from = _devices.get(src);
		if (from == null || from.account != account) {
			throw refuse(400, "4001");
		}
		Device to = _devices.get(dest);
		if (to == null) {
			throw refuse(400, "4003");
		}
		Map<String, String> data = pushData(type, src, dest);
		if (content != null) {
			data.put("content", content);
		}
		if (receipt != null) {
			// The other party connects to this device's session with it.
			data.put("receiptNumber", receipt);
		}
		to.pushes.add(data);
		return success();
	}

	/** The relay and direct roots of a "call-win" session: this server's own certificate. */
	private Response certificate(Request r) throws Refusal, IOException {
		Account account = keyAccount(r);
		Device device = _devices.get(_certificateKeys.get(required(r, "X-Oss-Certificate-Get-Key")));
		if (device == null || device.account != account) {
			throw refuse(400, "4005");
		}
		String pem = Base64.getEncoder().encodeToString(StandInTls.certificatePem().getBytes(StandardCharsets.US_ASCII));
		return new Response(200).body(XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><supportinfo><connectinfo>"
				+ "<cert kind=\"relay_root\" name=\"relay_root.pem\">" + pem + "</cert>"
				+ "<cert kind=\"direct_root\" name=\"direct_root.pem\">" + pem + "</cert>"
				+ "</connectinfo></supportinfo>");
	}

	private Response decryption(Request r) throws Refusal {
		String code = null;
		for (String pair : r.bodyText().split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2 && URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals("authentication_code")) {
				code = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
			}
		}
		if (isEmpty(code)) {
			throw refuse(400, "3000");
		}
		AuthCode auth = _authCodes.get(code);
		if (auth == null) {
			throw refuse(400, "3003");
		}
		if (System.currentTimeMillis() > auth.expires()) {
			throw refuse(400, "3006");
		}
		Account a = auth.account();
		Map<String, Object> values = map(
				"automatic_call", map("auto", auth.autoCall(), "number", auth.autoCallNumber() == null ? "" : auth.autoCallNumber()),
				"user_information", map("company_code", a.company, "id", a.user, "password", a.password),
				"server_information", serverInformation(),
				"start_application_on_bootup", auth.startOnBoot());
		return new Response(200).body(JSON, Json.write(map("result", "success", "format", "json", "type", 1, "values", values)));
	}

	private Response serverInfo(Request r) throws Refusal {
		if (!"1".equals(r.header("X-Oss-Server-Info-Accept"))) {
			throw refuse(400, "3000");
		}
		return new Response(200).body(JSON, Json.write(map("result", "success",
				"values", map("server_information", serverInformation()))));
	}

	private Map<String, Object> serverInformation() {
		return map("authentication_url", _baseUrl, "second_sight_url", _baseUrl, "sender_id", _senderId);
	}

	private Response version(Request r) {
		String type = r.header("X-Oss-Glass-Apk-Type");
		Release release = _releases.get(type);
		String error = isEmpty(type) ? "3000" : !type.equals("master") && !type.equals("lts") ? "3001" : release == null ? "4003" : null;
		Map<String, Object> json = error != null ? map("result", "error", "error_code", error) : map("result", "success",
				"latestVersionName", release.versionName(), "latestVersionCode", release.versionCode(),
				"forcedUpdateVersionName", release.forcedVersionName() == null ? "" : release.forcedVersionName(),
				"forcedUpdateVersionCode", release.forcedVersionCode(),
				"apkDownloadUrl", _baseUrl + "/version/glass/apk/" + type + "/" + release.versionCode());
		return new Response(200).body(JSON, Json.write(json));
	}

	/** /version/glass/apk/TYPE/CODE redirects (once) to /files/TYPE-CODE.apk, which answers the APK. */
	private Response apk(String path) {
		Matcher m = Pattern.compile("/(version/glass/apk/(\\w+)/(\\d+)|files/(\\w+)-(\\d+)\\.apk)").matcher(path);
		if (m.matches()) {
			boolean redirect = m.group(2) != null;
			String type = redirect ? m.group(2) : m.group(4);
			String code = redirect ? m.group(3) : m.group(5);
			Release release = _releases.get(type);
			if (release != null && String.valueOf(release.versionCode()).equals(code)) {
				return redirect
						? new Response(302).header("Location", _baseUrl + "/files/" + type + "-" + code + ".apk")
						: new Response(200).body("application/vnd.android.package-archive", release.apk());
			}
		}
		return new Response(404);
	}

	/** Checks the file against its metadata {"NAME":{"datetime","mimeType","sha256"}} and keeps it. */
	private Response upload(Request r) throws Refusal {
		Account account = keyAccount(r);
		String device = required(r, "X-Oss-Device");
		String serial = r.header("X-Oss-Serial-Number");
		Map<String, String[]> parts = multipart(r);
		String[] metadata = parts.get("metadata");
		String[] file = parts.get("file[]");
		if (serial == null || metadata == null || file == null || file[0] == null) {
			throw refuse(400, "3000");
		}
		Object entry;
		try {
			Object json = Json.parse(metadata[1]);
			entry = json instanceof Map ? ((Map<?, ?>) json).get(file[0]) : null;
		} catch (IllegalArgumentException e) {
			throw refuse(400, "3001");
		}
		Map<?, ?> meta = entry instanceof Map ? (Map<?, ?>) entry : Map.of();
		if (meta.get("sha256") == null || meta.get("mimeType") == null || meta.get("datetime") == null) {
			throw refuse(400, "3000");
		}
		byte[] data = file[1].getBytes(StandardCharsets.ISO_8859_1);
		String sha256 = hex(sha256(data));
		String datetime = meta.get("datetime").toString();
		if (!sha256.equalsIgnoreCase(meta.get("sha256").toString()) || !"image/jpeg".equals(meta.get("mimeType"))
				|| !isIso8601(datetime)) {
			throw refuse(400, "3001");
		}
		if (_uploads.stream().noneMatch(u -> u.fileName().equals(file[0]) && u.sha256().equals(sha256))) {
			_uploads.add(new Upload(account.company, account.user, device, serial, file[0], datetime, sha256, data));
		}
		return success();
	}

	/** The groups of the API key's account's company, by id. */
	private Response groups(Request r) throws Refusal {
		Account account = keyAccount(r);
		List<Object> groups = new ArrayList<>();
		_groups.stream().filter(g -> g.company.equals(account.company)).forEach(g -> groups.add(map("id", g.id, "name", g.name)));
		return new Response(200).body(JSON, Json.write(map("result", "success", "groups", groups)));
	}

	/** get_room_info answers the group's members; update_member_type sets the caller's (one client at a time). */
	private Response room(Request r, boolean update) throws Refusal {
		Account account = keyAccount(r);
		Map<?, ?> json;
		try {
			json = Json.parse(r.bodyText()) instanceof Map<?, ?> map ? map : Map.of();
		} catch (IllegalArgumentException e) {
			throw refuse(400, "3001");
		}
		if (json.get("group_id") == null || json.get("group_id").toString().isEmpty()) {
			throw refuse(400, "3000");
		}
		Map<String, Member> room = _rooms.computeIfAbsent(json.get("group_id").toString(), g -> new LinkedHashMap<>());
		// The app's member is found by its API key's account; its participant id is the account's operator id.
		Member me = room.values().stream().filter(m -> m.account == account || m.participantId.equals(account.operatorId))
				.findFirst().orElseGet(() -> new Member(account.operatorId, account, null));
		room.putIfAbsent(me.participantId, me);
		if (update) {
			String type = json.get("member_type") == null ? null : json.get("member_type").toString();
			if (!"1".equals(type) && !"2".equals(type)) {
				throw refuse(400, type == null ? "3000" : "3001");
			}
			if (type.equals("1")) {
				room.values().stream().filter(m -> "1".equals(m.type)).forEach(m -> m.type = "2");
			}
			me.type = type;
			return success();
		}
		List<Object> members = new ArrayList<>();
		room.values().forEach(m -> members.add(map("participant_id", m.participantId, "member_type", m.type)));
		return new Response(200).body(JSON, Json.write(map("result", "success", "group_id", json.get("group_id"), "members", members)));
	}

	private Response eula() {
		return new Response(200).body("text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<title>End-user licence agreement</title></head><body><h1>End-user licence agreement</h1>"
				+ "<p>Served by the web API stand-in at " + escapeXml(_baseUrl) + ".</p>"
				+ "<p>By using the application you agree to use it only for remote support between your own"
				+ " operators and devices, and not to copy, modify or redistribute it.</p></body></html>");
	}
	//</editor-fold>

	//<editor-fold desc="helpers">
	private Account account(String company, String user) {
		Account account = _accounts.get(key(company, user));
		if (account == null) {
			throw new IllegalArgumentException("no account " + company + "/" + user);
		}
		return account;
	}

	private Device device(Account account, String registrationId) {
		Device device = _devices.values().stream()
				.filter(d -> d.account == account && d.registrationId.equals(registrationId)).findFirst()
				.orElseGet(() -> new Device(String.valueOf(_nextNumber++), account, registrationId, newId(), new LinkedBlockingQueue<>()));
		_devices.put(device.number, device);
		if (!"run".equals(registrationId)) {
			account.lastDevice = device;
		}
		return device;
	}

	private Device registered(String number) {
		Device device = _devices.get(number);
		if (device == null) {
			throw new IllegalArgumentException("no device " + number);
		}
		return device;
	}

	private Account keyAccount(Request r) throws Refusal {
		String key = required(r, "X-Oss-Api-Key");
		Account account = _apiKeys.get(key);
		if (account == null) {
			throw refuse(403, _revokedKeys.contains(key) ? "1001" : "1000");
		}
		return account;
	}

	private static void checkAccount(Request r, Account account) throws Refusal {
		if (!account.company.equals(required(r, "X-Oss-Company-Code")) || !account.user.equals(required(r, "X-Oss-User-Id"))) {
			throw refuse(400, "4001");
		}
	}

	private static String required(Request r, String name) throws Refusal {
		String value = r.header(name);
		if (isEmpty(value)) {
			throw refuse(400, "3000");
		}
		return value;
	}

	/** Form-data parts by name: {file name (null for a plain field), content as ISO-8859-1 text}. */
	private static Map<String, String[]> multipart(Request r) throws Refusal {
		Matcher boundary = Pattern.compile("^multipart/form-data;.*boundary=\"?([^\";]+)").matcher(String.valueOf(r.header("Content-Type")));
		if (!boundary.find()) {
			throw refuse(400, "3000");
		}
		String body = new String(r.body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary.group(1);
		Map<String, String[]> parts = new HashMap<>();
		int pos = body.indexOf(delimiter);
		while (pos >= 0 && !body.startsWith("--", pos + delimiter.length())) {
			int headEnd = body.indexOf("\r\n\r\n", pos);
			int next = headEnd < 0 ? -1 : body.indexOf("\r\n" + delimiter, headEnd + 4);
			if (next < 0) {
				throw refuse(400, "3000");
			}
			String head = body.substring(pos, headEnd);
			Matcher name = Pattern.compile("(?i)content-disposition:.*?;\\s*name=\"([^\"]*)\"").matcher(head);
			Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			String content = body.substring(headEnd + 4, next);
			if (name.find()) {
				parts.put(name.group(1), fileName.find() ? new String[] {fileName.group(1), content}
						: new String[] {null, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)});
			}
			pos = next + 2;
		}
		return parts;
	}

	/** The app writes "2010-04-01T12:00:00.12+09:00", or "+0900" when the fraction has three digits. */
	private static boolean isIso8601(String text) {
		try {
			OffsetDateTime.parse(text.replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2"));
			return true;
		} catch (DateTimeParseException e) {
			return false;
		}
	}

	private static Map<String, String> pushData(String type, String fromNumber, String toNumber) {
		Map<String, String> data = new LinkedHashMap<>();
		data.put("type", type);
		data.put("originatorNumber", fromNumber);
		data.put("destinationNumber", toNumber);
		return data;
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static Response success() {
		return new Response(200).body(JSON, "{\"result\":\"success\"}");
	}

	private static Response ossError(int status, String code) {
		return new Response(status).header("X-Oss-Error-Code", code).body(JSON, Json.write(map("result", "error", "error_code", code)));
	}

	private static Refusal refuse(int status, String code) {
		return new Refusal(ossError(status, code));
	}

	private static Response loginError(String code) {
		return new Response(400).header("X-Optimal-Remote-Error-Code", code);
	}

	private String newId() {
		byte[] bytes = new byte[16];
		_random.nextBytes(bytes);
		return hex(bytes);
	}

	private static String key(String company, String user) {
		return company + "\n" + user;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}
	//</editor-fold>
}
