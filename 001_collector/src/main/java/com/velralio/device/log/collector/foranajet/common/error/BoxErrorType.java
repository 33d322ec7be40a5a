package com.velralio.device.log.collector.foranajet.common.error;

/**
 * Codes are grouped by range, for example 10xx, 11xx and 39xx. Each one must be unique, because
 * search() returns the first match.
 */
public enum BoxErrorType {
 	/**
 	 *  low memory.
 	 */
 	LOW_MEMORY(1001, "Low Memory.", ErrorLevel.LEVEL_B),

 	/**
 	 *  not found box id.
 	 */
 	NOT_FOUND_BOX_ID(1002, "Not Found Box ID.", ErrorLevel.LEVEL_A),

 	/**
 	 *  failed to start up application.
 	 */
 	FAILED_TO_START_UP_APPLICATION(1003, "Failed to start up application.", ErrorLevel.LEVEL_A),

 	/**
 	 *  failed to load native library.
 	 */
 	FAILED_TO_LOAD_NATIVE_LIBRARY(1004, "Failed to Load Native Library.", ErrorLevel.LEVEL_A),

 	/**
 	 *  native library is not initialized.
 	 */
 	NATIVE_LIBRARY_IS_NOT_INITIALIZED(1005, "Native Library is not Initialized.", ErrorLevel.LEVEL_A),

 	/**
 	 *  failed to set of data to native library.
 	 */
 	FAILED_TO_SET_OF_DATA_TO_NATIVE_LIBRARY(1006, "Failed to set of data to Native Library.", ErrorLevel.LEVEL_A),

 	/**
 	 *  not found property file.
 	 */
 	NOT_FOUND_PROPERTY_FILE(1007, "Not found property file.", ErrorLevel.LEVEL_A),

 	/**
 	 *  not found property element.
 	 */
 	NOT_FOUND_PROPERTY_ELEMENT(1008, "Not found property element.", ErrorLevel.LEVEL_A),

 	/**
 	 *  illegal property value.
 	 */
 	ILLEGAL_PROPERTY_VALUE(1009, "Illegal property value.", ErrorLevel.LEVEL_A),

 	/**
 	 *  user name or password is none.
 	 */
 	USERNAME_OR_PASSWORD_NONE(1101, "User name or password is none.", ErrorLevel.LEVEL_A),

 	/**
 	 *  URL is bad format.
 	 */
 	URL_FORMAT_ERROR(1102, "URL is Bad Format.", ErrorLevel.LEVEL_A),

 	/**
 	 *  unknown user.
 	 */
 	UNKNOWN_USER(1103, "Unknown User.", ErrorLevel.LEVEL_C),

 	/**
 	 *  bad account role.
 	 */
 	BAD_ACCOUNT_ROLE(1104, "Bad Account Role.", ErrorLevel.LEVEL_C),

 	/**
 	 *  zip file none.
 	 */
 	FWUPDATE_ZIP_FILE_NONE(1105, "Zip file is none.", ErrorLevel.LEVEL_C),

 	/**
 	 *  firmware update unzip error.
 	 */
 	FWUPDATE_UNZIP_ERROR(1106, "Firm update unzip error.", ErrorLevel.LEVEL_C),

 	/**
 	 *  image file copy error.
 	 */
 	FWUPDATE_IMAGE_COPY_ERROR(1107, "Image file copy error.", ErrorLevel.LEVEL_C),

 	/**
 	 *  network settings update failure error.
 	 */
 	NTINFO_UPDATE_ERROR(1108, "Network settings update error.", ErrorLevel.LEVEL_C),

 	/**
 	 *  already box registered.
 	 */
 	ALREADY_BOX_REGISTERED(1201, "Already Box Registered.", ErrorLevel.LEVEL_C),

 	/**
 	 *  box registration in progress.
 	 */
 	BOX_REGISTRATION_IN(1202, "Box Registration in.", ErrorLevel.LEVEL_C),
 	
