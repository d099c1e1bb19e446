package as.asac.imports.web.model;

/**
 * Carries an article's image, title, description, content and category ids as read-only values.
 * The no-argument constructor leaves them all null. The other constructor stores them as given,
 * keeping the categories array reference rather than a copy.
 */
public class JournalArticleFieldMap {

	public JournalArticleFieldMap() {
	}

	public JournalArticleFieldMap(String image, String title, String description, String content, long[] categories) {
		this.image = image;
		this.title = title;
		this.description = description;
		this.content = content;
		this.categories = categories;
	}

	private String image;
	private String title;
	private String description;
	private String content;
	private long[] categories;

	public String getImage() {
		return image;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getContent() {
		return content;
	}

	public long[] getCategories() {
		return categories;
	}
}
