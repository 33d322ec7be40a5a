/*
 * Holds one bookmark record: a file path, its bare file name, a character code, a key name and two
 * flags, plus a sequence number drawn from a counter shared by all instances. The full constructor
 * derives readFileName from the path. getId stays null until createId has run.
 */
package com.velralio.device.log.collector.data.model;

import com.velralio.device.log.collector.data.repository.GeneratableId;

import java.io.File;

public class BookmarkModel implements ModelBase<Long>,GeneratableId {
	/**
	 * Next sequence number to hand out. createId consumes it and resetId overwrites it, so after
	 * resetId(5L) the next createId assigns 5 and leaves the counter at 6.
	 */
	private static Long id = 0L;

	private Long sequenceNo;
	private String readFileName     = null;
	private String filePath         = null;
	private String charCode         = null;
	private String keynameForAWS    = null;
	private boolean needSendFlg     = true;
	private boolean done            = false;

	public BookmarkModel(){

	}

	public BookmarkModel(final String filePath,final String charCode,final String keynameForAWS,boolean sendflg,boolean done)
	{
		// Only getName is used, which takes the last path segment: a path ending in logs/app.log
		// gives app.log.
		File file=new File(filePath);
		this.filePath         = filePath;
		this.readFileName     = file.getName();
		this.charCode         = charCode;
		this.keynameForAWS    = keynameForAWS;
		this.needSendFlg      = sendflg;
		this.done				= done;
	}


	@Override
	public synchronized void createId()
	{
		this.sequenceNo = BookmarkModel.id;
		BookmarkModel.id++;
	}

	@Override
	public Long getId()
	{
		return this.sequenceNo;
	}

	public static void resetId(Long reset)
	{
		BookmarkModel.id = reset;
	}

	public Long getSequenceNo() {
		return sequenceNo;
	}
	public void setSequenceNo(final Long sequenceNo) {
		this.sequenceNo = sequenceNo;
	}
	public String getReadFileName() {
		return readFileName;
	}
	public void setReadFileName(final String readFileName) {
		this.readFileName = readFileName;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(final String filePath) {
		this.filePath = filePath;
	}
	public String getCharCode() {
		return charCode;
	}
	public void setCharCode(final String charCode) {
		this.charCode = charCode;
	}
	public String getKeynameForAWS() {
		return keynameForAWS;
	}
	public void setKeynameForAWS(final String keynameForAWS) {
		this.keynameForAWS = keynameForAWS;
	}
	public boolean isNeedSendFlg() {
		return needSendFlg;
	}
	public void setNeedSendFlg(final boolean needSendFlg) {
		this.needSendFlg = needSendFlg;
	}
	public boolean isDone() {
		return done;
	}

	public void setDone(final boolean done) {
		this.done = done;
	}

}
