package com.zendatro.requestParam;

/** A file to upload: the device, the file name, shared or private, and the optional usage and src. */
public class UploadParam {
	public String devType;
	public String deviId;
	/**
	 * fn goes into the long connection's request line, so it must contain no space or newline.
	 */
	public String fn;
	public FileEnum share;
	public String usage;
	public String src;
}
