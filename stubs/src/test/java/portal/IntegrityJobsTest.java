/*
 * Drives the integrity plug-in end to end. Each test inserts a user by SQL into the in-memory
 * HSQLDB portal database, then logs in over HTTP with a cookie kept per screen name. It then
 * checks the UserIntegrityCheck rows, the User_ status, the console output and the returned pages.
 * setUpClass must run first: it copies System.out into _console, starts the portal on a free port
 * and fetches the two local services from the registry that the tests call directly. Users get ids
 * counting up from 50001, and _cookies and _userId are shared by every test in the class.
 */
package portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.liferay.integrity.exception.NoSuchUserIntegrityCheckException;
import com.liferay.integrity.model.UserIntegrityCheck;
import com.liferay.integrity.service.UserIntegrityCheckLocalService;
import com.liferay.integrity.service.persistence.impl.constants.IntegrityPersistenceConstants;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.registry.RegistryUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the jobs of the plug-in on the stand-in portal, over HTTP with a cookie per user, with
 * direct SQL on the portal database and the published local service.
 */
public class IntegrityJobsTest {

	@BeforeClass
	public static void setUpClass() throws Exception {
		PrintStream out = System.out;

		System.setOut(
			new PrintStream(
				new OutputStream() {

					@Override
					public void write(int b) {
						out.write(b);
						_console.write(b);
					}

				},
				true));

		_port = StandInPortal.start(0);

		_service = RegistryUtil.getRegistry(
		).getServices(
			UserIntegrityCheckLocalService.class, null
		).iterator(
		).next();
		_userLocalService = RegistryUtil.getRegistry(
		).getServices(
			UserLocalService.class, null
		).iterator(
		).next();
	}

	@Test
	public void testDeploysUnderItsOwnNameOnly() throws Exception {
		StandInPortal.activate(
			new IntegrityPersistenceConstants(), "activate",
			"com.liferay.integrity.service");

		assertThrows(
			IllegalStateException.class,
			() -> StandInPortal.activate(
				new IntegrityPersistenceConstants(), "activate",
				"com.example.other"));
	}

	@Test
	public void testFirstLoginStoresBaseline() throws Exception {
		long userId = _newUser("first");

		assertEquals("302 /web/guest", _login("first"));
		assertEquals(0, _sql("select status from UserIntegrityCheck where userId = ?", userId));
		assertEquals(
			_service.calculateUserIntegrityHash(_userLocalService.getUser(userId)),
			_sql("select integrityHash from UserIntegrityCheck where userId = ?", userId));
	}

	@Test
	public void testUnchangedUserPasses() throws Exception {
		long userId = _newUser("same");

		_login("same");

		Object verified = _sql(
			"select lastVerifiedDate from UserIntegrityCheck where userId = ?", userId);

		Thread.sleep(20);

		assertEquals("302 /web/guest", _login("same"));
		assertTrue(
			((Date)_sql(
				"select lastVerifiedDate from UserIntegrityCheck where userId = ?",
				userId)).after((Date)verified));
		assertEquals(0, _sql("select status from User_ where userId = ?", userId));
		assertTrue(_get("same", "/web/guest").contains("Welcome, First Last."));
	}

	@Test
	public void testChangedUserIsLocked() throws Exception {
		long userId = _newUser("changed");

		_login("changed");

		Object storedHash = _sql(
			"select integrityHash from UserIntegrityCheck where userId = ?", userId);

		_sql("update User_ set lastName = ? where userId = ?", "Doe", userId);

		String currentHash = _service.calculateUserIntegrityHash(
			_userLocalService.getUser(userId));

		assertEquals("302 /o/portal/integrity_check_failed", _login("changed"));
		assertEquals(5, _sql("select status from User_ where userId = ?", userId));
		assertEquals(1, _sql("select status from UserIntegrityCheck where userId = ?", userId));

		String console = _console.toString();

		assertTrue(console.contains("\"eventType\":\"DATA VIOLATION\""));
		assertTrue(console.contains("\"storedHash\":\"" + storedHash + "\""));
		assertTrue(console.contains("\"currentHash\":\"" + currentHash + "\""));
		assertTrue(
			_get("changed", "/o/portal/integrity_check_failed").contains(
				"failed an integrity check"));
	}

