/*
 * Builds and parses unified log file names of the form
 * logtype_shopid_devtype_devid_datetime_uuid.log, and derives S3 key names and time-zone
 * information from them. Subclasses fill the four instance fields through settingParams, often via
 * separateDevLogFilename for device file names shaped devtype_devid_datetime_rest. createFileName
 * then joins those fields with the shop ID read from SignInfoRepository. That repository reference
 * is static and shared by all instances, and it is filled lazily by initialize. Static helpers
 * split unified names through separateUnifiedFilename, which checks for six parts and a 17-digit
 * date-time.
 */
package com.velralio.device.log.collector.file;

import com.velralio.device.log.collector.MainApplication;
import com.velralio.device.log.collector.common.util.EncryptUtil;
import com.velralio.device.log.collector.data.model.TimestampConvertInfoModel;
import com.velralio.device.log.collector.data.repository.SignInfoRepository;
import com.velralio.device.log.collector.webui.controller.AppLogger;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.Getter;
import lombok.NonNull;

/**
 * 統一ログファイル名を生成するクラス（FileNameCreatorの抽象クラス）
 * <p>統一ログのファイル名生成に必要な情報(LogType, DevType, SerialNo, Datetime)を保持し、
 * 統一ログファイル名を生成する。
 * <p>各項目の設定は派生クラスのsettingParamsで行う。
 * <p>項目が不足していたり値が誤っていても是正は行われないため、呼び出し側で事前に確認する。
 *
 */
public abstract class FileNameCreator {

	/** ログクラス */
	private static AppLogger logger = new AppLogger(FileNameCreator.class);

	/** ログタイプ */
	@Getter
	private String logtype = null;
	/** デバイス種別 */
	@Getter
	private String devicetype = null;
	/** デバイス識別子 (シリアル番号) */
	@Getter
	private String serialNo = null;
	/** 日時情報 (ミリ秒まで含む「yyyyMMddHHmmssSSS」形式) */
	@Getter
	private String datetime = null;


	/**
	 * ShopID未登録時にファイル名のShopID項目へ設定するキーワード
	 */
	private static final String KEYWORD_SHOPID = "SHOPID";

	/** 未検出のデバイスIDに付与するDevIdのキーワード */
	protected static final String KEYWORD_DEVICENO = "UNKNOWN";

	/** 1秒未満の時刻にパディングするための固定文字列 */
	protected static final String KEYWORD_MILLISEC_PADDING = "000";

	/**
	 * SerialNoのヘッダ抽出用パターン。
	 * <p>書式は4文字+ハイフン+6文字。
	 */
	protected static final Pattern serialNoTypeACCheckPattern = Pattern.compile("^(.{4})-.{6}$");

	/** 汎用シリアル文字列のヘッダ抽出の長さ */
	protected static final int SERIALNO_TYPEE_HEADER_LENGTH = 3;

	/** 統一ログファイル名のパラメータ配置。ログタイプ */
	private static final int UNIFILENAME_INDEX_LOGTYPE = 0;
	/** 統一ログファイル名のパラメータ配置。デバイス種別 */
	private static final int UNIFILENAME_INDEX_DEVTYPE = 2;
	/** 統一ログファイル名のパラメータ配置。デバイス識別子 */
	private static final int UNIFILENAME_INDEX_SERIALNO = 3;
	/** 統一ログファイル名のパラメータ配置。日時情報 */
	private static final int UNIFILENAME_INDEX_DATETIME = 4;
	/** 統一ログファイル名のパラメータ数。パターンチェックで使用。 */
	private static final int UNIFILENAME_INDEX_COUNT = 6;
	/** 統一ログファイル名の日時項目の書式 */
	public static final String UNIFILENAME_DATETIME_FORMAT = "yyyyMMddHHmmssSSS"; // 17 length

	/**
	 * S3キー名のプレフィックス区切り文字
	 */
	private static final String S3_PREFIX_DELIMITER = "/";

	/** ユーザの登録情報管理クラスのインスタンス */
	private static SignInfoRepository signInfoRepo = null;

	/**
	 * A 14-digit, second-precision format used for the UTC and offset conversions. The 17-digit
	 * unified value has its last three millisecond digits cut off before it is parsed with this.
	 */
	private static final DateTimeFormatter DTF = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");


	/**
	 * 統一ログファイルの項目区切り文字
	 */
	private static final String SEPARATOR = "_";

