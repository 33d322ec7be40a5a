/*
 * Backs up, replaces and restores module directories under a data top directory during an update.
 * Rollbacks read the module copy at backupPath/moduleName, which backupAllCurrentModules creates,
 * so backup must run before deployModules. Failures are not thrown. Methods record a reason code,
 * message and exception on the shared LoggingUtil and report the outcome through a boolean or a
 * returned collection of UndoOperation objects. The caller runs each operation's undo to restore
 * modules after a failed deploy or a failed app boot.
 */
package com.velralio.device.log.sysman.service;

import com.velralio.device.log.sysman.common.util.AppLogger;
import com.velralio.device.log.sysman.common.util.ZipUtil;
import com.velralio.device.log.sysman.data.InquilyCode;
import com.velralio.device.log.sysman.updatelog.LoggingUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.codehaus.commons.nullanalysis.NotNull;
import org.springframework.stereotype.Service;

@Service
class ModuleDeployService {

	private static AppLogger logger = new AppLogger(ModuleDeployService.class);

	/**
	 * Returns false when restoring failed, after recording the fatal reason on updateLogger; true
	 * means the module was restored or needed no restore.
	 */
	public interface UndoOperation {
		boolean undo(LoggingUtil updateLogger);
	}

	/**
	 * Deletes the folder itself, not just its contents. A delete error is only logged, so the
	 * caller always continues.
	 */
	public void clearDownloadFolder(final Path downloadPath) {

		if (Files.notExists(downloadPath)) return;

		try {
			FileUtils.deleteDirectory(downloadPath.toFile());
		}
		catch (IOException e) {
			// ignore
			logger.info("clearDownloadFolder", e);
		}
	}

	/**
	 * A missing backup folder counts as success. Only its contents are removed, and the folder
	 * itself is kept.
	 */
	public boolean clearBackupFolder(final Path backupPath, final LoggingUtil updateLogger) {

		if (Files.notExists(backupPath)) return true;

		try {
			logger.info("clearing backup...");
			FileUtils.cleanDirectory(backupPath.toFile());
			logger.info("cleared backup");
			return true;
		}
		catch (IOException e) {
			updateLogger.setReason(InquilyCode.UPDATE_ERROR_SYSMAN_BACKUP);
			updateLogger.setMessage("clear old backup error");
			updateLogger.setReasonException(e);
			return false;
		}
	}

