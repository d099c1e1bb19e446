package as.asac.imports.web.util;

import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.model.Backup;
import as.asac.imports.web.model.DDMStructureMap;
import as.asac.imports.web.model.ImportError;

import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.portlet.ActionRequest;
import javax.portlet.PortletPreferences;

/**
 * Holds import state in static fields, so it is shared by every request that uses this class and
 * lasts until clean() is called.
 */
public class ImportsUtil {

	private static final Log _log = LogFactoryUtil.getLog(ImportsUtil.class);

	/* Errores de la importacion en curso */
	public static List<ImportError> importErrors = new ArrayList<ImportError>();

	/* Campos renombrados de las estructuras del backup (structureId -> campos) */
	public static Map<String, List<DDMStructureMap>> ddmStructuresMap = new HashMap<String, List<DDMStructureMap>>();

	/**
	 * Must produce exactly fourteen digits, because getBackups only accepts log names with
	 * fourteen digits before the extension. Since the fields run from year to second, the names
	 * also sort in time order.
	 */
	private static final String LOG_DATE_FORMAT = "yyyyMMddHHmmss";
	private static final String LOG_EXTENSION = ".log";


	/**
	 * 
	 * Limpia los datos de la importacion anterior.
	 * 
	 */
	public static void clean() {
		// Without clearing, errors and structure maps from the previous import would end up in the
		// next log.
		importErrors.clear();
		ddmStructuresMap.clear();
	}


	/**
	 * 
	 * Numero de tareas que contaran en el progreso de la importacion de un backup
	 * (las mismas que incrementan ImportsWebPortlet.tasksCount en SiteUtil).
	 * 
	 * @param actionRequest
	 * 
	 */
	public static int countTasks(ActionRequest actionRequest) {

		int tasks = 0;

		boolean deleteAllSite = 		ParamUtil.getBoolean(actionRequest, "deleteAllSite", 		false);
		boolean deleteExpandos = 		ParamUtil.getBoolean(actionRequest, "deleteExpandos", 		false);
		boolean deletePages = 			ParamUtil.getBoolean(actionRequest, "deletePages", 			false);
		boolean deleteDocuments = 		ParamUtil.getBoolean(actionRequest, "deleteDocuments", 		false);
		boolean deleteContents = 		ParamUtil.getBoolean(actionRequest, "deleteContents", 		false);
		boolean deleteContentsGlobal = 	ParamUtil.getBoolean(actionRequest, "deleteContentsGlobal", false);
		boolean deletePreferences = 	ParamUtil.getBoolean(actionRequest, "deletePreferences", 	false);
		boolean deleteUsers = 			ParamUtil.getBoolean(actionRequest, "deleteUsers", 			false);
		boolean deleteDataExpandos = 	ParamUtil.getBoolean(actionRequest, "deleteDataExpandos", 	false);
		boolean deletePortletsData = 	ParamUtil.getBoolean(actionRequest, "deletePortletsData", 	false);
		boolean deleteAssetLinks = 		ParamUtil.getBoolean(actionRequest, "deleteAssetLinks", 	false);

		boolean loadAll = 				ParamUtil.getBoolean(actionRequest, "loadAll", 				false);
		boolean loadPages = 			ParamUtil.getBoolean(actionRequest, "loadPages", 			false);
		boolean loadDocuments = 		ParamUtil.getBoolean(actionRequest, "loadDocuments", 		false);
		boolean loadContents = 			ParamUtil.getBoolean(actionRequest, "loadContents", 		false);
		boolean loadPreferences = 		ParamUtil.getBoolean(actionRequest, "loadPreferences", 		false);
		boolean loadGlobal = 			ParamUtil.getBoolean(actionRequest, "loadGlobal", 			false);

		// Deleting the whole site counts its eight delete tasks, whatever the individual delete
		// flags say.
		if (deleteAllSite) {
			// expandos, preferencias, paginas, documentos, contenidos, contenidos relacionados, datos expandos, usuarios
			tasks += 8;
		} else if (
				deleteExpandos || 
				deletePages ||
				deleteDocuments ||
				deleteContents ||
				deleteContentsGlobal ||
				deletePreferences ||
				deleteUsers || 
				deleteDataExpandos ||
				deletePortletsData ||
				deleteAssetLinks
				) {
			// Each flag set here adds one task. Example: deletePages and deleteDocuments with
			// loadAll gives 2 + 5 + 1 = 8 tasks.
			boolean[] deleteTasks = new boolean[] {
					deleteExpandos, deletePreferences, deletePages, deleteDocuments, deleteContents, 
					deleteContentsGlobal, deleteAssetLinks, deleteDataExpandos, deleteUsers
			};

			for (boolean deleteTask : deleteTasks) {
				if (deleteTask) {
					tasks++;
				}
			}
		}

		if (loadAll) {
			// documentos, paginas, global, contenidos, preferencias
			tasks += 5;
		} else {
			boolean[] loadTasks = new boolean[] {loadDocuments, loadPages, loadGlobal, loadContents, loadPreferences};

			for (boolean loadTask : loadTasks) {
				if (loadTask) {
					tasks++;
				}
			}
		}

		// Tarea final de la importacion
		tasks++;

		return tasks;
	}