	/**
	 * デバイスログファイル名のパラメータ数。セパレータで区切れば「4」。
	 */
	private static final int PARTS_NUM_DEVLOG_FILENAME = 4;

	/**
	 * デバイスログファイル名の日時項目文字数。「yyyyMMddHHmmss」形式の14が期待値。
	 */
	protected static final int PARTS_LENGTH_DEVLOG_DATETIME = 14;

	/**
	 * デバイスログファイルの日時項目のパターン
	 */
	private static final Pattern datetimePattern =
			Pattern.compile("^[0-9]{" + PARTS_LENGTH_DEVLOG_DATETIME + "}$");

	/**
	 * 統一ログファイル名の日時項目のパターン
	 */
	private static final Pattern datetimePatternForUniFilename =
			Pattern.compile("^[0-9]{" + UNIFILENAME_DATETIME_FORMAT.length() + "}$");


	/**
	 * 生成に必要なメンバの初期化処理
	 */
	public static void initialize() {
		// ユーザ登録情報インスタンスを取得
		signInfoRepo = MainApplication.getSignInfoInstance();
	}


	/**
	 * 保持している各項目をクリアする。
	 */
	public void clean() {
		// After reset, a createFileName call made without new settings writes the text "null" for
		// each of these parts.
		logtype = null;
		devicetype = null;
		serialNo = null;
		datetime = null;
	}

	/**
	 * シリアル番号が確定しているかどうかを判定するメソッド
	 * @return true:確定済み false:SerialNoが未設定または"UNKNOWN"
	 */
	public boolean isOrigin() {
		// A serial set from the default KEYWORD_DEVICENO counts as unconfirmed, the same as no
		// serial at all.
		if ( serialNo == null) {
			return false;
		}
		if (KEYWORD_DEVICENO.equals(serialNo)) {
			return false;
		} else {
			return true;
		}
	}


	/**
	 * 統一ログファイル名の各項目を設定する抽象メソッド
	 * @param parameters 各実装クラスでの項目設定に必要なパラメータ
	 */
	 abstract void settingParams(@NonNull String... parameters);


	/**
	 * 統一ログファイル名を生成する
	 * <p>ファイル名を構成する要素群を「_」で接続し、UUIDと拡張子を付与して統一ログファイル名とする。
	 * @param originFileName 元のファイル名(ログ出力用)
	 * @return 統一ログファイル名
	 */
	public String createFileName(final String originFileName) {

		// 登録情報インスタンス取得
		if (signInfoRepo == null) {
			// The lazy fetch covers calls made before initialize; every instance and every static
			// helper uses this one reference.
			initialize();
		}

		// ShopIDを取得。未登録の場合は規定文字列「SHOPID」、登録済みの場合は復号した値を使う
		String shopID = signInfoRepo.getShopID();
		// The stored shop ID is decrypted on every call. When none is registered, the placeholder
		// SHOPID is written, which updateShopID can later replace.
		shopID = (shopID == null ) ? KEYWORD_SHOPID : EncryptUtil.decrypt(shopID);

		StringBuffer sb = new StringBuffer();

		// ファイル名の編集
		// [統一ログ書式]
		// <logtype>_<shopid>_<devtype>_<devid>_<datetime>_<uuid>.log
		sb.append(this.logtype);
		sb.append(SEPARATOR);
		sb.append(shopID);
		sb.append(SEPARATOR);
		sb.append(this.devicetype);
		sb.append(SEPARATOR);
		sb.append(this.serialNo);
		sb.append(SEPARATOR);
		sb.append(this.datetime);
		sb.append(SEPARATOR);
		// A fresh random UUID on each call keeps two names built from the same fields apart.
		sb.append(UUID.randomUUID().toString());
		sb.append(".log");

		// ログ
		logger.debug("log file name rename [" + originFileName + "] to [" + sb.toString() + "]");

		// ここで、統一ログファイル名に必須項目が揃っているかのチェックは実装されていないので注意！
		return sb.toString();
	}