 	/**
 	 *  box log type is none.
 	 */
 	BOXLOG_TYPE_NONE(1401, "Box log type is none.", ErrorLevel.LEVEL_A),

 	/**
 	 *  ConcurrentMap to Json parse failure error.
 	 */
 	MAP_TO_JSON_PARSE_ERROR(1501, "ConcurrentMap to Json parse error.", ErrorLevel.LEVEL_A),

 	/**
 	 *  temp file creation failure error for flush.
 	 */
 	TEMP_FILE_CREATE_ERROR(1502, "Temp file create error for flush.", ErrorLevel.LEVEL_A),

 	/**
 	 *  file write failure error or file save failure error.
 	 */
 	FILE_WRITE_OR_SAVE_ERROR(1503, "File write or file save error.", ErrorLevel.LEVEL_A),

 	/**
 	 *  file load recovery failure.
 	 */
 	FILE_LOAD_RECOVERY_ERROR(1504, "File load recovery error.", ErrorLevel.LEVEL_A),

 	/**
 	 *  service start up failed.
 	 */
 	START_FAILURE(3301, "Start failure.", ErrorLevel.LEVEL_C),

 	/**
 	 *  service stop failed.
 	 */
 	STOP_FAILURE(3302, "Stop failure.", ErrorLevel.LEVEL_C),

 	/**
 	 *  SP request failed.
 	 */
 	SP_REQUEST_FAILURE(3303, "Sp request failure.", ErrorLevel.LEVEL_C),

 	/**
 	 *  callback function about response definition failure.
 	 */
 	NO_RESPONSE_CALLBACK_FUNCTION(3304, "No response callback function.", ErrorLevel.LEVEL_C),

 	/**
 	 *  unknown response definition failure.
 	 */
 	UNKNOWN_RESPONSE_DEFINITION(3305, "Unknown response definition.", ErrorLevel.LEVEL_C),

 	/**
 	 *  write failure of response.
 	 */
 	WRITE_ERROR_OF_RESPONSE(3306, "Write failure of resonse.", ErrorLevel.LEVEL_C),
 	
 	/**
 	 * 
 	 * For JNI ErrorCode
 	 *  
 	 */
 	JNI_ERRORCODE_START_NG(3901, "", ErrorLevel.LEVEL_C),
 	JNI_ERRORCODE_REGISTERED_NG(3902, "", ErrorLevel.LEVEL_C),
 	JNI_ERRORCODE_MEMORY_NG(3903, "", ErrorLevel.LEVEL_C),                    
 	JNI_ERRORCODE_SENDLOG_NG(3904, "", ErrorLevel.LEVEL_C),                         
 	JNI_ERRORCODE_REQEST_DL_NG(3905, "", ErrorLevel.LEVEL_C),                        
 	JNI_ERRORCODE_UPDATE_BOX_NG(3906, "", ErrorLevel.LEVEL_C),
 	DEF_DUMMY(3907, "", ErrorLevel.LEVEL_C),
 	DEF_DUMMY2(3908, "", ErrorLevel.LEVEL_C);
 	
 	private int code;
 	private String msg;
 	private ErrorLevel errorLevel;

 	BoxErrorType(int code, String msg, ErrorLevel errorLevel) {
 		this.code = code;
 		this.msg = msg;
 		this.errorLevel = errorLevel;
 	}

 	public int getCode() {
 		return this.code;
 	}

 	public String getMsg() {
 		return msg;
 	}
 	
 	public ErrorLevel getErrorLevel(){
 		return errorLevel;
 	}
 	
 	/**
 	 * Linear scan over all values. Returns null for an unknown code, so callers must check the
 	 * result.
 	 */
 	public static BoxErrorType search(int code) {
 		for(BoxErrorType et : BoxErrorType.values()) {
 			if(et.code == code) {
 				return et;
 			}
 		}
 		return null;
 	}

}
