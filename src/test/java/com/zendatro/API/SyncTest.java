/*
 * Checks syncing a repo to and from the server, and the RsyncUtils delta functions on their own.
 * Repos get reproducible pseudo-random content and a copy with five bytes inserted mid-file. Each
 * is pushed and pulled back through synchronous and callback-answered calls. Refused requests are
 * matched to their statuses, and a delta against block sums of the old bytes must be small and
 * rebuild the new file.
 */
package com.zendatro.API;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendatro.oauth.RsyncUtils;

import java.util.Arrays;

import org.junit.Test;

public class SyncTest extends CloudCase {

	/**
	 * The same size and seed always give the same bytes.
	 */
	static byte[] content(int size, int seed) {
		byte[] data = new byte[size];
		new java.util.Random(seed).nextBytes(data);
		return data;
	}
	/**
	 * Inserts "EDIT!" at the midpoint and shifts the second half right: for 3000 bytes the result
	 * has 3005, old[1500..2999] lands at 1505..3004 and the edit fills 1500..1504.
	 */
	static byte[] changedInTheMiddle(byte[] old) {
		byte[] data = Arrays.copyOf(old, old.length + 5);
		System.arraycopy(old, old.length / 2, data, old.length / 2 + 5, old.length - old.length / 2);
		System.arraycopy("EDIT!".getBytes(), 0, data, old.length / 2, 5);
		return data;
	}

	@Test
	public void syncToThenSyncFromGivesTheServersContent() {
		byte[] first = content(3000, 1);
		assertTrue(api.syncToServer("box", "b1", "notes", "my notes", first, 0, true).getResp());
		assertArrayEquals(first, api.syncFromServer("box", "b1", "notes", null, 0, true).getResp());
		byte[] second = changedInTheMiddle(first);
		assertTrue(api.syncToServer("box", "b1", "notes", "my notes", second, 0, true).getResp());
		// Here the local copy passed is the first content rather than null, and the result must
		// still equal the second.
		CSSResult<Integer, byte[]> from = api.syncFromServer("box", "b1", "notes", first, 0, true);
		assertEquals(200, (int) from.getStatus());
		assertArrayEquals(second, from.getResp());
	}

	@Test
	public void asyncSyncsAnswerThroughTheCallback() throws Exception {
		byte[] file = content(100, 2);
		// With false as the last argument the answer comes through the callback, which
		// nextResult() yields as a name and a CSSResult.
		api.syncToServer("box", "b2", "log", "log", file, 1, false);
		Object[] to = nextResult();
		assertEquals("syncTo", to[0]);
		assertEquals(true, ((CSSResult<?, ?>) to[1]).getResp());
		assertArrayEquals(file, api.syncFromServer("box", "b2", "log", null, 1, true).getResp());
		api.syncFromServer("box", "b2", "log", new byte[0], 1, false);
		Object[] from = nextResult();
		assertEquals("syncFrom", from[0]);
		assertArrayEquals(file, (byte[]) ((CSSResult<?, ?>) from[1]).getResp());
	}

	@Test
	public void refusedSyncs() {
		assertEquals(404, (int) api.syncToServer("box", "b1", "notes", null, new byte[1], 0, true).getStatus());
		assertEquals(400, (int) api.syncToServer("box", "b1", "", "alias", new byte[1], 0, true).getStatus());
		assertEquals(404, (int) api.syncFromServer("box", "b1", "", null, 0, true).getStatus());
	}

	@Test
	public void deltaOfAMiddleChangeIsSmallAndRebuildsTheFile() {
		byte[] old = content(30000, 3);
		byte[] changed = changedInTheMiddle(old);
		// The same block size, old.length / 3 = 10000, goes to gen_hashmap and generateNewFile.
		// With five bytes inserted near offset 15000, the delta must stay under 30005 / 2 = 15002
		// bytes.
		byte[] delta = RsyncUtils.produce_asm(changed, RsyncUtils.gen_hashmap("r", old, old.length / 3, 0));
		assertTrue(delta.length < changed.length / 2);
		assertArrayEquals(changed, RsyncUtils.generateNewFile(old, delta, old.length / 3));
	}
}
