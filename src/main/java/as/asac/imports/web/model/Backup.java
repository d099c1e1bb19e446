package as.asac.imports.web.model;

/**
 * Plain holder of a backup name, fixed at construction, and a log name that stays null until set.
 */
public class Backup {

	public Backup(String name) {
		this.name = name;
	}

	private String name;
	private String logName;

	public String getName() {
		return name;
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}
}
