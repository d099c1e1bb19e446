package as.asac.calendar.data.service;

import as.asac.calendar.data.model.CalendarData;

/**
 * Servico local dos dados adicionais dos eventos da agenda.
 *
 * @see CalendarDataLocalServiceUtil
 */
public interface CalendarDataLocalService {

	/**
	 * Cria (sem gravar) um CalendarData com esse id.
	 */
	public CalendarData createCalendarData(long calendarDataId);

	/**
	 * CalendarData do evento, ou null.
	 */
	public CalendarData getByCalendarBookingId(long calendarBookingId);

	/**
	 * Grava o CalendarData (insere ou atualiza).
	 */
	public CalendarData updateCalendarData(CalendarData calendarData);

}
