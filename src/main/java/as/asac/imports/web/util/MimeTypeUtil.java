package as.asac.imports.web.util;

import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.Set;

public class MimeTypeUtil {

	/**
	 * 
	 * Tipo MIME de una extension (con o sin punto).
	 * 
	 * @param extension
	 * 
	 */
	public static String getMimeType(String extension) {

		if (StringUtil.startsWith(extension, StringPool.PERIOD)) {
			extension = extension.substring(1);
		}

		return MimeTypesUtil.getExtensionContentType(extension);
	}


	/**
	 * 
	 * Extension (sin punto) de un tipo MIME, vacia si no se conoce.
	 * 
	 * @param mimeType
	 * 
	 */
	public static String getDefaultExt(String mimeType) {

		Set<String> extensions = MimeTypesUtil.getExtensions(mimeType);

		if (Validator.isNull(extensions) || extensions.isEmpty()) {
			return StringPool.BLANK;
		}

		String extension = ListUtil.fromCollection(extensions).get(0);

		if (StringUtil.startsWith(extension, StringPool.PERIOD)) {
			extension = extension.substring(1);
		}

		return extension;
	}

}