	/**
	 * 
	 * Copias de seguridad (carpetas) de la ruta de importacion, con el ultimo log de cada una.
	 * 
	 * @param importPath
	 * @param logsPath
	 * 
	 */
	public static List<Backup> getBackups(String importPath, String logsPath) {

		List<Backup> backups = new ArrayList<Backup>();

		File[] folders = new File(importPath).listFiles();

		// listFiles returns null when importPath does not exist or is not a directory; that case
		// yields an empty list.
		if (Validator.isNull(folders)) {
			return backups;
		}

		// Sorting gives the backup list a stable order by path name.
		Arrays.sort(folders);

		// A blank logsPath or an unreadable logs folder leaves backups without a log name instead
		// of failing.
		String[] logNames = Validator.isNotNull(logsPath) ? new File(logsPath).list() : null;

		if (Validator.isNull(logNames)) {
			logNames = new String[0];
		}

		// Sorted so that the last match for each folder is the newest log, since the last match
		// overwrites the earlier ones below.
		Arrays.sort(logNames);

		for (File folder : folders) {

			if (!folder.isDirectory()) {
				continue;
			}

			Backup backup = new Backup(folder.getName());

			// Quoting keeps dots and other regex characters in the folder name literal. Folder "a"
			// does not pick up the logs of folder "a_b", because everything after "a_" must be
			// exactly fourteen digits and ".log".
			Pattern logPattern = Pattern.compile(Pattern.quote(folder.getName() + StringPool.UNDERLINE) + "\\d{14}" + Pattern.quote(LOG_EXTENSION));

			for (String logName : logNames) {
				if (logPattern.matcher(logName).matches()) {
					backup.setLogName(logName);
				}
			}

			backups.add(backup);
		}

		return backups;
	}


	/**
	 * 
	 * Copias de seguridad indicadas por su nombre de carpeta.
	 * 
	 * @param importPath
	 * @param backupNames
	 * 
	 */
	public static List<Backup> getBackups(String importPath, String[] backupNames) {

		List<Backup> backups = new ArrayList<Backup>();

		for (String backupName : backupNames) {
			backups.add(new Backup(backupName));
		}

		return backups;
	}


	/**
	 * 
	 * Contenido de un fichero del backup, vacio si no existe.
	 * 
	 * @param backupPath
	 * @param file
	 * 
	 */
	public static String getFileString(String backupPath, String file) throws IOException {

		// No separator is added, so backupPath must end with one or file must start with one.
		File backupFile = new File(backupPath + file);

		if (!backupFile.isFile()) {
			_log.debug("Fichero no encontrado: " + backupFile.getPath());

			return StringPool.BLANK;
		}

		// Decodes with the platform default charset, while writeErrors writes UTF-8.
		return new String(FileUtil.getBytes(backupFile));
	}


	/**
	 * 
	 * ArticleIds de los visores de contenido a eliminar (configuracion "journalContentArticleIds").
	 * 
	 * @param configIndexes
	 * @param portletPreferences
	 * 
	 */
	public static String[] getVisorJournalContentDeleteArticleIds(String[] configIndexes, PortletPreferences portletPreferences) {

		String[] articleIds = new String[0];

		for (String configIndex : configIndexes) {

			// The new id takes precedence; the old id is used only when no new one is stored for
			// that index.
			String articleId = portletPreferences.getValue("journalContentArticleIdsNewId" + configIndex, StringPool.BLANK);

			if (Validator.isNull(articleId)) {
				articleId = portletPreferences.getValue("journalContentArticleIdsOldId" + configIndex, StringPool.BLANK);
			}

			// Blank ids are dropped and duplicates are kept once, in order of first appearance.
			if (Validator.isNotNull(articleId) && !ArrayUtil.contains(articleIds, articleId)) {
				articleIds = ArrayUtil.append(articleIds, articleId);
			}
		}

		return articleIds;
	}


	/**
	 * 
	 * Fecha de un valor del backup con el formato dado, null si el valor no es (entero) una fecha.
	 * 
	 * @param value
	 * @param dateFormat
	 * 
	 */
	public static Date parseDate(String value, DateFormat dateFormat) {

		if (Validator.isNull(value)) {
			return null;
		}

		// parse(String, ParsePosition) does not throw. On failure it returns null and leaves the
		// index at 0, which the check below also rejects.
		ParsePosition parsePosition = new ParsePosition(0);
		Date date = dateFormat.parse(value, parsePosition);

		// Rejects values with trailing text after a parsable prefix, so only a match of the whole
		// string yields a date.
		if (parsePosition.getIndex() < value.length()) {
			return null;
		}

		return date;
	}


	/**
	 * 
	 * Escribe los errores de la importacion en el log del backup: logsPath/backupFolderName_yyyyMMddHHmmss.log
	 * 
	 * @param logsPath
	 * @param backupFolderName
	 * @param timeZone
	 * 
	 */
	public static void writeErrors(String logsPath, String backupFolderName, TimeZone timeZone) throws IOException {

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(LOG_DATE_FORMAT);
		// The timestamp is taken in the given time zone, so the log name shows that zone's local
		// time.
		simpleDateFormat.setTimeZone(timeZone);

		String logName = backupFolderName + StringPool.UNDERLINE + simpleDateFormat.format(new Date()) + LOG_EXTENSION;

		File logFile = new File(logsPath + ImportsWebPortletKeys.SEPARATOR + logName);

		StringBuilder sb = new StringBuilder();

		for (ImportError importError : importErrors) {
			sb.append(importError.toString());
			sb.append(StringPool.NEW_LINE);
		}

		// Creates logsPath if it is missing. An existing log with the same name, written in the
		// same second, is overwritten.
		Files.createDirectories(logFile.getParentFile().toPath());
		// The file is written even when there are no errors, leaving it empty.
		Files.write(logFile.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));

		_log.info("Log de la importacion: " + logFile.getPath() + " (" + importErrors.size() + " errores)");
	}

}
