package com.zendatro.requestParam;

/** A file to download: the device, the file name, shared or private, the receipt r of its upload, and the optional src. */
public class DownloadParam {
	public String devType;
	public String deviId;
	public String fn;
	public FileEnum share;
	/**
	 * r is the receipt from the upload's response.
	 */
	public String r;
	public String src;
}