	/**
	 * 統一ログファイル名のShopID項目(「SHOPID」)を登録済みのShopIDへ置き換える
	 *
	 * @param oldFileName 置き換え対象の統一ログファイル名
	 * @return ShopID更新後の統一ログファイル名。ShopID未登録の場合はnull
	 */
	public static String updateShopID(@NonNull String oldFileName) {

		// 登録情報インスタンス取得
		if (signInfoRepo == null) {
			initialize();
		}
		String newFileName = null;

		// ShopIDを取得。登録済みの場合は復号した値で置き換える
		String shopID = signInfoRepo.getShopID();

		// Null is returned only when no shop ID is registered. A name whose shop part is already a
		// real ID comes back unchanged but non-null.
		if (shopID != null) {
			// replaceFirst reads its first argument as a regular expression, but "_SHOPID_" has no
			// special characters, so the first occurrence of that literal is replaced.
			newFileName = oldFileName.replaceFirst(
					SEPARATOR+KEYWORD_SHOPID+SEPARATOR, SEPARATOR+EncryptUtil.decrypt(shopID)+SEPARATOR);
		}

		// [統一ログ書式]
		// <logtype>_<shopid>_<devtype>_<devid>_<datetime>_<uuid>.log
		return newFileName;
	}

	/**
	 * 日時のタイムスタンプ生成
	 * @return 日時のタイムスタンプ
	 */
	public static String getTimestamp() {
		// A new SimpleDateFormat is built on each call rather than sharing one, because that class
		// is not thread-safe. The result uses the default time zone and has 17 digits, including
		// milliseconds.
		SimpleDateFormat sdf = new SimpleDateFormat(UNIFILENAME_DATETIME_FORMAT);
		return sdf.format(Calendar.getInstance().getTime());
	}

	/**
	 * シリアルNoからヘッダ部を取得する。
	 * <p>「4文字-6文字」形式の場合は先頭4文字、それ以外は先頭3文字をヘッダとする。
	 * @param serialNo シリアルNo文字列
	 * @return ヘッダ部文字列
	 */
	public static String getHeader(@NonNull String serialNo) {

		// 「4文字-6文字」形式は先頭4文字がヘッダとなる。
		Matcher matcher = serialNoTypeACCheckPattern.matcher(serialNo);
		// find on the anchored pattern requires the whole string to match, so "ABCD-123456" gives
		// "ABCD". Any other form falls through to the first three characters, and a serial shorter
		// than three characters throws StringIndexOutOfBoundsException there.
		if(matcher.find()) {
			return new String(matcher.group(1));
		}

		// それ以外は先頭3文字をヘッダとする。
		return new String(serialNo.substring(0, SERIALNO_TYPEE_HEADER_LENGTH));
	}
	/**
	 * デバイスログファイル名({@code <devtype>_<devid>_<datetime>_<任意>})を分解し、各項目を設定する。
	 * <p>要素数が4でない場合、または日時チェック指定時に日時項目が14桁の数字でない場合は、
	 * 既定のデバイス種別・デバイス識別子と現在日時を設定する。
	 * @param inputFileName デバイスログファイル名
	 * @param defaultDevType 形式不一致時に設定するデバイス種別
	 * @param defaultDevId 形式不一致時に設定するデバイス識別子
	 * @param withCheckDatetime 日時項目の書式チェックを行うか
	 * @return 既定値で代替した場合true
	 */
	public boolean separateDevLogFilename(final String inputFileName,
			final String defaultDevType, final String defaultDevId, boolean withCheckDatetime) {

		boolean makeSubstituteName = false;
		String[] parts = null;

		if (inputFileName != null) {
			// split drops trailing empty strings, so a name ending in "_" yields fewer parts. For
			// example, "DEV_SN_12345678901234_x.log" gives four parts.
			parts = inputFileName.split(SEPARATOR);
		}

		// CASE:ファイル名なし
		if (parts == null) {
			makeSubstituteName = true;
		} else {

			// CASE:構成要素数が正パターンと違ったパターン
			if (parts.length != PARTS_NUM_DEVLOG_FILENAME) {
				makeSubstituteName = true;
			} else {
				if (withCheckDatetime) {
					// CASE:日時部だけ誤っているケースも除外する
					if (!datetimePattern.matcher(parts[PARTS_NUM_DEVLOG_FILENAME - 2]).find()) {
						makeSubstituteName = true;
					}
				}
			}
		}

		if (makeSubstituteName) {

			// デフォルトのファイル名構成要素をセットする
			setDevicetype(defaultDevType);
			setSerialNo(defaultDevId);

			// 入力のログファイル名と独立したシステム日時をセットする。
			setDatetime(
					getTimestamp());

			return makeSubstituteName;
		}

		// ファイル名の各要素をセットする
		setDevicetype(parts[0]);
		setSerialNo(parts[1]);
		// The 14 seconds digits plus "000" give the 17-digit millisecond form used in unified
		// names, so "12345678901234" becomes "12345678901234000".
		setDatetime(parts[PARTS_NUM_DEVLOG_FILENAME - 2] + KEYWORD_MILLISEC_PADDING);

		return makeSubstituteName;

	}


