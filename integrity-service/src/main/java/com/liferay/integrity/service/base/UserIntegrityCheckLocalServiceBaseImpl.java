package com.liferay.integrity.service.base;

import com.liferay.counter.kernel.service.CounterLocalService;
import com.liferay.exportimport.kernel.lar.ExportImportHelperUtil;
import com.liferay.exportimport.kernel.lar.ManifestSummary;
import com.liferay.exportimport.kernel.lar.PortletDataContext;
import com.liferay.exportimport.kernel.lar.StagedModelDataHandlerUtil;
import com.liferay.exportimport.kernel.lar.StagedModelType;
import com.liferay.integrity.model.UserIntegrityCheck;
import com.liferay.integrity.service.UserIntegrityCheckLocalService;
import com.liferay.integrity.service.UserIntegrityCheckLocalServiceUtil;
import com.liferay.integrity.service.persistence.UserIntegrityCheckPersistence;
import com.liferay.petra.sql.dsl.query.DSLQuery;
import com.liferay.portal.aop.AopService;
import com.liferay.portal.kernel.dao.db.DB;
import com.liferay.portal.kernel.dao.db.DBManagerUtil;
import com.liferay.portal.kernel.dao.jdbc.ParamSetter;
import com.liferay.portal.kernel.dao.jdbc.SqlUpdate;
import com.liferay.portal.kernel.dao.jdbc.SqlUpdateFactoryUtil;
import com.liferay.portal.kernel.dao.orm.ActionableDynamicQuery;
import com.liferay.portal.kernel.dao.orm.DefaultActionableDynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.ExportActionableDynamicQuery;
import com.liferay.portal.kernel.dao.orm.IndexableActionableDynamicQuery;
import com.liferay.portal.kernel.dao.orm.Projection;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.model.PersistedModel;
import com.liferay.portal.kernel.module.framework.service.IdentifiableOSGiService;
import com.liferay.portal.kernel.search.Indexable;
import com.liferay.portal.kernel.search.IndexableType;
import com.liferay.portal.kernel.service.BaseLocalServiceImpl;
import com.liferay.portal.kernel.service.ClassNameLocalService;
import com.liferay.portal.kernel.service.PersistedModelLocalService;
import com.liferay.portal.kernel.service.ResourceLocalService;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.service.persistence.BasePersistence;
import com.liferay.portal.kernel.transaction.Transactional;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.portal.kernel.util.PortalUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

import javax.sql.DataSource;

import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

/**
 * Base local service that delegates CRUD and queries to UserIntegrityCheckPersistence and
 * publishes its AOP proxy into UserIntegrityCheckLocalServiceUtil.
 */
