// Stands in for the portal, which can't be had here. It creates the portal database, answers the
// portal services that the plug-in calls, deploys the components of both bundles as the portal's
// OSGi runtime would, serves them over HTTP and runs SQL typed at the console on the database.
package portal;

import com.liferay.counter.kernel.service.CounterLocalService;
import com.liferay.integrity.IntegrityCheckFailedNotificationHandler;
import com.liferay.integrity.web.internal.controller.IntegrityCheckFailedServlet;
import com.liferay.portal.aop.AopService;
import com.liferay.portal.kernel.audit.AuditMessage;
import com.liferay.portal.kernel.audit.AuditRouter;
import com.liferay.portal.kernel.bean.BeanProperties;
import com.liferay.portal.kernel.bean.BeanPropertiesUtil;
import com.liferay.portal.kernel.events.LifecycleAction;
import com.liferay.portal.kernel.events.LifecycleEvent;
import com.liferay.portal.kernel.exception.NoSuchUserException;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactory;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.ModelListener;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserNotificationEvent;
import com.liferay.portal.kernel.notifications.UserNotificationFeedEntry;
import com.liferay.portal.kernel.notifications.UserNotificationHandler;
import com.liferay.portal.kernel.security.auth.session.AuthenticatedSessionManager;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.util.DateFormatFactoryImpl;
import com.liferay.portal.util.HtmlImpl;
import com.liferay.registry.BasicRegistryImpl;
import com.liferay.registry.Registry;
import com.liferay.registry.RegistryUtil;
import com.liferay.registry.ServiceReference;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.hsqldb.jdbc.JDBCDataSource;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInPortal {

	public static void main(String[] args) throws Exception {
		int port = start(Integer.getInteger("port", 8080));

		System.out.println(
			"Portal at http://localhost:" + port + "/web/guest; type SQL " +
				"for the portal database, one statement a line");

		BufferedReader reader = new BufferedReader(
			new InputStreamReader(System.in));

		for (String line; (line = reader.readLine()) != null;) {
			if (!line.isBlank()) {
				System.out.println(sql(line));
			}
		}
	}

	/**
	 * Runs one statement on the portal database and returns its rows or its count.
	 */
	public static String sql(String statement) {
		try (Connection connection = _dataSource.getConnection();
			Statement s = connection.createStatement()) {

			if (!s.execute(statement)) {
				return s.getUpdateCount() + " row(s)";
			}

			StringBuilder sb = new StringBuilder();
			ResultSet resultSet = s.getResultSet();
			int count = resultSet.getMetaData().getColumnCount();

			while (resultSet.next()) {
				for (int i = 1; i <= count; i++) {
					sb.append((i > 1) ? " | " : "").append(resultSet.getObject(i));
				}

				sb.append('\n');
			}

			return sb.toString();
		}
		catch (SQLException sqlException) {
			return sqlException.getMessage();
		}
	}

	/**
	 * Starts the portal on localhost and returns its port.
	 */
	public static int start(int port) throws Exception {
		JDBCDataSource dataSource = new JDBCDataSource();

		dataSource.setUrl("jdbc:hsqldb:mem:portal");
		dataSource.setUser("SA");

		_dataSource = dataSource;

		_runSQL(StandInPortal.class.getResourceAsStream("/portal.sql"));

		RegistryUtil.setRegistry(new BasicRegistryImpl());

		_registry = RegistryUtil.getRegistry();

		// java.util.logging is off once the kernel has loaded its system properties.
		LogFactoryUtil.setLogFactory(
			_proxy(
				LogFactory.class,
				(proxy, method, args) -> method.getName().equals("getLog") ?
					_log(String.valueOf(args[0])) :
						_unsupported(proxy, method, args)));
		new DateFormatFactoryUtil().setDateFormatFactory(
			new DateFormatFactoryImpl());
		new HtmlUtil().setHtml(new HtmlImpl());
		new JSONFactoryUtil().setJSONFactory(
			_proxy(
				JSONFactory.class,
				(proxy, method, args) -> method.getName().equals(
					"createJSONObject") ?
						_json((args == null) ? "{}" : (String)args[0]) :
							_unsupported(proxy, method, args)));
		new BeanPropertiesUtil().setBeanProperties(
			_proxy(
				BeanProperties.class,
				(proxy, method, args) -> method.getName().equals(
					"getObject") ?
						PropertyUtils.getProperty(args[0], (String)args[1]) :
							_unsupported(proxy, method, args)));

		Portal portal = _proxy(
			Portal.class,
			(proxy, method, args) -> {
				switch (method.getName()) {
					case "getPathMain":
						return "/c";
					case "getPathModule":
						return "/o";
					case "getUserName":
						User user = _fetchUser((long)args[0]);

						return (user == null) ? args[1] : user.getFullName();
				}

				return _unsupported(proxy, method, args);
			});

		new PortalUtil().setPortal(portal);
		_registry.registerService(Portal.class, portal);

		_userLocalService = _proxy(
			UserLocalService.class,
			(proxy, method, args) -> {
				switch (method.getName()) {
					case "fetchUser":
						return _fetchUser((long)args[0]);
					case "getUser":
						User user = _fetchUser((long)args[0]);

						if (user == null) {
							throw new NoSuchUserException(
								"No User exists with the primary key " +
									args[0]);
						}

						return user;
					case "updateUser":
						return _updateUser((User)args[0]);
				}

				return _unsupported(proxy, method, args);
			});

		_registry.registerService(UserLocalService.class, _userLocalService);

		AtomicLong counter = new AtomicLong(30000);

		_registry.registerService(
			CounterLocalService.class,
			_proxy(
				CounterLocalService.class,
				(proxy, method, args) -> method.getName().equals(
					"increment") && (args == null) ? counter.incrementAndGet() :
						_unsupported(proxy, method, args)));
		_registry.registerService(
			AuditRouter.class,
			_proxy(
				AuditRouter.class,
				(proxy, method, args) -> {
					if (!method.getName().equals("route")) {
						return _unsupported(proxy, method, args);
					}

					System.out.println(
						"Audit message: " +
							((AuditMessage)args[0]).toJSONObject());

					return null;
				}));
		_registry.registerService(
			AuthenticatedSessionManager.class,
			_proxy(
				AuthenticatedSessionManager.class,
				(proxy, method, args) -> {
					if (!method.getName().equals("logout")) {
						return _unsupported(proxy, method, args);
					}

					((HttpServletRequest)args[0]).getSession().invalidate();

					return null;
				}));

		_deploy(IntegrityCheckFailedNotificationHandler.class);

		URLClassLoader web = _deploy(IntegrityCheckFailedServlet.class);

		Server server = new Server(new InetSocketAddress("localhost", port));
		ServletContextHandler context = new ServletContextHandler(
			ServletContextHandler.SESSIONS);

		// The JSPs of the web bundle, rendered by Jasper.
		context.setBaseResource(
			Resource.newResource(web.findResource("META-INF/resources/")));
		context.setAttribute(
			"javax.servlet.context.tempdir",
			Files.createTempDirectory("jsp").toFile());
		context.setAttribute(
			InstanceManager.class.getName(), new SimpleInstanceManager());
		context.addBean(
			new ServletContextHandler.Initializer(
				context, new JettyJasperInitializer()),
			true);
		context.setClassLoader(
			new URLClassLoader(new URL[0], StandInPortal.class.getClassLoader()));
		context.addServlet(JettyJspServlet.class, "*.jsp");

		for (ServiceReference<Filter> reference :
				_registry.getServiceReferences(Filter.class, null)) {

			context.addFilter(
				new FilterHolder(_registry.getService(reference)),
				(String)reference.getProperty("url-pattern"),
				EnumSet.of(DispatcherType.REQUEST));
		}

		// The portal serves OSGi HTTP whiteboard servlets under its module path.
		for (ServiceReference<HttpServlet> reference :
				_registry.getServiceReferences(HttpServlet.class, null)) {

			context.addServlet(
				new ServletHolder(_registry.getService(reference)),
				"/o" +
					reference.getProperty(
						"osgi.http.whiteboard.servlet.pattern"));
		}

		context.addServlet(new ServletHolder(new PortalPages()), "/");

		server.setHandler(context);
		server.start();

		return ((ServerConnector)server.getConnectors()[0]).getLocalPort();
	}

	/**
	 * Calls the component's activate method with a context whose bundle has the name.
	 */
	public static void activate(
			Object component, String methodName, String bundleSymbolicName)
		throws Exception {

		Bundle bundle = _proxy(
			Bundle.class,
			(proxy, method, args) -> method.getName().equals(
				"getSymbolicName") ? bundleSymbolicName :
					_unsupported(proxy, method, args));
		BundleContext bundleContext = _proxy(
			BundleContext.class,
			(proxy, method, args) -> method.getName().equals("getBundle") ?
				bundle : _unsupported(proxy, method, args));

		for (Class<?> clazz = component.getClass(); clazz != null;
			 clazz = clazz.getSuperclass()) {

			for (Method method : clazz.getDeclaredMethods()) {
				if (method.getName().equals(methodName)) {
					method.setAccessible(true);

					try {
						// A one-argument activate method always receives the BundleContext here,
						// whereas Declarative Services picks the argument by its declared type,
						// such as ComponentContext or a Map of the component's properties.
						if (method.getParameterCount() == 0) {
							method.invoke(component);
						}
						else {
							method.invoke(component, bundleContext);
						}
					}
					catch (InvocationTargetException ite) {
						throw (Exception)ite.getCause();
					}

					return;
				}
			}
		}
	}

	/**
	 * Deploys the bundle that holds the class: runs its tables.sql and gives it a data source,
	 * then creates, registers, wires and activates the components of its Service-Component header.
	 */
	private static URLClassLoader _deploy(Class<?> bundleClass)
		throws Exception {

		URLClassLoader bundle = new URLClassLoader(
			new URL[] {
				bundleClass.getProtectionDomain().getCodeSource().getLocation()
			},
			null);

		Attributes manifest = new Manifest(
			bundle.findResource("META-INF/MANIFEST.MF").openStream()
		).getMainAttributes();

		String bundleSymbolicName = manifest.getValue("Bundle-SymbolicName");

		URL tables = bundle.findResource("META-INF/sql/tables.sql");

		if (tables != null) {
			_runSQL(tables.openStream());

			_registry.registerService(
				DataSource.class, _dataSource,
				Map.of("origin.bundle.symbolic.name", bundleSymbolicName));
		}

		Map<Element, Object> components = new LinkedHashMap<>();

		for (String xml : manifest.getValue("Service-Component").split(",")) {
			Element element = DocumentBuilderFactory.newInstance(
			).newDocumentBuilder(
			).parse(
				bundle.findResource(xml).openStream()
			).getDocumentElement();

			Element implementation = (Element)element.getElementsByTagName(
				"implementation").item(0);

			Object component = Class.forName(
				implementation.getAttribute("class")
			).getConstructor(
			).newInstance();

			Map<String, Object> properties = new HashMap<>();

			for (Element property : _elements(element, "property")) {
				// Property values are kept as strings from the value attribute, whereas
				// Declarative Services converts them according to the property's type attribute.
				properties.put(
					property.getAttribute("name"),
					property.getAttribute("value"));
			}

			List<String> services = new ArrayList<>();

			for (Element provide : _elements(element, "provide")) {
				services.add(provide.getAttribute("interface"));
			}

			// The portal's AOP framework publishes an AopService under its AOP interfaces.
			if (component instanceof AopService) {
				AopService aopService = (AopService)component;

				aopService.setAopProxy(component);

				services.clear();

				for (Class<?> clazz : aopService.getAopInterfaces()) {
					services.add(clazz.getName());
				}
			}

			if (!services.isEmpty()) {
				_registry.registerService(
					services.toArray(new String[0]), component, properties);
			}

			components.put(element, component);
		}

		for (Map.Entry<Element, Object> entry : components.entrySet()) {
			Element element = entry.getKey();
			Object component = entry.getValue();

			for (Element reference : _elements(element, "reference")) {
				String name = reference.getAttribute("interface");

				Object[] services = _registry.getServices(
					name,
					"(&(objectClass=" + name + ")" +
						reference.getAttribute("target") + ")");

				// When no registered service matches, a proxy that throws on every call is
				// injected and the component is still activated. Declarative Services would leave
				// a component with an unsatisfied mandatory reference inactive.
				Object service = (services != null) ? services[0] :
					_proxy(Class.forName(name), StandInPortal::_unsupported);

				Field field = _field(
					component.getClass(), reference.getAttribute("field"));

				field.setAccessible(true);
				field.set(component, service);
			}

			if (element.hasAttribute("activate")) {
				activate(
					component, element.getAttribute("activate"),
					bundleSymbolicName);
			}
		}

		return bundle;
	}

	private static List<Element> _elements(Element element, String tagName) {
		List<Element> elements = new ArrayList<>();
		NodeList nodeList = element.getElementsByTagName(tagName);

		for (int i = 0; i < nodeList.getLength(); i++) {
			elements.add((Element)nodeList.item(i));
		}

		return elements;
	}

	private static Field _field(Class<?> clazz, String name)
		throws NoSuchFieldException {

		try {
			return clazz.getDeclaredField(name);
		}
		catch (NoSuchFieldException noSuchFieldException) {
			if (clazz.getSuperclass() == null) {
				throw noSuchFieldException;
			}

			return _field(clazz.getSuperclass(), name);
		}
	}

	/**
	 * Returns a fresh User read from its User_ row, or null.
	 */
	private static User _fetchUser(long userId) throws SQLException {
		return _user("userId = ?", userId);
	}

	private static JSONObject _json(String json) throws JSONException {
		try {
			return _proxy(
				JSONObject.class, new JSONHandler(new org.json.JSONObject(json)));
		}
		catch (org.json.JSONException jsonException) {
			throw new JSONException(jsonException);
		}
	}

	/**
	 * A log that prints info, warn, error and fatal lines on the console.
	 */
	private static Log _log(String name) {
		return _proxy(
			Log.class,
			(proxy, method, args) -> {
				String level = method.getName(
				).replaceAll(
					"^is|Enabled$", ""
				).toUpperCase();

				// Debug and trace are always reported off here, whatever level the logger is
				// configured at.
				boolean enabled = level.matches("INFO|WARN|ERROR|FATAL");

				if (method.getName().startsWith("is")) {
					return enabled;
				}

				if (enabled && (args != null)) {
					System.out.println(level + " [" + name + "] " + args[0]);

					if (args[args.length - 1] instanceof Throwable) {
						((Throwable)args[args.length - 1]).printStackTrace(
							System.out);
					}
				}

				return null;
			});
	}

	@SuppressWarnings("unchecked")
	private static <T> T _proxy(Class<T> clazz, InvocationHandler handler) {
		return (T)Proxy.newProxyInstance(
			StandInPortal.class.getClassLoader(), new Class<?>[] {clazz},
			handler);
	}

	private static void _runSQL(InputStream inputStream) throws Exception {
		String sql = new String(
			inputStream.readAllBytes(), StandardCharsets.UTF_8);

		for (String statement : sql.split(";")) {
			if (!statement.isBlank()) {
				String result = sql(statement);

				if (!result.endsWith("row(s)")) {
					throw new SQLException(result);
				}
			}
		}
	}

	private static Object _unsupported(
		Object proxy, Method method, Object[] args) {

		switch (method.getName()) {
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "toString":
				return "stand-in " + proxy.getClass().getInterfaces()[0].getName();
		}

		// Any method that a proxy here doesn't handle throws, so code calling further portal API
		// fails at that call where the portal would answer it.
		throw new UnsupportedOperationException(
			method + " is not in the stand-in portal");
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private static User _updateUser(User user) throws Exception {
		// Only onBeforeUpdate is called, and only on listeners whose direct superclass is
		// parameterized with User. The portal's persistence also calls onAfterUpdate once the row
		// is written.
		for (ModelListener modelListener :
				_registry.getServices(ModelListener.class, null)) {

			ParameterizedType parameterizedType =
				(ParameterizedType)modelListener.getClass(
				).getGenericSuperclass();

			if (parameterizedType.getActualTypeArguments()[0] == User.class) {
				modelListener.onBeforeUpdate(user);
			}
		}

		Map<String, Object> row =
			((UserHandler)Proxy.getInvocationHandler(user))._row;

		List<Object> values = new ArrayList<>(row.values());

		values.add(user.getUserId());

		_update(
			"update User_ set " + String.join(" = ?, ", row.keySet()) +
				" = ? where userId = ?",
			values.toArray());

		return user;
	}

	private static void _update(String sql, Object... values)
		throws SQLException {

		try (Connection connection = _dataSource.getConnection();
			PreparedStatement preparedStatement = connection.prepareStatement(
				sql)) {

			for (int i = 0; i < values.length; i++) {
				Object value = values[i];

				if (value instanceof Date) {
					value = new Timestamp(((Date)value).getTime());
				}

				preparedStatement.setObject(i + 1, value);
			}

			preparedStatement.executeUpdate();
		}
	}

	private static User _user(String where, Object value) throws SQLException {
		List<Map<String, Object>> rows = _rows(
			"select * from User_ where " + where, value);

		return rows.isEmpty() ? null :
			_proxy(User.class, new UserHandler(rows.get(0)));
	}

	/**
	 * Returns the rows, each a map from lower-case column name to value.
	 */
	private static List<Map<String, Object>> _rows(String sql, Object value)
		throws SQLException {

		List<Map<String, Object>> rows = new ArrayList<>();

		try (Connection connection = _dataSource.getConnection();
			PreparedStatement preparedStatement = connection.prepareStatement(
				sql)) {

			preparedStatement.setObject(1, value);

			ResultSet resultSet = preparedStatement.executeQuery();

			while (resultSet.next()) {
				Map<String, Object> row = new LinkedHashMap<>();

				for (int i = 1; i <= resultSet.getMetaData().getColumnCount();
					 i++) {

					row.put(
						resultSet.getMetaData().getColumnLabel(i).toLowerCase(),
						resultSet.getObject(i));
				}

				rows.add(row);
			}
		}

		return rows;
	}

	private static DataSource _dataSource;
	private static Registry _registry;
	private static UserLocalService _userLocalService;

	/**
	 * A portal JSON object over org.json.
	 */
	private static class JSONHandler implements InvocationHandler {

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			switch (method.getName()) {
				case "getString":
					return _jsonObject.optString((String)args[0]);
				case "put":
					Object value = args[1];

					if (value instanceof JSONObject) {
						value = ((JSONHandler)Proxy.getInvocationHandler(
							value))._jsonObject;
					}

					_jsonObject.put(
						(String)args[0],
						(value == null) ? org.json.JSONObject.NULL : value);

					return proxy;
				case "toString":
				case "toJSONString":
					return _jsonObject.toString();
			}

			return _unsupported(proxy, method, args);
		}

		private JSONHandler(org.json.JSONObject jsonObject) {
			_jsonObject = jsonObject;
		}

		private final org.json.JSONObject _jsonObject;

	}

	/**
	 * The portal's pages that the jobs use.
	 */
	private static class PortalPages extends HttpServlet {

		@Override
		protected void service(
				HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException {

			String path = request.getRequestURI();

			response.setContentType("text/html; charset=UTF-8");

			try {
				// Signs in by screen name alone and reads no password, whereas the portal's login
				// authenticates the password before it sets up the session.
				if (path.equals("/c/portal/login")) {
					User user = _user(
						"screenName = ?", request.getParameter("login"));

					if ((user == null) || (user.getStatus() != 0)) {
						response.sendError(403, "Unknown or inactive user");

						return;
					}

					request.getSession().setAttribute(WebKeys.USER, user);

					LifecycleEvent lifecycleEvent = new LifecycleEvent(
						request, response);

					// Only login.events.post actions run here; the portal also runs its
					// login.events.pre actions before sign-in.
					for (LifecycleAction lifecycleAction :
							_registry.getServices(
								LifecycleAction.class,
								"(key=login.events.post)")) {

						lifecycleAction.processLifecycleEvent(lifecycleEvent);
					}

					if (!response.isCommitted()) {
						response.sendRedirect("/web/guest");
					}
				}
				else if (path.equals("/c/portal/update_user")) {
					User user = _userLocalService.getUser(
						Long.parseLong(request.getParameter("userId")));

					_setFields(user, request);

					_userLocalService.updateUser(user);

					response.getWriter().print("Updated " + user.getFullName());
				}
				else if (path.equals("/c/notifications")) {
					_notifications(request, response);
				}
				else if (path.equals("/web/guest")) {
					User user = (User)request.getSession().getAttribute(
						WebKeys.USER);

					response.getWriter().print(
						(user == null) ? "Welcome. You are not signed in." :
							"Welcome, " + user.getFullName() + ".");
				}
				else if (path.equals("/c")) {
					response.sendRedirect("/web/guest");
				}
				else {
					response.sendError(404);
				}
			}
			catch (Exception exception) {
				throw new java.io.IOException(exception);
			}
		}

		private void _notifications(
				HttpServletRequest request, HttpServletResponse response)
			throws Exception {

			User user = (User)request.getSession().getAttribute(WebKeys.USER);

			if (user == null) {
				response.sendError(403, "Sign in first");

				return;
			}

			StringBuilder sb = new StringBuilder("<ul>");

			for (Map<String, Object> row :
					_rows(
						"select * from UserNotificationEvent where userId = ?",
						user.getUserId())) {

				UserNotificationEvent userNotificationEvent = _proxy(
					UserNotificationEvent.class,
					(proxy, method, args) -> {
						String key = method.getName().substring(3).toLowerCase();

						if (key.equals("type")) {
							key = "type_";
						}

						return row.containsKey(key) ? row.get(key) :
							_unsupported(proxy, method, args);
					});

				for (UserNotificationHandler userNotificationHandler :
						_registry.getServices(
							UserNotificationHandler.class, null)) {

					if (!userNotificationHandler.getPortletId().equals(
							row.get("type_"))) {

						continue;
					}

					UserNotificationFeedEntry userNotificationFeedEntry =
						userNotificationHandler.interpret(
							userNotificationEvent, new ServiceContext());

					// An event that yields no entry is left out.
					if (userNotificationFeedEntry != null) {
						sb.append("<li>");
						sb.append(userNotificationFeedEntry.getBody());
						sb.append("</li>");
					}
				}
			}

			response.getWriter().print(sb.append("</ul>"));
		}

		/**
		 * Sets each request parameter but userId on the user, converted to its setter's type.
		 */
		private void _setFields(User user, HttpServletRequest request)
			throws Exception {

			for (String name : request.getParameterMap().keySet()) {
				if (name.equals("userId")) {
					continue;
				}

				String value = request.getParameter(name);

				for (Method method : User.class.getMethods()) {
					if (!method.getName().equalsIgnoreCase("set" + name) ||
						(method.getParameterCount() != 1)) {

						continue;
					}

					Class<?> type = method.getParameterTypes()[0];

					method.invoke(
						user,
						(type == int.class) ? (Object)Integer.valueOf(value) :
							(type == Date.class) ? Timestamp.valueOf(value) :
								value);
				}
			}
		}

	}

	/**
	 * A portal user over its User_ row: getters and setters of its columns, and the full name.
	 */
	private static class UserHandler implements InvocationHandler {

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			String name = method.getName();

			String key = name.replaceFirst("^(get|is|set)", "").toLowerCase();

			if (name.equals("getFullName")) {
				// The full name here is the first and last name joined by one space, while the
				// portal's User.getFullName goes through its full-name generator, which also takes
				// the middle name.
				return _row.get("firstname") + " " + _row.get("lastname");
			}

			if (_row.containsKey(key) && name.startsWith("set")) {
				_row.put(key, args[0]);

				return null;
			}

			if (_row.containsKey(key) && (args == null)) {
				return _row.get(key);
			}

			return _unsupported(proxy, method, args);
		}

		private UserHandler(Map<String, Object> row) {
			_row = row;
		}

		private final Map<String, Object> _row;

	}

}