	/**
	 * 統一ログファイル名からS3キー名を生成する
	 * <p>統一ログファイル名として分解できない場合は、デバイス種別・シリアルを「UNKNOWN」、日時を現在日時とする。
	 * @param inputFileName 統一ログファイル名
	 * @return S3キー名
	 */
	public static String createS3KeynameFromUnifiedFilename(final String inputFileName) {

		boolean makeSubstituteName = false;
		List<String> parts = new ArrayList<>();
		String keyname = "";

		// ファイル名を分解してS3キー名を生成する
		makeSubstituteName = !separateUnifiedFilename(inputFileName, parts);
		// A name that does not split as a unified name is kept as the last key segment under
		// model=UNKNOWN and serial=UNKNOWN, dated by the current time.
		if(makeSubstituteName) {
			keyname =
					createS3KeyName("UNKNOWN", getTimestamp(), "UNKNOWN", inputFileName);
		} else {
			// Indices 2, 4 and 3 pick devtype, datetime and serial out of the six parts.
			keyname =
					createS3KeyName(parts.get(UNIFILENAME_INDEX_DEVTYPE), parts.get(UNIFILENAME_INDEX_DATETIME),
							parts.get(UNIFILENAME_INDEX_SERIALNO), inputFileName);
		}

		return keyname;
	}

	/**
	 * 統一ログファイル名の構成要素のチェック
	 * <p>区切り文字「_」で分解し、要素数が6であり、日時項目が17桁の数字であることを確認する。
	 * <p>確認パターンの決まりは以下
	 * <table>
	 * <caption>統一ログ分解仕様</caption>
	 * <tr><th>項目内容</th><th>例</th></tr>
	 * <tr><td>6要素以外</td><td>✖</td></tr>
	 * <tr><td>6要素 + 日時要素不整合</td><td>✖</td></tr>
	 * <tr><td>6要素 + 日時要素整合</td><td>○</td></tr>
	 * </table>
	 *
	 * @param inputFileName 分割対象となるファイル名文字列
	 * @param output 分割した要素を順に格納するリスト
	 * @return true 期待通りに分割できた
	 */
	private static boolean separateUnifiedFilename(
			@NonNull final String inputFileName, List<String> output) {
		boolean isExpectSeparation = true;

		String[] parts = null;

		try {
			parts = inputFileName.split(SEPARATOR);
		} catch (PatternSyntaxException e) {
			isExpectSeparation = false;
			return isExpectSeparation;
		}

		if (parts == null) {
			isExpectSeparation = false;
			return isExpectSeparation;
		}

		// Exactly six parts are required. The UUID uses hyphens, so a well-formed name splits into
		// logtype, shopid, devtype, devid, datetime and uuid.log. Any underscore inside a field
		// changes the count and fails the check.
		if (parts.length != UNIFILENAME_INDEX_COUNT) {
			isExpectSeparation = false;

		} else {

			// 日時項目のパターンチェック
			if (!datetimePatternForUniFilename.matcher(
					parts[UNIFILENAME_INDEX_DATETIME]).find()) {
				// Index 4 must be exactly 17 digits, matching UNIFILENAME_DATETIME_FORMAT.
				isExpectSeparation = false;
				return isExpectSeparation;
			}
		}

		// output is filled only on success, so callers see nothing added on failure. Items are
		// appended, so a non-empty list passed in keeps its old items first and grows past six.
		if (isExpectSeparation) {
			// 分割した要素を新しい文字列として格納する
			for (String item: parts) {
				output.add(new String(item));
			}
		}

		return isExpectSeparation;
	}



