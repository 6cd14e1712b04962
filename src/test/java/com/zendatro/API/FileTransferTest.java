package com.zendatro.API;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.zendatro.requestParam.DownloadParam;
import com.zendatro.requestParam.FileEnum;
import com.zendatro.requestParam.UploadParam;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

public class FileTransferTest extends CloudCase {

	@Test
	public void fileTokenGivesTokenAndUser() throws Exception {
		JSONObject tk = api.getFileTK("cam", "c1", "a.jpg", "0", null, "0");
		assertFalse(tk.getString("tk").isEmpty());
		assertEquals(USER, tk.getString("by"));
	}

	@Test
	public void uploadFileThenDownloadFile() throws Exception {
		byte[] file = "first file".getBytes("UTF-8");
		String[] resp = api.uploadFile("cam", "c1", "a.txt", "0", file);
		assertEquals("200", resp[0]);
		String receipt = new JSONObject(resp[1]).getString("r");
		// The receipt from the upload is what names the file for this download.
		assertArrayEquals(file, api.downloadFile("cam", "c1", receipt, "a.txt", "0"));
	}

	@Test
	public void uploadThenDownloadSharedAndPrivate() throws Exception {
		// SHAREDFILE and PRIVATEFILE each go through the same upload and download.
		for (FileEnum share : FileEnum.values()) {
			byte[] file = ("kind " + share).getBytes("UTF-8");
			assertArrayEquals(file, api.download(downloadParam(upload(share, file), share)));
		}
	}

	@Test
	public void multiFileDownloadGivesBothInOrder() throws Exception {
		byte[] one = "one".getBytes("UTF-8");
		byte[] two = "second".getBytes("UTF-8");
		ArrayList<DownloadParam> list = new ArrayList<DownloadParam>();
		list.add(downloadParam(upload(FileEnum.SHAREDFILE, one), FileEnum.SHAREDFILE));
		list.add(downloadParam(upload(FileEnum.PRIVATEFILE, two), FileEnum.PRIVATEFILE));
		JSONObject tk = api.downloadMultiFileTK(list);
		HashMap<String, String> query = new HashMap<String, String>();
		query.put("tk", tk.getString("tk"));
		query.put("by", tk.getString("by"));
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		for (byte[] file : Arrays.asList(one, two)) {
			// writeInt writes the length as 4 big-endian bytes, so "one" is framed as 00 00 00 03
			// followed by its 3 bytes.
			new DataOutputStream(expected).writeInt(file.length);
			expected.write(file);
		}
		assertArrayEquals(expected.toByteArray(), api.downloadMultiFile(query));
		// An empty list gives no token, only null.
		assertNull(api.downloadMultiFileTK(new ArrayList<DownloadParam>()));
	}

	private String upload(FileEnum share, byte[] file) throws Exception {
		UploadParam param = new UploadParam();
		param.devType = "cam";
		param.deviId = "c1";
		// The device and file name match those in downloadParam, so each download asks for the
		// file that was uploaded.
		param.fn = "f.bin";
		param.share = share;
		param.usage = "photo";
		String[] resp = api.upload(param, file);
		assertEquals("200", resp[0]);
		return new JSONObject(resp[1]).getString("r");
	}
	static DownloadParam downloadParam(String receipt, FileEnum share) {
		DownloadParam param = new DownloadParam();
		param.devType = "cam";
		param.deviId = "c1";
		param.fn = "f.bin";
		param.share = share;
		param.r = receipt;
		return param;
	}
}
