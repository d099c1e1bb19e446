/*
 * Holds one import registry entry as a plain mutable bean. It pairs an id from the source system
 * with the id created for it here, plus that entity's class name and primary key, type settings
 * and audit fields. Each getter returns its field and each setter overwrites it with no checks.
 * The registry entry local service fills every field in addRegistryEntry. Its lookups query on
 * groupId, class name, both ids and the type settings text.
 */
package as.asac.imports.model.impl;

import as.asac.imports.model.RegistryEntry;

import java.util.Date;

/**
 * Implementacion de {@link RegistryEntry}, mapeada a la tabla
 * ImportsRegistryEntry (META-INF/module-hbm.xml).
 */
public class RegistryEntryImpl implements RegistryEntry {

	public RegistryEntryImpl() {
	}

	@Override
	public long getRegistryEntryId() {
		return _registryEntryId;
	}

	/**
	 * addRegistryEntry assigns this from the portal counter. This setter and the other setters
	 * absent from the interface are reachable only through the implementation type.
	 */
	public void setRegistryEntryId(long registryEntryId) {
		_registryEntryId = registryEntryId;
	}

	@Override
	public long getGroupId() {
		return _groupId;
	}

	public void setGroupId(long groupId) {
		_groupId = groupId;
	}

	public long getCompanyId() {
		return _companyId;
	}

	public void setCompanyId(long companyId) {
		_companyId = companyId;
	}

	public long getUserId() {
		return _userId;
	}

	public void setUserId(long userId) {
		_userId = userId;
	}

	public String getUserName() {
		return _userName;
	}

	public void setUserName(String userName) {
		_userName = userName;
	}

	public Date getCreateDate() {
		return _createDate;
	}

	public void setCreateDate(Date createDate) {
		_createDate = createDate;
	}

	public Date getModifiedDate() {
		return _modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		_modifiedDate = modifiedDate;
	}

	@Override
	public String getRegistryEntryOldId() {
		return _registryEntryOldId;
	}

	public void setRegistryEntryOldId(String registryEntryOldId) {
		_registryEntryOldId = registryEntryOldId;
	}

	@Override
	public String getRegistryEntryNewId() {
		return _registryEntryNewId;
	}

	public void setRegistryEntryNewId(String registryEntryNewId) {
		_registryEntryNewId = registryEntryNewId;
	}

	@Override
	public long getRegistryEntryClassPK() {
		return _registryEntryClassPK;
	}

	public void setRegistryEntryClassPK(long registryEntryClassPK) {
		_registryEntryClassPK = registryEntryClassPK;
	}

	@Override
	public String getRegistryEntryClassName() {
		return _registryEntryClassName;
	}

	public void setRegistryEntryClassName(String registryEntryClassName) {
		_registryEntryClassName = registryEntryClassName;
	}

	@Override
	public String getRegistryEntryTypeSettings() {
		return _registryEntryTypeSettings;
	}

	@Override
	public void setRegistryEntryTypeSettings(String registryEntryTypeSettings) {
		_registryEntryTypeSettings = registryEntryTypeSettings;
	}

	private long _registryEntryId;
	private long _groupId;
	private long _companyId;
	private long _userId;
	private String _userName;
	private Date _createDate;
	private Date _modifiedDate;
	/**
	 * Both ids are strings. The service lookups match them by exact text equality, so "5" and "05"
	 * are different ids.
	 */
	private String _registryEntryOldId;
	private String _registryEntryNewId;
	private long _registryEntryClassPK;
	private String _registryEntryClassName;
	/**
	 * fecthByG_CN_TS parses this with UnicodeProperties to compare one property. It is blank for
	 * entries added through the six-argument addRegistryEntry.
	 */
	private String _registryEntryTypeSettings;

}
