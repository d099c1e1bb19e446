/*
 * Describes one problem met during an import as a set of public strings: a type, the class name of
 * the entity involved, a message and optional text, info and stack trace. The four constructors
 * fill progressively more of these fields and leave the rest null. toString turns a record into a
 * one-line summary by swapping the entity class name for a short label and appending only the
 * optional parts that hold a value.
 */
package as.asac.imports.web.model;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.PortletPreferences;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.HashMap;
import java.util.Map;

public class ImportError {

	/**
	 * Values intended for type; toString upper-cases whatever type holds, so "not-found" is
	 * printed as [NOT-FOUND].
	 */
	public static String ERROR = "error";
	public static String NOT_FOUND = "not-found";
	public static String DELETE = "delete";

	public ImportError(String type, String entity, String message) {
		this.type = type;
		this.entity = entity;
		this.message = message;
	}

	public ImportError(String type, String entity, String message, String text) {
		this.type = type;
		this.entity = entity;
		this.message = message;
		this.text = text;
	}

	public ImportError(String type, String entity, String message, String text, String info) {
		this.type = type;
		this.entity = entity;
		this.message = message;
		this.text = text;
		this.info = info;
	}

	public ImportError(String type, String entity, String message, String text, String info, String stackTrace) {
		this.type = type;
		this.entity = entity;
		this.message = message;
		this.text = text;
		this.info = info;
		this.stackTrace = stackTrace;
	}

	/**
	 * Fields a constructor does not take stay null, and toString then leaves them out of the
	 * summary.
	 */
	public String type;
	public String entity;
	public String message;
	public String text;
	public String info;
	public String stackTrace;

	/**
	 * Maps the fully qualified class name of each listed Liferay model interface to a short label;
	 * this is an anonymous HashMap subclass, so each instance builds its own copy of the table.
	 */
	Map<String, String> entities = new HashMap<String, String>(){{put(DLFolder.class.getName(), "DLFolder");put(DLFileEntry.class.getName(), "DLFileEntry");put(AssetVocabulary.class.getName(), "AssetVocabulary");put(AssetCategory.class.getName(), "AssetCategory");put(AssetTag.class.getName(), "AssetTag");put(JournalArticle.class.getName(), "JournalArticle");put(DDMStructure.class.getName(), "DDMStructure");put(DDMTemplate.class.getName(), "DDMTemplate");put(Layout.class.getName(), "Layout");put(PortletPreferences.class.getName(), "PortletPreferences");}};

	@Override
	public String toString() {
		StringBuffer string = new StringBuffer();
		// An entity missing from the table yields a null label, which StringBuffer appends as the
		// text "null".
		string.append(entities.get(entity));
		string.append(" ["+ StringUtil.upperCase(type) +"] ");
		string.append("(");
		// Each part is appended only when Validator.isNotNull accepts it.
		if(Validator.isNotNull(message)) {
			string.append("message: "+message);
		}
		// Later parts carry their own ", " prefix, so with message and text set the result reads
		// "JournalArticle [ERROR] (message: x, text: y)", and with no message it reads "(, text:
		// y)".
		if(Validator.isNotNull(text)) {
			string.append(", text: "+text);
		}
		if(Validator.isNotNull(info)) {
			string.append(", info: "+info);
		}
		if(Validator.isNotNull(stackTrace)) {
			string.append(", stackTrace: "+stackTrace);
		}
		string.append(")");
		return string.toString();
	}

}
