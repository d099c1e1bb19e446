/*
 * Holds the extra data for one calendar booking as a plain mutable bean. Each getter returns its
 * field and each setter overwrites it, with no checks or conversion. The calendar data local
 * service builds instances with only the id set, looks them up by booking id, and merges them back
 * through the ORM session.
 */
package as.asac.calendar.data.model.impl;

import as.asac.calendar.data.model.CalendarData;

import java.util.Date;

/**
 * Implementacao de {@link CalendarData}, mapeada na tabela CalendarData
 * (META-INF/module-hbm.xml).
 */
public class CalendarDataImpl implements CalendarData {

	/**
	 * The no-argument constructor leaves every long at zero and every reference at null.
	 * createCalendarData uses it and then sets only the id.
	 */
	public CalendarDataImpl() {
	}

	@Override
	public long getCalendarDataId() {
		return _calendarDataId;
	}

	/**
	 * Only the implementation has this setter, since the interface exposes just the getter.
	 * createCalendarData fixes the id right after construction.
	 */
	public void setCalendarDataId(long calendarDataId) {
		_calendarDataId = calendarDataId;
	}

	public long getCompanyId() {
		return _companyId;
	}

	@Override
	public void setCompanyId(long companyId) {
		_companyId = companyId;
	}

	public long getGroupId() {
		return _groupId;
	}

	@Override
	public void setGroupId(long groupId) {
		_groupId = groupId;
	}

	public long getUserId() {
		return _userId;
	}

	@Override
	public void setUserId(long userId) {
		_userId = userId;
	}

	public String getUserName() {
		return _userName;
	}

	@Override
	public void setUserName(String userName) {
		_userName = userName;
	}

	public Date getCreateDate() {
		return _createDate;
	}

	@Override
	public void setCreateDate(Date createDate) {
		_createDate = createDate;
	}

	public Date getModifiedDate() {
		return _modifiedDate;
	}

	@Override
	public void setModifiedDate(Date modifiedDate) {
		_modifiedDate = modifiedDate;
	}

	/**
	 * Links the record to its booking. getByCalendarBookingId filters on this field with exact
	 * equality and keeps only the first row.
	 */
	public long getCalendarBookingId() {
		return _calendarBookingId;
	}

	@Override
	public void setCalendarBookingId(long calendarBookingId) {
		_calendarBookingId = calendarBookingId;
	}

	/**
	 * Coordinates are kept as strings, so nothing checks range or format here. Null and empty
	 * values pass through unchanged.
	 */
	public String getLatitude() {
		return _latitude;
	}

	@Override
	public void setLatitude(String latitude) {
		_latitude = latitude;
	}

	public String getLongitude() {
		return _longitude;
	}

	@Override
	public void setLongitude(String longitude) {
		_longitude = longitude;
	}

	public String getAddress() {
		return _address;
	}

	@Override
	public void setAddress(String address) {
		_address = address;
	}

	public String getAddressName() {
		return _addressName;
	}

	@Override
	public void setAddressName(String addressName) {
		_addressName = addressName;
	}

	public String getAddressDescription() {
		return _addressDescription;
	}

	@Override
	public void setAddressDescription(String addressDescription) {
		_addressDescription = addressDescription;
	}

	public String getImageUuid() {
		return _imageUuid;
	}

	@Override
	public void setImageUuid(String imageUuid) {
		_imageUuid = imageUuid;
	}

	/**
	 * Returned exactly as stored. Nothing in this class parses the text, so readers must split out
	 * the gallery and document uuids themselves.
	 */
	public String getTypeSettings() {
		return _typeSettings;
	}

	@Override
	public void setTypeSettings(String typeSettings) {
		_typeSettings = typeSettings;
	}

	private long _calendarDataId;
	private long _companyId;
	private long _groupId;
	private long _userId;
	private String _userName;
	private Date _createDate;
	private Date _modifiedDate;
	private long _calendarBookingId;
	private String _latitude;
	private String _longitude;
	private String _address;
	private String _addressName;
	private String _addressDescription;
	private String _imageUuid;
	private String _typeSettings;

}
