/*
 * Replaces the sysman folder under a given directory with the contents of a zip, keeping a copy in
 * sysman_bk. The old copy is deleted and the backup is taken before the live folder is removed. If
 * extraction fails, the partly written folder is swapped back from the backup. Each failure sets a
 * reason on the caller's LoggingUtil and returns false, and the caller then reports it.
 */
package com.velralio.device.log.downloader.service;

import com.velralio.device.log.downloader.common.util.LoggingUtil;
import com.velralio.device.log.downloader.common.util.ZipUtil;
import com.velralio.device.log.downloader.data.InquilyCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

public class ModuleDeployer {
	
	public static final String NAME_SYSMAN_BK = "sysman_bk";
	public static final String NAME_SYSMAN = "sysman";
	
	/**
	 * 既存のsysmanをsysman_bkに退避し、sysmanを更新する。解凍失敗時はsysman_bkから復元する。
	 * @param sysmanZip
	 * @param updateDestDir
	 * @param loggingUtil
	 * @return true:更新成功 / false:更新失敗
	 */
	public static boolean updateSysman(File sysmanZip, File updateDestDir, LoggingUtil loggingUtil){
		Path sysmanBkPath = Paths.get(updateDestDir.getAbsolutePath(),NAME_SYSMAN_BK);
		Path sysmanPath = Paths.get(updateDestDir.getAbsolutePath(),NAME_SYSMAN);
		try{
			// Any old backup is removed first, so the copy below holds only the current sysman.
			FileUtils.deleteDirectory(sysmanBkPath.toFile());
		} catch(IOException e){
			loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_DEPLOYSYSTEM);
			loggingUtil.setMessage("can not delete sysman_bk folder. ");
			loggingUtil.setReasonException(e);
			return false;
		}
		
		try{
			// The backup must be complete before sysman is deleted; if this copy fails, the method
			// stops and sysman is left untouched.
			FileUtils.copyDirectory(sysmanPath.toFile(), sysmanBkPath.toFile());
		} catch(IOException e){
			loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_DEPLOYSYSTEM);
			loggingUtil.setMessage("can not copy sysman_bk folder. ");
			loggingUtil.setReasonException(e);
			return false;
		}
		
		try{
			FileUtils.deleteDirectory(sysmanPath.toFile());
		} catch(IOException e){
			loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_DEPLOYSYSTEM);
			loggingUtil.setMessage("can not delete sysman folder. ");
			loggingUtil.setReasonException(e);
			return false;
		}
		
		try(InputStream is = new FileInputStream(sysmanZip)){
			// The folder is recreated empty so that the archive is unpacked into a fresh sysman.
			Files.createDirectories(sysmanPath);
			ZipUtil.openZipFile(sysmanPath, is);
		} catch (IOException | IllegalStateException e){
			loggingUtil.setReason(InquilyCode.ERROR_DOWNLOAD_DEPLOYSYSTEM);
			loggingUtil.setMessage("can not decompress new version sysman zip. ");
			loggingUtil.setReasonException(e);
			try{
				// Partly extracted files are removed before the backup is copied back, so the
				// restored folder matches the old version.
				FileUtils.deleteDirectory(sysmanPath.toFile());
				FileUtils.copyDirectory(sysmanBkPath.toFile(), sysmanPath.toFile());
			} catch (IOException e2){
				// The reason is raised to the fatal code because sysman may now be missing or
				// incomplete.
				loggingUtil.setReason(InquilyCode.FATAL_DOWNLOAD_RESTORESYSMAN);
				loggingUtil.setMessage("can not copy new version sysman folder and fail to restore. ");
				loggingUtil.setReasonException(e2);
			}
			return false;
		}
		return true;
	}
}