	/**
	 * S3キー名を生成する
	 * <p>書式: model=&lt;devtype&gt;/year=&lt;yyyy&gt;/month=&lt;MM&gt;/day=&lt;dd&gt;/serial=&lt;devid&gt;/&lt;targetName&gt;
	 * @param devicetype デバイス種別
	 * @param datetime 日時文字列(先頭8文字がyyyyMMdd)
	 * @param serialNo デバイス識別子
	 * @param targetName ファイル名
	 * @return S3キー名
	 */
	private static String createS3KeyName(
			final String devicetype, final String datetime,
			final String serialNo, final String targetName) {

		StringBuffer sb = new StringBuffer();

		// model=<devtype>/year=<datetime.substring(0,4)>/month=<datetime.substring(4,6)>/day=<datetime.substring(6,8)>/serial=<devid>/<targetName>
		sb.append("model="); // add header(1)
		sb.append(devicetype);
		sb.append(S3_PREFIX_DELIMITER); // #dir
		sb.append("year="); // add header(2)
		// Positions 0 to 4, 4 to 6 and 6 to 8 take year, month and day from the leading yyyyMMdd.
		// For example, "yyyyMMddHHmmssSSS" with device D and serial S gives
		// model=D/year=yyyy/month=MM/day=dd/serial=S/name. A datetime shorter than eight
		// characters throws StringIndexOutOfBoundsException.
		sb.append(new String(datetime.substring(0, 4)));
		sb.append(S3_PREFIX_DELIMITER); // #dir
		sb.append("month="); // add header(3)
		sb.append(new String(datetime.substring(4, 6)));
		sb.append(S3_PREFIX_DELIMITER); // #dir
		sb.append("day="); // add header(4)
		sb.append(new String(datetime.substring(6, 8)));
		sb.append(S3_PREFIX_DELIMITER); // #dir
		sb.append("serial="); // add header(5)
		sb.append(serialNo);
		sb.append(S3_PREFIX_DELIMITER); // #dir
		sb.append(targetName);

		// ログ
		logger.debug("convert S3 upload key name [" + targetName + "] to [" + sb.toString() + "]");

		return sb.toString();
	}


	/**
	 * S3キー名からプレフィックスを除いた末端のファイル名を取得する。
	 * @param key S3キー名
	 * @return 末端のファイル名。要素が無い場合は空文字
	 */
	public static String trimPrefix(final String key) {
		// For example, "model=A/year=yyyy/x.log" gives "x.log", and a key without "/" is returned
		// whole. The empty result happens only when split yields no elements, as with a key made
		// only of slashes.
		String[] prefixArray = key.split(S3_PREFIX_DELIMITER);

		if (prefixArray.length > 0) {
			// 末端文字列がファイル名
			return new String(prefixArray[prefixArray.length -1]);
		}

		return "";
	}


	// ----------------------------UTC正時刻変換----------------------------

	/**
	 * UTCの14桁(yyyyMMddHHmmss)の日時文字列を、システムのタイムゾーンの日時文字列へ変換する
	 * @param utcStr UTCの日時文字列
	 * @return ローカル時刻の日時文字列(yyyyMMddHHmmss)
	 * @throws DateTimeParseException 日時文字列の解析に失敗した場合
	 */
	public static String UTC2LocalDateTime(String utcStr) throws DateTimeParseException {

		// Parses the 14 digits as a UTC wall-clock time and shifts that instant into the JVM
		// default zone. For example, with a UTC+9 default, 120000 in the time part becomes 210000,
		// and daylight-saving rules for that date apply.
		LocalDateTime ldtUTC = LocalDateTime.parse(utcStr, DTF);
		ZonedDateTime zdtUTC = ZonedDateTime.of(ldtUTC, ZoneId.of("UTC"));
		ZonedDateTime zdtLocal = zdtUTC.withZoneSameInstant(ZonedDateTime.now().getZone());

		return zdtLocal.format(DTF);
	}

	/**
	 * ローカル日時における、システムのタイムゾーンのオフセットを算出する
	 * @param ldtStr ローカル日時文字列(yyyyMMddHHmmss)
	 * @return オフセット文字列
	 * @throws DateTimeParseException 日時文字列の解析に失敗した場合
	 */
	public static String getOffsetFromLocalDateTime(String ldtStr) throws DateTimeParseException {

		LocalDateTime ldt = LocalDateTime.parse(ldtStr, DTF);
		// Interprets the time in the default zone and returns the offset in force at that moment,
		// such as "+09:00", or "Z" for UTC. Times on either side of a daylight-saving change can
		// therefore give different offsets.
		ZonedDateTime zdt = ZonedDateTime.of(ldt, ZonedDateTime.now().getZone());

		return zdt.getOffset().toString();
	}

