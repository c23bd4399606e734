// Backend stand-in (the app's server can't be had): the in-memory data; tests put data in through its public methods.
package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * One lock guards it all: the backend runs every handler while holding this store's monitor, and
 * the public methods take it too, so tests may call them from any thread.
 */
public class Store {
	/** How long an SMS code stays valid. */
	private static final long CODE_VALID_MILLIS = 10 * 60 * 1000L;

	public static class User {
		public String uuid = UUID.randomUUID().toString();
		public String userCode;			// phone, the login name
		public String pwd;				// md5 text as the app sends it
		public String type;				// "1" personal, "2" company
		public String name;				// company name; personal users have none
		public String area, coco, licence;	// company registration; licence = file path
		public String headPortrait;		// file path or null
		public String payPass;			// md5 text or null
		public double longitude, latitude;

		/** As the screens show a user: the company name, else the phone. */
		String shownName() {
			return name != null ? name : userCode;
		}

		/** The keys UserInfo.formatAttr reads (login, profile). */
		public Map<String, Object> info() {
			return Json.obj("uuid", uuid, "userCode", userCode, "username", shownName(), "type", type,
					"headPortrait", headPortrait);
		}
	}

	private final List<User> users = new ArrayList<User>();
	private final Map<String, User> tokens = new HashMap<String, User>();
	private final Map<String, Object[]> codes = new HashMap<String, Object[]>();	// phone -> {code, issued millis}
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<Class<?>, Object> parts = new HashMap<Class<?>, Object>();
	private final SecureRandom random = new SecureRandom();
	private String version = "1.0";
	private String notes = "";

	public Store() {
		files.put("app/tfb.apk", new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
	}

	/** Data of another endpoint group, made on first use; guarded by this store's lock like the rest. */
	@SuppressWarnings("unchecked")
	public synchronized <T> T part(Class<T> type, Supplier<T> make) {
		return (T) parts.computeIfAbsent(type, k -> make.get());
	}

	/** A new user; type "2" makes a company, anything else a personal user. */
	public synchronized User addUser(String phone, String pwdMd5, String type, String name) {
		User u = new User();
		u.userCode = phone;
		u.pwd = pwdMd5;
		u.type = "2".equals(type) ? "2" : "1";
		u.name = name;
		users.add(u);
		return u;
	}

	public synchronized User user(String phone) {
		for (User u : users) {
			if (u.userCode.equals(phone)) {
				return u;
			}
		}
		return null;
	}

	public synchronized User userById(String uuid) {
		for (User u : users) {
			if (u.uuid.equals(uuid)) {
				return u;
			}
		}
		return null;
	}

	public synchronized List<User> users() {
		return new ArrayList<User>(users);
	}

	/** Issues a new token for the user; earlier tokens stay valid until dropTokens. */
	public synchronized String login(User u) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, u);
		return token;
	}

	public synchronized User userByToken(String token) {
		return token == null ? null : tokens.get(token);
	}

	public synchronized void dropTokens(User u) {
		tokens.values().removeIf(t -> t == u);
	}

	/** A new 6-digit SMS code for the phone; it replaces the one before. */
	public synchronized String issueCode(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, new Object[] { code, System.currentTimeMillis() });
		return code;
	}

	/** The pending code of the phone: the SMS a person would read; null when none was sent. */
	public synchronized String code(String phone) {
		Object[] c = codes.get(phone);
		return c == null ? null : (String) c[0];
	}

	/** 1 = right (the code is used up), 4 = right but expired, 5 = wrong or none issued. */
	public synchronized int checkCode(String phone, String code) {
		Object[] c = codes.get(phone);
		if (c == null || !c[0].equals(code)) {
			return 5;
		}
		if (System.currentTimeMillis() - (Long) c[1] > CODE_VALID_MILLIS) {
			return 4;
		}
		codes.remove(phone);
		return 1;
	}

	/** Keeps uploaded bytes under a new image name in dir and returns the path below upload/. */
	public synchronized String keepFile(String dir, byte[] data) {
		String path = dir + "/" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
		files.put(path, data);
		return path;
	}

	public synchronized void putFile(String path, byte[] data) {
		files.put(path, data);
	}

	public synchronized byte[] file(String path) {
		return files.get(path);
	}

	/** The newest app version and its notes ('|' between items) that app/version.html offers. */
	public synchronized void setVersion(String version, String notes) {
		this.version = version;
		this.notes = notes;
	}

	public synchronized String version() {
		return version;
	}

	public synchronized String notes() {
		return notes;
	}
}
