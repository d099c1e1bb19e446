package as.asac.calendar.data.model;

import java.util.Date;

/**
 * Dados adicionais de um evento da agenda (CalendarBooking): localizacao,
 * imagem principal e, em typeSettings, os uuid da galeria (gallery) e dos
 * documentos (documents).
 */
public interface CalendarData {

	public long getCalendarDataId();

	public void setCompanyId(long companyId);

	public void setGroupId(long groupId);

	public void setUserId(long userId);

	public void setUserName(String userName);

	public void setCreateDate(Date createDate);

	public void setModifiedDate(Date modifiedDate);

	public void setCalendarBookingId(long calendarBookingId);

	public void setLatitude(String latitude);

	public void setLongitude(String longitude);

	public void setAddress(String address);

	public void setAddressName(String addressName);

	public void setAddressDescription(String addressDescription);

	public void setImageUuid(String imageUuid);

	public void setTypeSettings(String typeSettings);

}
