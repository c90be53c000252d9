/*
 * Maps UserIntegrityCheck rows to models over plain JDBC on the injected DataSource. Every finder
 * goes through _find, which appends an optional where clause and an order by userIntegrityCheckId,
 * binds parameters through _prepare and copies each column into a new UserIntegrityCheckImpl.
 * Fetch methods take the first row or null, and find methods wrap them in _notNull to throw
 * NoSuchUserIntegrityCheckException. Writes go through _execute. update picks insert or update
 * from the model's new flag, so a model from create is stored only once it is passed to update.
 */
package com.liferay.integrity.service.persistence.impl;

import com.liferay.integrity.exception.NoSuchUserIntegrityCheckException;
import com.liferay.integrity.model.UserIntegrityCheck;
import com.liferay.integrity.model.impl.UserIntegrityCheckImpl;
import com.liferay.integrity.service.persistence.UserIntegrityCheckPersistence;
import com.liferay.integrity.service.persistence.impl.constants.IntegrityPersistenceConstants;
import com.liferay.petra.sql.dsl.query.DSLQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.OrderFactoryUtil;
import com.liferay.portal.kernel.dao.orm.Projection;
import com.liferay.portal.kernel.dao.orm.ProjectionFactoryUtil;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.dao.orm.SQLQuery;
import com.liferay.portal.kernel.dao.orm.Session;
import com.liferay.portal.kernel.dao.orm.SessionFactory;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.model.ModelListener;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.OrderByComparator;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Stores user integrity checks with JDBC on the portal's data source, in the table of
 * META-INF/sql/tables.sql. Nothing is cached. The dynamic and DSL queries go through the
 * portal's session factory.
 */
