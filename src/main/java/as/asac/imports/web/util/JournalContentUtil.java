package as.asac.imports.web.util;

/**
 * Contenidos de los articulos importados desde ficheros.
 *
 * Las acciones de importacion (categorias, eventos y contenidos multiples)
 * solo crean la instancia; el contenido lo construyen
 * DefaultJournalContentUtil e imports.ImportContentUtil.
 */
public class JournalContentUtil {
}
