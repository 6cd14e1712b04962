/*
 * Exercises the inherited api's long connection with this test registered as its
 * FileSocketReadyCallback. The two counters record how often the file socket became ready and how
 * often getting the OAuth token failed. The tests check socket state across open and close, upload
 * two parts and read them back by MD5 receipt, and check that a wrong password fails the
 * connection.
 */
package com.zendatro.API;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendatro.LongConn.FileSocketReadyCallback;
import com.zendatro.LongConn.SOCKETSTATE;
import com.zendatro.requestParam.FileEnum;
import com.zendatro.requestParam.UploadParam;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;

public class LongConnectionTest extends CloudCase implements FileSocketReadyCallback {
	/**
	 * JUnit 4 makes a new instance for each test method, so both counts start at 0 in every test
	 * and the exact-count asserts hold.
	 */
	int ready;
	int tokenFailed;

	@Override
	public void onFileSocketReady() {
		ready++;
	}
	@Override
	public void onGetOauthTokenFailed() {
		tokenFailed++;
	}

	@Test
	public void commandSocketOpensAndCloses() {
		api.registerLongConnectionCallback(this);
		assertTrue(api.initLongConnection(0));
		assertEquals(SOCKETSTATE.OPEN, api.isSocketClosed());
		api.closeCmdSocket();
		assertEquals(SOCKETSTATE.CLOSED, api.isSocketClosed());
		assertTrue(api.initLongConnection(0));
		api.closeLongConnection();
		assertEquals(SOCKETSTATE.CLOSED, api.isSocketClosed());
	}

	@Test
	public void fileUploadedOverTheFileSocketCanBeDownloaded() throws Exception {
		api.registerLongConnectionCallback(this);
		assertTrue(api.initLongConnection(0));
		UploadParam param = new UploadParam();
		param.fn = "clip.bin";
		api.beginFileUpload(param);
		// beginFileUpload must have fired onFileSocketReady exactly once by the time it returns.
		assertEquals(1, ready);
		api.writeFile("part one, ".getBytes("UTF-8"));
		api.writeFile("part two".getBytes("UTF-8"));
		api.endFileUpload();
		byte[] file = "part one, part two".getBytes("UTF-8");
		// The receipt is the MD5 of the joined parts as 32 lowercase hex digits. Signum 1 reads
		// the digest as unsigned, and %032x keeps leading zeros, so a digest starting 0x0a gives
		// "0a...".
		String receipt = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(file)));
		assertArrayEquals(file, api.download(FileTransferTest.downloadParam(receipt, FileEnum.PRIVATEFILE)));
	}

	@Test
	public void wrongPasswordFailsTheLongConnection() {
		CSSApi wrong = new CSSApi(context, KEY, SECRET, USER, "wrong");
		wrong.registerLongConnectionCallback(this);
		assertFalse(wrong.initLongConnection(0));
		assertEquals(1, tokenFailed);
	}
}