	/**
	 * 統一ログファイル名の日時項目から、システムのタイムゾーンのオフセットを取得する
	 * @param filename 統一ログファイル名
	 * @return オフセット。正しく取り出せなかった時は現在のオフセット
	 */
	public static String getOffsetFromUnifiedFilename(String filename) {

		List<String> partsList = new ArrayList<>();
		boolean checkResult = separateUnifiedFilename(filename, partsList);

		String offset = null;
		if (checkResult && partsList.size() == UNIFILENAME_INDEX_COUNT) {
			try {
				// Only the first 14 of the 17 digits are used, dropping the milliseconds. Any
				// parse failure or unsplittable name falls back to the offset of the current
				// moment.
				offset = getOffsetFromLocalDateTime(
						partsList.get(UNIFILENAME_INDEX_DATETIME).substring(0, PARTS_LENGTH_DEVLOG_DATETIME));
			} catch (DateTimeParseException e) {
				offset = ZonedDateTime.now().getOffset().toString();
			}
		} else {
			offset = ZonedDateTime.now().getOffset().toString();
		}

		return offset;
	}

	/**
	 * 統一ログファイル名のログタイプ・デバイス種別がタイムスタンプ補正の対象であるか判定する。
	 * @param filename 統一ログファイル名
	 * @param timestampSpecification タイムスタンプ補正設定
	 * @return 補正対象か否か。統一ログファイル名として分解できない場合はnull
	 */
	public static Boolean checkTimestampLoglineFromUnifiedFilename(String filename, TimestampConvertInfoModel timestampSpecification) {

		// logtype, devtype判定のため統一ログファイル名として分離を行う
		List<String> partsList = new ArrayList<>();
		boolean checkResult = separateUnifiedFilename(filename, partsList);

		if (checkResult && partsList.size() == UNIFILENAME_INDEX_COUNT) {

			// Indices 0 and 2 give logtype and devtype. A null return, as opposed to false, tells
			// the caller the name did not parse.
			return timestampSpecification.isTargetOfConverting(
					partsList.get(UNIFILENAME_INDEX_LOGTYPE), partsList.get(UNIFILENAME_INDEX_DEVTYPE));
		}

		return null;
	}


	public void setLogtype(final String logtype) {
	    this.logtype = logtype;
	}
	public void setDevicetype(final String devicetype) {
	    this.devicetype = devicetype;
	}

	public void setSerialNo(final String serialNo) {
	    this.serialNo = serialNo;
	}

	public void setDatetime(final String datetime) {
		this.datetime = datetime;
	}


    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof FileNameCreator)) return false;
        FileNameCreator other = (FileNameCreator) o;
        // canEqual lets a subclass that overrides it refuse equality with this class, which keeps
        // equals symmetric. Only the four name fields are compared.
        if (!other.canEqual(this)) return false;
        Object this$logtype = this.getLogtype();
        Object other$logtype = other.getLogtype();
        if (this$logtype == null ? other$logtype != null : !this$logtype.equals(other$logtype)) return false;
        Object this$devicetype = this.getDevicetype();
        Object other$devicetype = other.getDevicetype();
        if (this$devicetype == null ? other$devicetype != null : !this$devicetype.equals(other$devicetype)) return false;
        Object this$SerialNo = this.getSerialNo();
        Object other$SerialNo = other.getSerialNo();
        if (this$SerialNo == null ? other$SerialNo != null : !this$SerialNo.equals(other$SerialNo)) return false;
        Object this$datetime = this.getDatetime();
        Object other$datetime = other.getDatetime();
        if (this$datetime == null ? other$datetime != null : !this$datetime.equals(other$datetime)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof FileNameCreator;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, with 59 as the multiplier and 43 for null, so
        // objects that are equal get equal hash codes.
        final int PRIME = 59;
        int result = 1;
        final Object $logtype = this.getLogtype();
        result = result * PRIME + ($logtype == null ? 43 : $logtype.hashCode());
        final Object $devicetype = this.getDevicetype();
        result = result * PRIME + ($devicetype == null ? 43 : $devicetype.hashCode());
        final Object $SerialNo = this.getSerialNo();
        result = result * PRIME + ($SerialNo == null ? 43 : $SerialNo.hashCode());
        final Object $datetime = this.getDatetime();
        result = result * PRIME + ($datetime == null ? 43 : $datetime.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "FileNameCreator(logtype=" + this.getLogtype() + ", devicetype=" + this.getDevicetype() + ", serialNo=" + this.getSerialNo() + ", datetime=" + this.getDatetime() + ")";
    }
}
