package as.asac.imports.web.util.files;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil {

	private static final Log _log = LogFactoryUtil.getLog(FileUtil.class);

	/**
	 * Ficheros de un ZIP, extraidos en una carpeta temporal. No se devuelven
	 * carpetas, ficheros ocultos (ni los de __MACOSX) ni ficheros sin extension.
	 *
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static File[] getFilesFromZip(File file) throws IOException {

		List<File> files = new ArrayList<File>();

		// Extracted files stay in this folder, and in any extra folders made below, after return.
		// Nothing here deletes them.
		File tempFolder = com.liferay.portal.kernel.util.FileUtil.createTempFolder();

		try (ZipFile zipFile = new ZipFile(file)) {

			Enumeration<? extends ZipEntry> entries = zipFile.entries();

			while (entries.hasMoreElements()) {

				ZipEntry zipEntry = entries.nextElement();

				String entryName = zipEntry.getName();
				// A name with no "/" keeps the whole entry name, since lastIndexOf gives -1.
				String fileName = entryName.substring(entryName.lastIndexOf("/") + 1);

				if (zipEntry.isDirectory() || entryName.startsWith("__MACOSX/") || fileName.startsWith(".") || (fileName.indexOf(".") == -1)) {
					_log.trace("entry [-]: " + entryName);

					continue;
				}

				// Solo el nombre del fichero: las carpetas del ZIP no se conservan; un nombre repetido va a otra carpeta temporal

				File entryFile = new File(tempFolder, fileName);

				// With "a/x.pdf" and then "b/x.pdf", the second goes to a new temp folder, so
				// neither copy overwrites the other.
				if (entryFile.exists()) {
					entryFile = new File(com.liferay.portal.kernel.util.FileUtil.createTempFolder(), fileName);
				}

				try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
					Files.copy(inputStream, entryFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}

				_log.trace("entry: " + entryName);

				files.add(entryFile);
			}
		}

		return files.toArray(new File[files.size()]);
	}

}