public abstract class UserIntegrityCheckLocalServiceBaseImpl
	extends BaseLocalServiceImpl
	implements AopService, IdentifiableOSGiService,
			   UserIntegrityCheckLocalService {

	/*
	 * NOTE FOR DEVELOPERS:
	 *
	 * Never modify or reference this class directly. Use <code>UserIntegrityCheckLocalService</code> via injection or a <code>org.osgi.util.tracker.ServiceTracker</code> or use <code>com.liferay.integrity.service.UserIntegrityCheckLocalServiceUtil</code>.
	 */

	/**
	 * Adds the user integrity check to the database. Also notifies the appropriate model listeners.
	 *
	 * @param userIntegrityCheck the user integrity check
	 * @return the user integrity check that was added
	 */
	@Indexable(type = IndexableType.REINDEX)
	@Override
	public UserIntegrityCheck addUserIntegrityCheck(
		UserIntegrityCheck userIntegrityCheck) {

		// Marking the model new makes persistence insert it, even when the caller loaded it from
		// an existing row.
		userIntegrityCheck.setNew(true);

		return userIntegrityCheckPersistence.update(userIntegrityCheck);
	}

	/**
	 * Creates a new user integrity check with the primary key. Does not add the user integrity check to the database
	 *
	 * @param userIntegrityCheckId the primary key for the new user integrity check
	 * @return the new user integrity check
	 */
	@Override
	@Transactional(enabled = false)
	public UserIntegrityCheck createUserIntegrityCheck(
		long userIntegrityCheckId) {

		// Only builds the instance with this key; nothing is written until it is added or updated.
		return userIntegrityCheckPersistence.create(userIntegrityCheckId);
	}

	/**
	 * Deletes the user integrity check with the primary key from the database. Also notifies the appropriate model listeners.
	 *
	 * @param userIntegrityCheckId the primary key of the user integrity check
	 * @return the user integrity check that was removed
	 * @throws PortalException if a user integrity check with the primary key could not be found
	 */
	@Indexable(type = IndexableType.DELETE)
	@Override
	public UserIntegrityCheck deleteUserIntegrityCheck(
			long userIntegrityCheckId)
		throws PortalException {

		return userIntegrityCheckPersistence.remove(userIntegrityCheckId);
	}

	/**
	 * Deletes the user integrity check from the database. Also notifies the appropriate model listeners.
	 *
	 * @param userIntegrityCheck the user integrity check
	 * @return the user integrity check that was removed
	 */
	@Indexable(type = IndexableType.DELETE)
	@Override
	public UserIntegrityCheck deleteUserIntegrityCheck(
		UserIntegrityCheck userIntegrityCheck) {

		return userIntegrityCheckPersistence.remove(userIntegrityCheck);
	}

	@Override
	public <T> T dslQuery(DSLQuery dslQuery) {
		return userIntegrityCheckPersistence.dslQuery(dslQuery);
	}

	@Override
	public int dslQueryCount(DSLQuery dslQuery) {
		// Expects the query to project a count; any other result type fails the cast to Long.
		// intValue truncates large counts, so 3,000,000,000 becomes -1,294,967,296.
		Long count = dslQuery(dslQuery);

		return count.intValue();
	}

	@Override
	public DynamicQuery dynamicQuery() {
		// Uses this class's loader so the model class from this module can be resolved.
		Class<?> clazz = getClass();

		return DynamicQueryFactoryUtil.forClass(
			UserIntegrityCheck.class, clazz.getClassLoader());
	}

	/**
	 * Performs a dynamic query on the database and returns the matching rows.
	 *
	 * @param dynamicQuery the dynamic query
	 * @return the matching rows
	 */
	@Override
	public <T> List<T> dynamicQuery(DynamicQuery dynamicQuery) {
		return userIntegrityCheckPersistence.findWithDynamicQuery(dynamicQuery);
	}

	/**
	 * Performs a dynamic query on the database and returns a range of the matching rows.
	 *
	 * <p>
	 * Useful when paginating results. Returns a maximum of <code>end - start</code> instances. <code>start</code> and <code>end</code> are not primary keys, they are indexes in the result set. Thus, <code>0</code> refers to the first result in the set. Setting both <code>start</code> and <code>end</code> to <code>QueryUtil#ALL_POS</code> will return the full result set. If <code>orderByComparator</code> is specified, then the query will include the given ORDER BY logic. If <code>orderByComparator</code> is absent and pagination is required (<code>start</code> and <code>end</code> are not <code>QueryUtil#ALL_POS</code>), then the query will include the default ORDER BY logic from <code>com.liferay.integrity.model.impl.UserIntegrityCheckModelImpl</code>.
	 * </p>
	 *
	 * @param dynamicQuery the dynamic query
	 * @param start the lower bound of the range of model instances
	 * @param end the upper bound of the range of model instances (not inclusive)
	 * @return the range of matching rows
	 */
	@Override
	public <T> List<T> dynamicQuery(DynamicQuery dynamicQuery, int start, int end) {
		return userIntegrityCheckPersistence.findWithDynamicQuery(dynamicQuery, start, end);
	}

	/**
	 * Performs a dynamic query on the database and returns an ordered range of the matching rows.
	 *
	 * <p>
	 * Useful when paginating results. Returns a maximum of <code>end - start</code> instances. <code>start</code> and <code>end</code> are not primary keys, they are indexes in the result set. Thus, <code>0</code> refers to the first result in the set. Setting both <code>start</code> and <code>end</code> to <code>QueryUtil#ALL_POS</code> will return the full result set. If <code>orderByComparator</code> is specified, then the query will include the given ORDER BY logic. If <code>orderByComparator</code> is absent and pagination is required (<code>start</code> and <code>end</code> are not <code>QueryUtil#ALL_POS</code>), then the query will include the default ORDER BY logic from <code>com.liferay.integrity.model.impl.UserIntegrityCheckModelImpl</code>.
	 * </p>
	 *
	 * @param dynamicQuery the dynamic query
	 * @param start the lower bound of the range of model instances
	 * @param end the upper bound of the range of model instances (not inclusive)
	 * @param orderByComparator the comparator to order the results by (optionally <code>null</code>)
	 * @return the ordered range of matching rows
	 */
	@Override
	public <T> List<T> dynamicQuery(
		DynamicQuery dynamicQuery, int start, int end,
		OrderByComparator<T> orderByComparator) {

		return userIntegrityCheckPersistence.findWithDynamicQuery(
			dynamicQuery, start, end, orderByComparator);
	}

	/**
	 * Returns the number of rows matching the dynamic query.
	 *
	 * @param dynamicQuery the dynamic query
	 * @return the number of rows matching the dynamic query
	 */
	@Override
	public long dynamicQueryCount(DynamicQuery dynamicQuery) {
		return userIntegrityCheckPersistence.countWithDynamicQuery(dynamicQuery);
	}

	/**
	 * Returns the number of rows matching the dynamic query.
	 *
	 * @param dynamicQuery the dynamic query
	 * @param projection the projection to apply to the query
	 * @return the number of rows matching the dynamic query
	 */
	@Override
	public long dynamicQueryCount(
		DynamicQuery dynamicQuery, Projection projection) {

		return userIntegrityCheckPersistence.countWithDynamicQuery(
			dynamicQuery, projection);
	}

	@Override
	public UserIntegrityCheck fetchUserIntegrityCheck(
		long userIntegrityCheckId) {

		// Returns null when the key is absent, where getUserIntegrityCheck throws.
		return userIntegrityCheckPersistence.fetchByPrimaryKey(
			userIntegrityCheckId);
	}

	/**
	 * Returns the user integrity check matching the UUID and company.
	 *
	 * @param uuid the user integrity check's UUID
	 * @param companyId the primary key of the company
	 * @return the matching user integrity check, or <code>null</code> if a matching user integrity check could not be found
	 */
	@Override
	public UserIntegrityCheck
		fetchUserIntegrityCheckByUuidAndCompanyId(
			String uuid, long companyId) {

		// With no comparator, which match comes first follows the persistence default order.
		return userIntegrityCheckPersistence.fetchByUuid_C_First(
			uuid, companyId, null);
	}

	/**
	 * Returns the user integrity check with the primary key.
	 *
	 * @param userIntegrityCheckId the primary key of the user integrity check
	 * @return the user integrity check
	 * @throws PortalException if a user integrity check with the primary key could not be found
	 */
	@Override
	public UserIntegrityCheck getUserIntegrityCheck(long userIntegrityCheckId)
		throws PortalException {

		return userIntegrityCheckPersistence.findByPrimaryKey(
			userIntegrityCheckId);
	}

	@Override
	public ActionableDynamicQuery getActionableDynamicQuery() {
		ActionableDynamicQuery actionableDynamicQuery =
			new DefaultActionableDynamicQuery();

		// Uses the proxy stored by setAopProxy, which is null until that call has run.
		actionableDynamicQuery.setBaseLocalService(
			userIntegrityCheckLocalService);
		actionableDynamicQuery.setClassLoader(getClassLoader());
		actionableDynamicQuery.setModelClass(UserIntegrityCheck.class);

		actionableDynamicQuery.setPrimaryKeyPropertyName(
			"userIntegrityCheckId");

		return actionableDynamicQuery;
	}

	@Override
	public IndexableActionableDynamicQuery
		getIndexableActionableDynamicQuery() {

		IndexableActionableDynamicQuery indexableActionableDynamicQuery =
			new IndexableActionableDynamicQuery();

		indexableActionableDynamicQuery.setBaseLocalService(
			userIntegrityCheckLocalService);
		indexableActionableDynamicQuery.setClassLoader(getClassLoader());
		indexableActionableDynamicQuery.setModelClass(UserIntegrityCheck.class);

		indexableActionableDynamicQuery.setPrimaryKeyPropertyName(
			"userIntegrityCheckId");

		return indexableActionableDynamicQuery;
	}

	/**
	 * Shared setup for actionable queries, also applied to the export query below.
	 */
	protected void initActionableDynamicQuery(
		ActionableDynamicQuery actionableDynamicQuery) {

		actionableDynamicQuery.setBaseLocalService(
			userIntegrityCheckLocalService);
		actionableDynamicQuery.setClassLoader(getClassLoader());
		actionableDynamicQuery.setModelClass(UserIntegrityCheck.class);

		actionableDynamicQuery.setPrimaryKeyPropertyName(
			"userIntegrityCheckId");
	}

	@SuppressWarnings("unchecked")
	@Override
	public ExportActionableDynamicQuery getExportActionableDynamicQuery(
		final PortletDataContext portletDataContext) {

		final ExportActionableDynamicQuery exportActionableDynamicQuery =
			new ExportActionableDynamicQuery() {

				// Counting also records additions and deletions in the manifest summary, so the
				// export summary matches what is exported.
				@Override
				public long performCount() throws PortalException {
					ManifestSummary manifestSummary =
						portletDataContext.getManifestSummary();

					StagedModelType stagedModelType = getStagedModelType();

					// The returned value is additions only; deletions are recorded in the summary
					// but not added to it.
					long modelAdditionCount = super.performCount();

					manifestSummary.addModelAdditionCount(
						stagedModelType, modelAdditionCount);

					long modelDeletionCount =
						ExportImportHelperUtil.getModelDeletionCount(
							portletDataContext, stagedModelType);

					manifestSummary.addModelDeletionCount(
						stagedModelType, modelDeletionCount);

					return modelAdditionCount;
				}

			};

		initActionableDynamicQuery(exportActionableDynamicQuery);

		exportActionableDynamicQuery.setAddCriteriaMethod(
			new ActionableDynamicQuery.AddCriteriaMethod() {

				@Override
				public void addCriteria(DynamicQuery dynamicQuery) {
					// Limits export to rows whose modifiedDate falls inside the context's date
					// range.
					portletDataContext.addDateRangeCriteria(
						dynamicQuery, "modifiedDate");
				}

			});

		// Restricts export to the context's company.
		exportActionableDynamicQuery.setCompanyId(
			portletDataContext.getCompanyId());

		exportActionableDynamicQuery.setPerformActionMethod(
			new ActionableDynamicQuery.PerformActionMethod<UserIntegrityCheck>() {

				@Override
				public void performAction(UserIntegrityCheck userIntegrityCheck)
					throws PortalException {

					StagedModelDataHandlerUtil.exportStagedModel(
						portletDataContext, userIntegrityCheck);
				}

			});
		// Typed by the model's class name id, so manifest counts are filed under this model.
		exportActionableDynamicQuery.setStagedModelType(
			new StagedModelType(
				PortalUtil.getClassNameId(
					UserIntegrityCheck.class.getName())));

		return exportActionableDynamicQuery;
	}

	@Override
	public PersistedModel createPersistedModel(Serializable primaryKeyObj)
		throws PortalException {

		// Assumes a Long key; any other Serializable throws ClassCastException.
		return userIntegrityCheckPersistence.create((Long)primaryKeyObj);
	}

	@Override
	public PersistedModel deletePersistedModel(PersistedModel persistedModel)
		throws PortalException {

		// Calls through the proxy so annotations on deleteUserIntegrityCheck, such as @Indexable,
		// take effect.
		return userIntegrityCheckLocalService.deleteUserIntegrityCheck(
			(UserIntegrityCheck)persistedModel);
	}

	@Override
	public BasePersistence<UserIntegrityCheck> getBasePersistence() {
		return userIntegrityCheckPersistence;
	}

	@Override
	public PersistedModel getPersistedModel(Serializable primaryKeyObj)
		throws PortalException {

		return userIntegrityCheckPersistence.findByPrimaryKey(primaryKeyObj);
	}

	/**
	 * Returns the user integrity check matching the UUID and company.
	 *
	 * @param uuid the user integrity check's UUID
	 * @param companyId the primary key of the company
	 * @return the matching user integrity check
	 * @throws PortalException if a matching user integrity check could not be found
	 */
	@Override
	public UserIntegrityCheck getUserIntegrityCheckByUuidAndCompanyId(
			String uuid, long companyId)
		throws PortalException {

		// Throws when nothing matches; the fetch variant returns null instead.
		return userIntegrityCheckPersistence.findByUuid_C_First(
			uuid, companyId, null);
	}

	/**
	 * Returns a range of all the user integrity checks.
	 *
	 * <p>
	 * Useful when paginating results. Returns a maximum of <code>end - start</code> instances. <code>start</code> and <code>end</code> are not primary keys, they are indexes in the result set. Thus, <code>0</code> refers to the first result in the set. Setting both <code>start</code> and <code>end</code> to <code>QueryUtil#ALL_POS</code> will return the full result set. If <code>orderByComparator</code> is specified, then the query will include the given ORDER BY logic. If <code>orderByComparator</code> is absent and pagination is required (<code>start</code> and <code>end</code> are not <code>QueryUtil#ALL_POS</code>), then the query will include the default ORDER BY logic from <code>com.liferay.integrity.model.impl.UserIntegrityCheckModelImpl</code>.
	 * </p>
	 *
	 * @param start the lower bound of the range of user integrity checks
	 * @param end the upper bound of the range of user integrity checks (not inclusive)
	 * @return the range of user integrity checks
	 */
	@Override
	public List<UserIntegrityCheck> getUserIntegrityChecks(
		int start, int end) {

		return userIntegrityCheckPersistence.findAll(start, end);
	}

	/**
	 * Returns the number of user integrity checks.
	 *
	 * @return the number of user integrity checks
	 */
	@Override
	public int getUserIntegrityChecksCount() {
		return userIntegrityCheckPersistence.countAll();
	}

	/**
	 * Updates the user integrity check in the database or adds it if it does not yet exist. Also notifies the appropriate model listeners.
	 *
	 * @param userIntegrityCheck the user integrity check
	 * @return the user integrity check that was updated
	 */
	@Indexable(type = IndexableType.REINDEX)
	@Override
	public UserIntegrityCheck updateUserIntegrityCheck(
		UserIntegrityCheck userIntegrityCheck) {

		// Leaves isNew untouched, so persistence decides between insert and merge from the model's
		// own state.
		return userIntegrityCheckPersistence.update(userIntegrityCheck);
	}

	@Deactivate
	protected void deactivate() {
		// Clears the static util reference so it no longer holds this instance after deactivation.
		_setLocalServiceUtilService(null);
	}

	@Override
	public Class<?>[] getAopInterfaces() {
		// Interfaces the AOP proxy exposes; calls made through other types bypass it.
		return new Class<?>[] {
			UserIntegrityCheckLocalService.class,
			IdentifiableOSGiService.class, PersistedModelLocalService.class
		};
	}

	@Override
	public void setAopProxy(Object aopProxy) {
		// The proxy is kept for self-calls and handed to the util, which persist() in the model
		// relies on.
		userIntegrityCheckLocalService = (UserIntegrityCheckLocalService)aopProxy;

		_setLocalServiceUtilService(userIntegrityCheckLocalService);
	}

	/**
	 * Returns the OSGi service identifier.
	 *
	 * @return the OSGi service identifier
	 */
	@Override
	public String getOSGiServiceIdentifier() {
		return UserIntegrityCheckLocalService.class.getName();
	}

	protected Class<?> getModelClass() {
		return UserIntegrityCheck.class;
	}

	protected String getModelClassName() {
		return UserIntegrityCheck.class.getName();
	}

	protected void runSQL(String sql) {
		try {
			// The statement is adapted to the current database by buildSQL and then transformSQL
			// before it runs; no parameters are bound.
			DataSource dataSource = userIntegrityCheckPersistence.getDataSource();

			DB db = DBManagerUtil.getDB();

			sql = db.buildSQL(sql);
			sql = PortalUtil.transformSQL(sql);

			SqlUpdate sqlUpdate = SqlUpdateFactoryUtil.getSqlUpdate(
				dataSource, sql, new ParamSetter[0]);

			sqlUpdate.update();
		}
		catch (Exception exception) {
			// Any failure comes back as an unchecked SystemException.
			throw new SystemException(exception);
		}
	}

	private void _setLocalServiceUtilService(
		UserIntegrityCheckLocalService userIntegrityCheckLocalService) {

		try {
			// Writes the util's private static _service field by reflection; if that field cannot
			// be found or set, this throws RuntimeException.
			Field field = UserIntegrityCheckLocalServiceUtil.class.getDeclaredField(
				"_service");

			field.setAccessible(true);

			field.set(null, userIntegrityCheckLocalService);
		}
		catch (ReflectiveOperationException reflectiveOperationException) {
			throw new RuntimeException(reflectiveOperationException);
		}
	}

	/**
	 * Holds the AOP proxy rather than this instance, so calls through it get the proxy's
	 * transaction and indexing handling.
	 */
	protected UserIntegrityCheckLocalService userIntegrityCheckLocalService;

	@Reference
	protected UserIntegrityCheckPersistence userIntegrityCheckPersistence;

	@Reference
	protected CounterLocalService counterLocalService;

	@Reference
	protected ClassNameLocalService classNameLocalService;

	@Reference
	protected ResourceLocalService resourceLocalService;

	@Reference
	protected UserLocalService userLocalService;

}