	@Test
	public void testPortalEditKeepsHashCurrent() throws Exception {
		long userId = _newUser("edited");

		_login("edited");
		_get("edited", "/c/portal/update_user?userId=" + userId + "&firstName=Eddie");

		Object hash = _sql(
			"select integrityHash from UserIntegrityCheck where userId = ?", userId);

		assertEquals(
			_service.calculateUserIntegrityHash(_userLocalService.getUser(userId)),
			hash);

		_get("edited", "/c/portal/update_user?userId=" + userId + "&jobTitle=Boss");

		assertEquals(
			hash,
			_sql("select integrityHash from UserIntegrityCheck where userId = ?", userId));
		assertEquals("302 /web/guest", _login("edited"));
	}

	@Test
	public void testFilterShutsOutLockedUsersOnly() throws Exception {
		long userId = _newUser("locked");

		assertTrue(_get("nobody", "/web/guest").contains("not signed in"));

		_login("locked");

		assertTrue(_get("locked", "/web/guest").contains("Welcome, First Last."));

		_sql("update User_ set firstName = ? where userId = ?", "Eve", userId);
		_login("locked");

		assertTrue(_get("locked", "/o/portal/integrity_check_failed").startsWith("200"));
		assertEquals("302 /o/portal/integrity_check_failed", _get("locked", "/web/guest"));
		assertTrue(_get("locked", "/web/guest").contains("not signed in"));

		// A locked default user goes on.
		User defaultUser = _userLocalService.getUser(20100);

		defaultUser.setStatus(5);

		Map<String, Object> session = new HashMap<>();

		session.put("getAttribute", defaultUser);

		Map<String, Object> request = new HashMap<>();

		request.put("getSession", _fake(HttpSession.class, session));

		boolean[] passed = new boolean[1];

		RegistryUtil.getRegistry(
		).getServices(
			Filter.class, null
		).iterator(
		).next(
		).doFilter(
			_fake(HttpServletRequest.class, request),
			_fake(HttpServletResponse.class, new HashMap<>()),
			(servletRequest, servletResponse) -> passed[0] = true);

		assertTrue(passed[0]);
	}

	@Test
	public void testFailedPage() throws Exception {
		assertTrue(
			_get("nobody", "/o/portal/integrity_check_failed").contains(
				"Your account is locked"));

		// Without a dispatcher, the page redirects to the portal's main path.
		Map<String, Object> request = new HashMap<>();

		request.put("getMethod", "GET");

		Map<String, Object> response = new HashMap<>();

		RegistryUtil.getRegistry(
		).getServices(
			HttpServlet.class, null
		).iterator(
		).next(
		).service(
			_fake(HttpServletRequest.class, request),
			_fake(HttpServletResponse.class, response));

		assertEquals("/c", response.get("sendRedirect"));
	}

	@Test
	public void testNotifications() throws Exception {
		long userId = _newUser("notified");

		_sql(
			"insert into UserNotificationEvent values (?, ?, ?, ?)", userId, userId,
			"com_liferay_integrity_check_failed_portlet",
			"{\"userName\": \"<b>Joe</b>\", \"emailAddress\": \"j&o@example.com\"}");
		_sql(
			"insert into UserNotificationEvent values (?, ?, ?, ?)", userId + 1, userId,
			"com_liferay_integrity_check_failed_portlet", "not JSON");
		_login("notified");

		assertTrue(
			_get("notified", "/c/notifications").endsWith(
				"<ul><li>&lt;b&gt;Joe&lt;/b&gt; with email j&amp;o@example.com " +
					"has violated database integrity.</li></ul>"));
	}