	/**
	 * Stops at the first failure and returns false, so modules after it get no backup.
	 */
	public boolean backupAllCurrentModules(
			final String dataTopDirectory,
			final String[] moduleNames,
			final Path backupPath,
			final LoggingUtil updateLogger) {

		if (Files.notExists(backupPath)) {
			try {
				Files.createDirectories(backupPath);
			}
			catch (IOException e) {
				updateLogger.setReason(InquilyCode.UPDATE_ERROR_SYSMAN_BACKUP);
				updateLogger.setMessage("Creating buckup folder failed.");
				updateLogger.setReasonException(e);
				return false;
			}
		}

		for (String moduleName : moduleNames) {

			Path currentModulePath = Paths.get(dataTopDirectory, moduleName);

			// A module that does not exist yet gets no backup. Its rollback later finds no backup
			// folder and treats it as a new module.
			if (Files.exists(currentModulePath)) {
				logger.info(String.format("{md:%s} create backup", moduleName));
				try {
					// Copies the directory itself into backupPath, giving backupPath/moduleName,
					// the exact path the rollbacks read from.
					FileUtils.copyDirectoryToDirectory(currentModulePath.toFile(), backupPath.toFile());
				}
				catch (IOException e) {
					updateLogger.setReason(InquilyCode.UPDATE_ERROR_SYSMAN_BACKUP);
					updateLogger.setMessage(String.format("Creating buckup of {md:%s} failed.", moduleName));
					updateLogger.setReasonException(e);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * @return list of rollback operation. If empty, no error was found.
	 */
	@NotNull
	public Collection<UndoOperation> deployModules(
			final String dataTopDirectory,
			final String[] moduleNames,
			final Path backupPath,
			final Collection<File> downloadFiles,
			final LoggingUtil updateLogger) {

		// Operations are added at the front, so iteration runs undo in reverse deploy order,
		// newest module first.
		Deque<UndoOperation> rollbackOperations = new ArrayDeque<>();

		for (String moduleName : moduleNames) {

			logger.info(String.format("{md:%s} check downloaded module", moduleName));
			// The match must be exact: module "core" matches only "core.zip".
			List<File> foundZipFiles = downloadFiles.stream()
				.filter(file -> file.getName().equals(moduleName + ".zip"))
				.collect(Collectors.toList());

			// A module with no downloaded zip is left untouched and gets no rollback.
			if (foundZipFiles == null || foundZipFiles.isEmpty()) continue;

			// With two or more matching files the module is skipped rather than guessing which zip
			// to use.
			if (foundZipFiles.size() > 1) {
				logger.info(String.format("{%s} multiple downloaded modules are skipped.", moduleName));
				continue;
			}

			File moduleZip = foundZipFiles.get(0);
			logger.info(String.format("{md:%s} downloaded module is %s", moduleName, moduleZip.getName()));

			Path currentModulePath = Paths.get(dataTopDirectory, moduleName);
			if (Files.exists(currentModulePath)) {
				logger.info(String.format("{md:%s} delete current", moduleName));
				try {
					FileUtils.deleteDirectory(currentModulePath.toFile());
				}
				catch (IOException e) {
					updateLogger.setReason(InquilyCode.UPDATE_ERROR_SYSMAN_DEPLOY);
					updateLogger.setMessage(String.format("Delete current {md:%s} failed.", moduleName));
					updateLogger.setReasonException(e);
					//rollback logic to be registered.
					rollbackOperations.addFirst(new CurrentModuleDeletionRollback(moduleName,
							Paths.get(backupPath.toString(),  moduleName),
							currentModulePath));
					return rollbackOperations;
				}
			}
			else {
				logger.info(String.format("{md:%s} no current", moduleName));
			}

			logger.info(String.format("{md:%s} extract zip", moduleName));
			try (
				InputStream is = new FileInputStream(moduleZip);
			) {
				// The target is recreated empty before extraction because it was deleted above or
				// never existed.
				Files.createDirectories(currentModulePath);
				ZipUtil.openZipFile(currentModulePath, is);
			}
			catch (IOException | IllegalStateException e) {
				updateLogger.setReason(InquilyCode.UPDATE_ERROR_SYSMAN_DEPLOY);
				updateLogger.setMessage(String.format("Deploying new {md:%s} failed.", moduleName));
				updateLogger.setReasonException(e);

				rollbackOperations.addFirst(new ExtractionRollback(moduleName,
						Paths.get(backupPath.toString(),  moduleName),
						currentModulePath));
				return rollbackOperations;
			}

			//Must register rollback logic for adding new module case too.
			rollbackOperations.addFirst(new ExtractionRollback(moduleName,
					Paths.get(backupPath.toString(),  moduleName),
					currentModulePath));
		}
		// Success empties the list, which is how the caller tells success from failure: an empty
		// result means every module deployed, a non-empty one holds undo steps.
		rollbackOperations.clear();

		return rollbackOperations;
	}

	@NotNull
	public Collection<UndoOperation> createRollbacksForAppBoot(
			final String dataTopDirectory,
			final String[] moduleNames,
			final Path backupPath) {

		// One rollback is built for every listed module, whether or not deployModules changed it,
		// so a failed boot restores all modules.
		return Arrays.asList(moduleNames).stream().map(item -> {
			Path backupModulePath  = Paths.get(backupPath.toString(), item);
			Path currentModulePath = Paths.get(dataTopDirectory,      item);
			return new AppBootRollback(item, backupModulePath, currentModulePath);
		})
		.collect(Collectors.toList());
	}

	/**
	 * rollback logic for the case when failed to cleanup old module
	 */
	private static class CurrentModuleDeletionRollback implements UndoOperation {
		private static AppLogger logger = new AppLogger(CurrentModuleDeletionRollback.class);
		private final String moduleName;
		private final Path backupModulePath;
		private final Path currentModulePath;

		public boolean undo(final LoggingUtil updateLogger) {

			logger.info(String.format("{md:%s} start", moduleName));

			// The current directory is not deleted first, because deleting it is what failed; the
			// backup is copied over whatever remains.
			Exception lastException = forceCopyDirectory(
				backupModulePath.toFile(), currentModulePath.toFile());

			if (lastException != null) {

				logger.warn(String.format("{md:%s} failed", moduleName));

				updateLogger.setReason(InquilyCode.UPDATE_FATAL_SYSMAN_ROLEBACKFAILEDFORDEPLOY);

				// The existing log text is kept and the rollback failure is appended after a
				// separator, so the original deploy error is not lost.
				String log = updateLogger.getLogComponent();
				updateLogger.setMessage(String.format("%s\r\n=====\r\nDelete failed, Rollback failed. {md:%s}", log, moduleName));
				updateLogger.setReasonException(lastException);

				return false;
			}
			return true;
		}

		public CurrentModuleDeletionRollback(final String moduleName, final Path backupModulePath, final Path currentModulePath) {
			this.moduleName = moduleName;
			this.backupModulePath = backupModulePath;
			this.currentModulePath = currentModulePath;
		}
	}

	private static class ExtractionRollback implements UndoOperation {
		private static AppLogger logger = new AppLogger(ExtractionRollback.class);
		private final String moduleName;
		private final Path backupModulePath;
		private final Path currentModulePath;

		public boolean undo(final LoggingUtil updateLogger) {

			logger.info(String.format("{md:%s} start", moduleName));
			try {
				// Removes whatever extraction left, even a partial tree. A delete failure is only
				// logged because the copy below overwrites files anyway.
				FileUtils.deleteDirectory(currentModulePath.toFile());
			}
			catch (IOException e) {
				logger.warn(String.format(
					"{md:%s} delete extracted directory failed. we ignore this error.",
					moduleName));
			}

			// No backup means the module was new before this update, so removing it is the whole
			// rollback.
			if (!Files.exists(backupModulePath)) {
				logger.info(String.format("{md:%s} no backup in %s (as new module)",
						moduleName, backupModulePath.toString()));
				return true;
			}
			Exception lastException = forceCopyDirectory(
				backupModulePath.toFile(), currentModulePath.toFile());

			if (lastException != null) {

				logger.warn(String.format("{md:%s} failed", moduleName));

				updateLogger.setReason(InquilyCode.UPDATE_FATAL_SYSMAN_ROLEBACKFAILEDFORDEPLOY);

				String log = updateLogger.getLogComponent();
				updateLogger.setMessage(String.format("%s\r\n=====\r\nExtract failed, Rollback failed. {md:%s}", log, moduleName));
				updateLogger.setReasonException(lastException);

				return false;
			}
			return true;
		}

		public ExtractionRollback(final String moduleName, final Path backupModulePath, final Path currentModulePath) {
			this.moduleName = moduleName;
			this.backupModulePath = backupModulePath;
			this.currentModulePath = currentModulePath;
		}
	}

	/**
	 * rollback logic for the case when app boot failed.
	 */
	private static class AppBootRollback implements UndoOperation {
		private static AppLogger logger = new AppLogger(AppBootRollback.class);
		private final String moduleName;
		private final Path backupModulePath;
		private final Path currentModulePath;

		public boolean undo(final LoggingUtil updateLogger) {

			logger.info(String.format("{md:%s} start", moduleName));
			try {
				FileUtils.deleteDirectory(currentModulePath.toFile());
			}
			catch (IOException e) {
				logger.warn(String.format(
						"{md:%s} delete extracted directory failed. we ignore this error.",
						moduleName));
			}

			// Same steps as ExtractionRollback, except that a failed copy records the app-boot
			// fatal code.
			if (Files.exists(backupModulePath)) {
				Exception lastException = forceCopyDirectory(
						backupModulePath.toFile(), currentModulePath.toFile());

				if (lastException != null) {
					logger.warn(String.format("{md:%s} failed", moduleName));

					updateLogger.setReason(InquilyCode.UPDATE_FATAL_SYSMAN_ROLEBACKFAILEDFORAPPBOOT);

					String log = updateLogger.getLogComponent();
					updateLogger.setMessage(String.format("%s\r\n=====\r\nApp start up failed, Rollback failed. {md:%s}", log, moduleName));
					updateLogger.setReasonException(lastException);

					return false;
				}
			}
			else {
				logger.info(String.format("{md:%s} no backup in %s (as new module)",
						moduleName, backupModulePath.toString()));
			}
			return true;
		}

		public AppBootRollback(final String moduleName, final Path backupModulePath, final Path currentModulePath) {
			this.moduleName = moduleName;
			this.backupModulePath = backupModulePath;
			this.currentModulePath = currentModulePath;
		}
	}

	/**
	 * @return the last {@link IOException} thrown while copying a file.
	 *         Return value is not null if copying a file failed.
	 */
	private static Exception forceCopyDirectory(File srcDir, File destDir) {

		// A plain file sitting where the directory belongs is removed so a directory can take its
		// place.
		if (destDir.exists() && !destDir.isDirectory()) {
			destDir.delete();
		}

		if (!destDir.exists()) {
			destDir.mkdirs();
		}

		// When the target still is not a directory nothing can be copied, which is a failure.
		if (!destDir.isDirectory()) {
			return new IOException("cannot make directory " + destDir);
		}

		Exception lastException = null;
		// listFiles returns null when srcDir is not a readable directory; then nothing is copied
		// and, unless the directory step failed, null is returned.
		File[] srcFiles = srcDir.listFiles();

		if (srcFiles != null) {
			for (File srcFile : srcFiles) {
				File dstFile = new File(destDir, srcFile.getName());
				if (srcFile.isDirectory()) {
					// Copying continues after a failure in a subtree or file, so as much as
					// possible is restored; only the most recent exception is reported.
					Exception subException = forceCopyDirectory(srcFile, dstFile);
					if (subException != null) {
						lastException = subException;
					}
				} else {
					try {
						FileUtils.copyFile(srcFile, dstFile);
					}
					catch (IOException e) {
						lastException = e;
					}
				}
			}
		}
		// The destination keeps the source directory's modification time after its contents have
		// been copied.
		destDir.setLastModified(srcDir.lastModified());

		return lastException;
	}
}