@Component(service = UserIntegrityCheckPersistence.class)
public class UserIntegrityCheckPersistenceImpl
	implements UserIntegrityCheckPersistence {

	@Override
	public void clearCache() {
	}

	@Override
	public void clearCache(List<UserIntegrityCheck> userIntegrityChecks) {
	}

	@Override
	public void clearCache(UserIntegrityCheck userIntegrityCheck) {
	}

	@Override
	public void closeSession(Session session) {
		_sessionFactory.closeSession(session);
	}

	@Override
	public int countAll() {
		// count(*) returns exactly one row even for an empty table, where the count is 0, so the
		// result of next() isn't checked.
		try (Connection connection = _dataSource.getConnection();
			ResultSet resultSet = connection.createStatement().executeQuery(
				"select count(*) from UserIntegrityCheck")) {

			resultSet.next();

			return resultSet.getInt(1);
		}
		catch (SQLException sqlException) {
			// SQLException is checked, so processException wraps it in the unchecked
			// SystemException that every JDBC path here throws.
			throw processException(sqlException);
		}
	}

	@Override
	public long countWithDynamicQuery(DynamicQuery dynamicQuery) {
		return countWithDynamicQuery(
			dynamicQuery, ProjectionFactoryUtil.rowCount());
	}

	@Override
	public long countWithDynamicQuery(
		DynamicQuery dynamicQuery, Projection projection) {

		// Sets the projection on the caller's own query, so after a count, listing with that same
		// query still returns the count rather than models.
		dynamicQuery.setProjection(projection);

		List<Number> results = findWithDynamicQuery(dynamicQuery);

		// An empty result gives 0 instead of failing on get(0).
		return results.isEmpty() ? 0 : results.get(0).longValue();
	}

	@Override
	public UserIntegrityCheck create(long userIntegrityCheckId) {
		UserIntegrityCheck userIntegrityCheck = new UserIntegrityCheckImpl();

		// Marking it new makes update insert rather than update. Nothing is written here, and
		// companyId, userId and status stay 0 until set.
		userIntegrityCheck.setNew(true);
		userIntegrityCheck.setUserIntegrityCheckId(userIntegrityCheckId);
		userIntegrityCheck.setUuid(UUID.randomUUID().toString());

		return userIntegrityCheck;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <R> R dslQuery(DSLQuery dslQuery) {
		Session session = openSession();

		try {
			SQLQuery sqlQuery = session.createSynchronizedSQLQuery(dslQuery);

			// A count query gives one number; any other gives its rows.
			if (dslQuery.toSQL(null).toLowerCase().startsWith("select count(")) {
				return (R)Long.valueOf(
					((Number)sqlQuery.uniqueResult()).longValue());
			}

			return (R)sqlQuery.list();
		}
		finally {
			closeSession(session);
		}
	}

	@Override
	public UserIntegrityCheck fetchByPrimaryKey(long userIntegrityCheckId) {
		return _first(_find("userIntegrityCheckId = ?", userIntegrityCheckId));
	}

	@Override
	public UserIntegrityCheck fetchByPrimaryKey(Serializable primaryKey) {
		// The cast unboxes a Long key, so an Integer key such as 7 throws ClassCastException
		// before any query runs.
		return fetchByPrimaryKey((long)primaryKey);
	}

	@Override
	public Map<Serializable, UserIntegrityCheck> fetchByPrimaryKeys(
		Set<Serializable> primaryKeys) {

		Map<Serializable, UserIntegrityCheck> map = new HashMap<>();

		// Runs one query per key. Keys with no row are left out of the map, and an empty set gives
		// an empty map.
		for (Serializable primaryKey : primaryKeys) {
			UserIntegrityCheck userIntegrityCheck = fetchByPrimaryKey(
				primaryKey);

			if (userIntegrityCheck != null) {
				map.put(primaryKey, userIntegrityCheck);
			}
		}

		return map;
	}

	@Override
	public UserIntegrityCheck fetchByUuid_C_First(
		String uuid, long companyId,
		OrderByComparator<UserIntegrityCheck> orderByComparator) {

		List<UserIntegrityCheck> userIntegrityChecks = _find(
			"uuid_ = ? and companyId = ?", uuid, companyId);

		// With no comparator the list keeps _find's order, so the lowest userIntegrityCheckId
		// comes first. A comparator re-sorts all matching rows in memory before the first is
		// taken.
		if (orderByComparator != null) {
			userIntegrityChecks.sort(orderByComparator);
		}

		return _first(userIntegrityChecks);
	}

	@Override
	public List<UserIntegrityCheck> findAll(int start, int end) {
		// Loads every row and slices in memory. With 5 rows, start 2 and end 10 give the rows at
		// indexes 2 to 4, and start 7 with end 3 clamps both bounds to 5 and gives an empty list.
		// A negative start outside the all-positions pair reaches subList and throws
		// IndexOutOfBoundsException.
		List<UserIntegrityCheck> userIntegrityChecks = _find(null);

		if ((start == QueryUtil.ALL_POS) && (end == QueryUtil.ALL_POS)) {
			return userIntegrityChecks;
		}

		int size = userIntegrityChecks.size();

		return new ArrayList<>(
			userIntegrityChecks.subList(
				Math.min(start, size), Math.min(Math.max(start, end), size)));
	}

	@Override
	public List<UserIntegrityCheck> findByC_S(long companyId, int status) {
		return _find("companyId = ? and status = ?", companyId, status);
	}

	@Override
	public List<UserIntegrityCheck> findByLVD_S(
		Date lastVerifiedDate, int status) {

		// The comparison is strict and runs in SQL, so a check verified exactly at the date is not
		// returned, and rows whose lastVerifiedDate is null never match.
		return _find(
			"lastVerifiedDate < ? and status = ?", lastVerifiedDate, status);
	}

	@Override
	public UserIntegrityCheck findByPrimaryKey(long userIntegrityCheckId)
		throws NoSuchUserIntegrityCheckException {

		// The key text goes into the message, giving for example No UserIntegrityCheck exists with
		// the key {userIntegrityCheckId=42}.
		return _notNull(
			fetchByPrimaryKey(userIntegrityCheckId),
			"userIntegrityCheckId=" + userIntegrityCheckId);
	}

	@Override
	public UserIntegrityCheck findByPrimaryKey(Serializable primaryKey)
		throws NoSuchUserIntegrityCheckException {

		return findByPrimaryKey((long)primaryKey);
	}

	@Override
	public UserIntegrityCheck findByUserId(long userId)
		throws NoSuchUserIntegrityCheckException {

		// If several rows share the user id, the one with the lowest userIntegrityCheckId is
		// returned and the rest are ignored.
		return _notNull(
			_first(_find("userId = ?", userId)), "userId=" + userId);
	}

	@Override
	public UserIntegrityCheck findByUuid_C_First(
			String uuid, long companyId,
			OrderByComparator<UserIntegrityCheck> orderByComparator)
		throws NoSuchUserIntegrityCheckException {

		return _notNull(
			fetchByUuid_C_First(uuid, companyId, orderByComparator),
			"uuid=" + uuid + ", companyId=" + companyId);
	}

	@Override
	public <V> List<V> findWithDynamicQuery(DynamicQuery dynamicQuery) {
		Session session = openSession();

		try {
			// compile binds the query to this open session, so list has to run before the finally
			// block closes it.
			dynamicQuery.compile(session);

			return dynamicQuery.list();
		}
		finally {
			closeSession(session);
		}
	}

	@Override
	public <V> List<V> findWithDynamicQuery(
		DynamicQuery dynamicQuery, int start, int end) {

		dynamicQuery.setLimit(start, end);

		return findWithDynamicQuery(dynamicQuery);
	}

	@Override
	public <V> List<V> findWithDynamicQuery(
		DynamicQuery dynamicQuery, int start, int end,
		OrderByComparator<V> orderByComparator) {

		OrderFactoryUtil.addOrderByComparator(dynamicQuery, orderByComparator);

		return findWithDynamicQuery(dynamicQuery, start, end);
	}

	@Override
	public void flush() {
	}

	@Override
	public Set<String> getBadColumnNames() {
		return Collections.singleton("uuid");
	}

	@Override
	public Session getCurrentSession() {
		return _sessionFactory.getCurrentSession();
	}

	@Override
	public DataSource getDataSource() {
		return _dataSource;
	}

	@Override
	@SuppressWarnings("unchecked")
	public ModelListener<UserIntegrityCheck>[] getListeners() {
		// The array is empty and both registerListener and unregisterListener throw, so no model
		// listener ever sees these rows.
		return new ModelListener[0];
	}

	@Override
	public Class<UserIntegrityCheck> getModelClass() {
		return UserIntegrityCheck.class;
	}

	@Override
	public Session openSession() {
		return _sessionFactory.openSession();
	}

	@Override
	public SystemException processException(Exception exception) {
		return new SystemException(exception);
	}

	/**
	 * Model listeners of this model are not supported.
	 */
	@Override
	public void registerListener(ModelListener<UserIntegrityCheck> listener) {
		throw new UnsupportedOperationException();
	}

	@Override
	public UserIntegrityCheck remove(long userIntegrityCheckId)
		throws NoSuchUserIntegrityCheckException {

		// Looks the row up first, so a missing id throws NoSuchUserIntegrityCheckException instead
		// of silently deleting nothing.
		return remove(findByPrimaryKey(userIntegrityCheckId));
	}

	@Override
	public UserIntegrityCheck remove(Serializable primaryKey)
		throws NoSuchUserIntegrityCheckException {

		return remove((long)primaryKey);
	}

	@Override
	public UserIntegrityCheck remove(UserIntegrityCheck userIntegrityCheck) {
		// Deletes by id alone and doesn't check the affected-row count, so a model whose row is
		// already gone is still returned without error.
		_execute(
			"delete from UserIntegrityCheck where userIntegrityCheckId = ?",
			userIntegrityCheck.getUserIntegrityCheckId());

		return userIntegrityCheck;
	}

	@Override
	public void setDataSource(DataSource dataSource) {
		_dataSource = dataSource;
	}

	@Override
	public void unregisterListener(ModelListener<UserIntegrityCheck> listener) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Inserts a model that is new and updates any other.
	 */
	@Override
	public UserIntegrityCheck update(UserIntegrityCheck userIntegrityCheck) {
		String sql =
			"update UserIntegrityCheck set uuid_ = ?, companyId = ?, " +
				"userId = ?, userName = ?, createDate = ?, modifiedDate = ?, " +
					"integrityHash = ?, lastVerifiedDate = ?, status = ? " +
						"where userIntegrityCheckId = ?";

		// Both statements bind the same ten values in the same order, with userIntegrityCheckId
		// last, which is why the insert lists its columns in that order. Changing the columns of
		// one statement means changing the other and the _execute arguments together.
		if (userIntegrityCheck.isNew()) {
			sql =
				"insert into UserIntegrityCheck (uuid_, companyId, userId, " +
					"userName, createDate, modifiedDate, integrityHash, " +
						"lastVerifiedDate, status, userIntegrityCheckId) " +
							"values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		}

		// An update whose id has no row affects nothing and raises no error, so a model marked not
		// new whose row was never inserted is not stored.
		_execute(
			sql, userIntegrityCheck.getUuid(),
			userIntegrityCheck.getCompanyId(), userIntegrityCheck.getUserId(),
			userIntegrityCheck.getUserName(),
			userIntegrityCheck.getCreateDate(),
			userIntegrityCheck.getModifiedDate(),
			userIntegrityCheck.getIntegrityHash(),
			userIntegrityCheck.getLastVerifiedDate(),
			userIntegrityCheck.getStatus(),
			userIntegrityCheck.getUserIntegrityCheckId());

		// Cleared only after the statement succeeds. If _execute throws, the model stays new and a
		// retry inserts again.
		userIntegrityCheck.setNew(false);

		return userIntegrityCheck;
	}

	@Override
	public UserIntegrityCheck update(
		UserIntegrityCheck userIntegrityCheck, ServiceContext serviceContext) {

		return update(userIntegrityCheck);
	}

	private void _execute(String sql, Object... params) {
		try (Connection connection = _dataSource.getConnection();
			PreparedStatement preparedStatement = _prepare(
				connection, sql, params)) {

			preparedStatement.executeUpdate();
		}
		catch (SQLException sqlException) {
			throw processException(sqlException);
		}
	}

	private List<UserIntegrityCheck> _find(String where, Object... params) {
		String sql = "select * from UserIntegrityCheck";

		if (where != null) {
			// The where text is concatenated into the SQL, while the values go in as parameters
			// bound by _prepare.
			sql += " where " + where;
		}

		List<UserIntegrityCheck> userIntegrityChecks = new ArrayList<>();

		// The fixed order by userIntegrityCheckId makes each finder's row order stable, which
		// _first and findAll's slicing depend on.
		try (Connection connection = _dataSource.getConnection();
			PreparedStatement preparedStatement = _prepare(
				connection, sql + " order by userIntegrityCheckId", params);
			ResultSet resultSet = preparedStatement.executeQuery()) {

			while (resultSet.next()) {
				UserIntegrityCheck userIntegrityCheck =
					new UserIntegrityCheckImpl();

				userIntegrityCheck.setUuid(resultSet.getString("uuid_"));
				userIntegrityCheck.setUserIntegrityCheckId(
					resultSet.getLong("userIntegrityCheckId"));
				userIntegrityCheck.setCompanyId(resultSet.getLong("companyId"));
				userIntegrityCheck.setUserId(resultSet.getLong("userId"));
				userIntegrityCheck.setUserName(resultSet.getString("userName"));
				userIntegrityCheck.setCreateDate(
					resultSet.getTimestamp("createDate"));
				userIntegrityCheck.setModifiedDate(
					resultSet.getTimestamp("modifiedDate"));
				userIntegrityCheck.setIntegrityHash(
					resultSet.getString("integrityHash"));
				userIntegrityCheck.setLastVerifiedDate(
					resultSet.getTimestamp("lastVerifiedDate"));
				// getLong and getInt return 0 for SQL NULL, so a null status or id reads as 0.
				userIntegrityCheck.setStatus(resultSet.getInt("status"));

				userIntegrityChecks.add(userIntegrityCheck);
			}
		}
		catch (SQLException sqlException) {
			throw processException(sqlException);
		}

		return userIntegrityChecks;
	}

	private UserIntegrityCheck _first(
		List<UserIntegrityCheck> userIntegrityChecks) {

		return userIntegrityChecks.isEmpty() ? null :
			userIntegrityChecks.get(0);
	}

	private UserIntegrityCheck _notNull(
			UserIntegrityCheck userIntegrityCheck, String key)
		throws NoSuchUserIntegrityCheckException {

		if (userIntegrityCheck == null) {
			throw new NoSuchUserIntegrityCheckException(
				"No UserIntegrityCheck exists with the key {" + key + "}");
		}

		return userIntegrityCheck;
	}

	private PreparedStatement _prepare(
			Connection connection, String sql, Object... params)
		throws SQLException {

		PreparedStatement preparedStatement = connection.prepareStatement(sql);

		for (int i = 0; i < params.length; i++) {
			Object param = params[i];

			// java.util.Date is not among the standard JDBC parameter types, so it is bound as a
			// Timestamp with the same milliseconds. A Timestamp argument is rebuilt this way too
			// and keeps whole milliseconds only.
			if (param instanceof Date) {
				param = new Timestamp(((Date)param).getTime());
			}

			preparedStatement.setObject(i + 1, param);
		}

		return preparedStatement;
	}

	@Reference(
		target = IntegrityPersistenceConstants.ORIGIN_BUNDLE_SYMBOLIC_NAME_FILTER
	)
	private DataSource _dataSource;

	@Reference(
		target = IntegrityPersistenceConstants.ORIGIN_BUNDLE_SYMBOLIC_NAME_FILTER
	)
	private SessionFactory _sessionFactory;

}