	@Test
	public void testIntegrityOperations() throws Exception {
		long userId = _newUser("operated");

		assertNull(_service.updateUserIntegrityHash(1));
		assertTrue(_service.isUserDataModified(1, "hash"));
		assertThrows(
			NoSuchUserIntegrityCheckException.class,
			() -> _service.getUserIntegrityCheckByUserId(userId));

		// Adding and updating both mark the check 0, so a new check is not failed.
		UserIntegrityCheck check = _service.initializeOrUpdateUserIntegrityCheck(userId);

		assertEquals(0, check.getStatus());
		assertFalse(_service.getFailedIntegrityChecks(20097).contains(check));
		assertEquals(0, _service.initializeOrUpdateUserIntegrityCheck(userId).getStatus());

		String hash = _service.updateUserIntegrityHash(userId);

		assertEquals(hash, check.getIntegrityHash());
		assertFalse(_service.isUserDataModified(userId, hash));
		assertTrue(_service.verifyUserIntegrity(userId));
		assertFalse(_service.getFailedIntegrityChecks(20097).contains(check));

		_sql("update User_ set emailAddress = ? where userId = ?", "x@example.com", userId);

		assertTrue(_service.isUserDataModified(userId, hash));
		assertFalse(_service.verifyUserIntegrity(userId));
		assertEquals(1, _service.getUserIntegrityCheckByUserId(userId).getStatus());
		assertEquals(hash, _service.getUserIntegrityCheckByUserId(userId).getIntegrityHash());
		assertTrue(_service.getFailedIntegrityChecks(20097).contains(check));
		assertTrue(_service.getFailedIntegrityChecks(1).isEmpty());
		assertTrue(
			_service.getChecksNotVerifiedSince(new Date(Long.MAX_VALUE), 1).contains(check));
		assertFalse(
			_service.getChecksNotVerifiedSince(new Date(Long.MAX_VALUE), 0).contains(check));
		assertTrue(_service.getChecksNotVerifiedSince(new Date(0), 1).isEmpty());
	}

	@Test
	public void testRecordManagement() throws Exception {
		UserIntegrityCheck check = _service.createUserIntegrityCheck(900001);

		check.setCompanyId(7);
		check.setIntegrityHash("first");
		check.persist();
		_service.addUserIntegrityCheck(_service.createUserIntegrityCheck(900002));

		int count = _service.getUserIntegrityChecksCount();
		List<UserIntegrityCheck> checks = _service.getUserIntegrityChecks(
			QueryUtil.ALL_POS, QueryUtil.ALL_POS);

		assertEquals(check, _service.getUserIntegrityCheck(900001));
		assertEquals(check, _service.fetchUserIntegrityCheck(900001));
		assertEquals(check, _service.getPersistedModel(900001L));
		assertEquals(
			check, _service.getUserIntegrityCheckByUuidAndCompanyId(check.getUuid(), 7));
		assertNull(_service.fetchUserIntegrityCheckByUuidAndCompanyId(check.getUuid(), 8));
		assertEquals(count, checks.size());
		assertEquals(checks.subList(1, 2), _service.getUserIntegrityChecks(1, 2));

		check.setIntegrityHash("second");
		check.persist();

		assertEquals(count, _service.getUserIntegrityChecksCount());
		assertEquals("second", _service.getUserIntegrityCheck(900001).getIntegrityHash());

		_service.deletePersistedModel(check);

		assertNull(_service.fetchUserIntegrityCheck(900001));
		assertThrows(
			NoSuchUserIntegrityCheckException.class,
			() -> _service.getUserIntegrityCheck(900001));
		assertThrows(
			NoSuchUserIntegrityCheckException.class,
			() -> _service.deleteUserIntegrityCheck(900001));
		assertThrows(
			NoSuchUserIntegrityCheckException.class,
			() -> _service.getUserIntegrityCheckByUuidAndCompanyId(check.getUuid(), 7));

		_service.addUserIntegrityCheck(check);
		check.setStatus(1);
		_service.updateUserIntegrityCheck(check);

		assertEquals(1, _service.deleteUserIntegrityCheck(900001).getStatus());
		assertEquals(count - 1, _service.getUserIntegrityChecksCount());
	}

