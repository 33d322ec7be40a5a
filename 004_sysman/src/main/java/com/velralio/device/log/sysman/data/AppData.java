/*
 * Holds the directory layout used by the update process. After Spring injects the four path
 * fragments from configuration, initialize reads the data top directory from the command-line
 * arguments held by MainApplication. It resolves each fragment against that directory into a Path,
 * keeping the result only if it stays under it. When no top directory is given, the string and all
 * four Path fields stay null, so callers of the Path getters must handle null.
 */
package com.velralio.device.log.sysman.data;

import com.velralio.device.log.sysman.MainApplication;
import com.velralio.device.log.sysman.common.util.AppLogger;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AppData {

	private static AppLogger logger = new AppLogger(AppData.class);

	/**
	 * Relative fragment from configuration, resolved against the top directory in initialize; the
	 * other three fragments below work the same way.
	 */
	@Value("${sysman.path.download}")
	private String downloadFolderFragment;

	@Value("${sysman.path.backup}")
	private String backupFolderFragment;

	@Value("${sysman.path.sysman}")
	private String sysmanFragment;

	@Value("${sysman.path.updating}")
	private String sysmanUpdatingFileFragment;

	/**
	 * Set only by initialize or the setters, so these stay null until one of them runs.
	 */
	private String dataTopDirectory = null;
	private Path downloadPath = null;
	private Path backupPath   = null;
	private Path sysmanPath   = null;
	private Path updatingFilePath = null;

	@PostConstruct
	public void initialize() {

		MainApplication.CommandLineArgs args = MainApplication.getCommandLineArgs();

		if (args != null && args.getDataTopDirectory() != null) {

			logger.info("reading cmdline");
			dataTopDirectory = args.getDataTopDirectory();

			// Normalizing removes "." and ".." segments, so validate compares canonical strings on
			// both sides.
			Path topPath = Paths.get(dataTopDirectory).normalize();

			// Example: top "/data" with fragment "download" gives "/data/download", which is kept;
			// fragment "../etc" normalizes to "/etc", which does not start with "/data", so the
			// field becomes null.
			downloadPath = validate(topPath, topPath.resolve(this.downloadFolderFragment).normalize());
			backupPath   = validate(topPath, topPath.resolve(this.backupFolderFragment).normalize());
			sysmanPath   = validate(topPath, topPath.resolve(this.sysmanFragment).normalize());
			updatingFilePath = validate(topPath, topPath.resolve(this.sysmanUpdatingFileFragment).normalize());

			logger.debug("top  " + dataTopDirectory);
			logger.debug("down " + (downloadPath == null ? "null" : downloadPath));
			logger.debug("back " + (backupPath == null ? "null" : backupPath));
			logger.debug("me   " + (sysmanPath == null ? "null" : sysmanPath));
			logger.debug("lock " + (updatingFilePath == null ? "null" : updatingFilePath));
		}
		else {
			logger.info("no cmdline");
		}
	}

	/**
	 * @return {@link Path} of child, or <code>null</code> if the string of the child
	 *         directory does not start with that of base. child is returned as given.
	 */
	private Path validate(final Path base, final Path child) {

		// The check compares plain strings, not path elements, and both sides are normalized
		// again, so callers may pass unnormalized paths.
		String baseDirectory  = base.normalize().toString();
		String childDirectory = child.normalize().toString();

		if (childDirectory.startsWith(baseDirectory)) {
			return child;
		}
		else {
			return null;
		}
	}

	public String getDownloadFolderFragment() {
		return this.downloadFolderFragment;
	}

	public String getBackupFolderFragment() {
		return this.backupFolderFragment;
	}

	public String getSysmanFragment() {
		return this.sysmanFragment;
	}

	public String getSysmanUpdatingFileFragment() {
		return this.sysmanUpdatingFileFragment;
	}

	public String getDataTopDirectory() {
		return this.dataTopDirectory;
	}

	/**
	 * Null when no top directory was given on the command line or the fragment resolved outside
	 * it; the other Path getters behave the same way.
	 */
	public Path getDownloadPath() {
		return this.downloadPath;
	}

	public Path getBackupPath() {
		return this.backupPath;
	}

	public Path getSysmanPath() {
		return this.sysmanPath;
	}

	public Path getUpdatingFilePath() {
		return this.updatingFilePath;
	}

	public void setDownloadFolderFragment(final String downloadFolderFragment) {
		this.downloadFolderFragment = downloadFolderFragment;
	}

	public void setBackupFolderFragment(final String backupFolderFragment) {
		this.backupFolderFragment = backupFolderFragment;
	}

	public void setSysmanFragment(final String sysmanFragment) {
		this.sysmanFragment = sysmanFragment;
	}

	public void setSysmanUpdatingFileFragment(final String sysmanUpdatingFileFragment) {
		this.sysmanUpdatingFileFragment = sysmanUpdatingFileFragment;
	}

	/**
	 * Setters store values as given; the prefix check in initialize is not applied to them.
	 */
	public void setDataTopDirectory(final String dataTopDirectory) {
		this.dataTopDirectory = dataTopDirectory;
	}

	public void setDownloadPath(final Path downloadPath) {
		this.downloadPath = downloadPath;
	}

	public void setBackupPath(final Path backupPath) {
		this.backupPath = backupPath;
	}

	public void setSysmanPath(final Path sysmanPath) {
		this.sysmanPath = sysmanPath;
	}

	public void setUpdatingFilePath(final Path updatingFilePath) {
		this.updatingFilePath = updatingFilePath;
	}
}