	@Test
	public void testHashCoversKeyDataOnly() throws Exception {
		long userId = _newUser("hashed");

		String hash = _service.calculateUserIntegrityHash(_userLocalService.getUser(userId));

		User user = _userLocalService.getUser(userId);

		user.setJobTitle("Other");

		assertEquals(hash, _service.calculateUserIntegrityHash(user));

		for (String field :
				new String[] {
					"ScreenName", "EmailAddress", "FirstName", "LastName", "Status",
					"CreateDate"
				}) {

			user = _userLocalService.getUser(userId);

			Object value = User.class.getMethod(
				"get" + field
			).invoke(
				user
			);

			User.class.getMethod(
				"set" + field, User.class.getMethod("get" + field).getReturnType()
			).invoke(
				user,
				(value instanceof Integer) ? (Object)1 :
					(value instanceof Date) ? new Date(0) : "other"
			);

			assertNotEquals(field, hash, _service.calculateUserIntegrityHash(user));
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T _fake(Class<T> clazz, Map<String, Object> answers) {
		// Unlike servlet objects from a container, each proxy answers only from the map, keyed by
		// method name, so overloads share one entry. A void call stores its first argument, or
		// null when it has none, under its name; any other call returns whatever is stored there.
		// A method with no entry gives null, or a NullPointerException from the proxy when its
		// return type is primitive.
		return (T)Proxy.newProxyInstance(
			IntegrityJobsTest.class.getClassLoader(), new Class<?>[] {clazz},
			(proxy, method, args) -> {
				if (method.getReturnType() == void.class) {
					answers.put(method.getName(), (args == null) ? null : args[0]);
				}

				return answers.get(method.getName());
			});
	}

	/**
	 * Gets the path as the user, with a cookie of its own, and returns the status and the
	 * location, or the status and the page.
	 */
	private static String _get(String user, String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection)new URL(
			"http://localhost:" + _port + path).openConnection();

		connection.setInstanceFollowRedirects(false);

		if (_cookies.containsKey(user)) {
			connection.setRequestProperty("Cookie", _cookies.get(user));
		}

		int status = connection.getResponseCode();

		String cookie = connection.getHeaderField("Set-Cookie");

		if (cookie != null) {
			_cookies.put(user, cookie.split(";")[0]);
		}

		String location = connection.getHeaderField("Location");

		if (location != null) {
			return status + " " + new URL(location).getPath();
		}

		InputStream inputStream = (status < 400) ? connection.getInputStream() :
			connection.getErrorStream();

		return status + " " + new String(inputStream.readAllBytes());
	}

	private static String _login(String screenName) throws Exception {
		return _get(screenName, "/c/portal/login?login=" + screenName);
	}

	/**
	 * Adds an active user with the screen name to the portal database.
	 */
	private static long _newUser(String screenName) throws Exception {
		long userId = ++_userId;

		_sql(
			"insert into User_ values (?, 20097, false, ?, ?, ?, 'First', 'Last', " +
				"'Engineer', 0)",
			userId, new java.sql.Timestamp(1767600000000L), screenName,
			screenName + "@example.com");

		return userId;
	}

	/**
	 * Runs the statement on the portal database and returns its first value or its count.
	 */
	private static Object _sql(String sql, Object... params) throws Exception {
		try (Connection connection = DriverManager.getConnection(
				"jdbc:hsqldb:mem:portal", "SA", "");
			PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

			for (int i = 0; i < params.length; i++) {
				preparedStatement.setObject(i + 1, params[i]);
			}

			if (!preparedStatement.execute()) {
				return preparedStatement.getUpdateCount();
			}

			ResultSet resultSet = preparedStatement.getResultSet();

			return resultSet.next() ? resultSet.getObject(1) : null;
		}
	}

	private static final ByteArrayOutputStream _console =
		new ByteArrayOutputStream();
	private static final Map<String, String> _cookies = new HashMap<>();
	private static int _port;
	private static UserIntegrityCheckLocalService _service;
	private static long _userId = 50000;
	private static UserLocalService _userLocalService;

}
