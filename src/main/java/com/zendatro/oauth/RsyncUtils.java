package com.zendatro.oauth;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * rsync-style sync: the block checksums of one side, the delta of a file against them, and the rebuild of a file from
 * its base and a delta. A delta is a run of entries: BLOCK and the index of the other side's block, or LITERAL, a
 * length and that many bytes.
 */
public class RsyncUtils {
	private static final int BLOCK = 0;
	private static final int LITERAL = 1;

	/** {repo, share, bs, r: the weak checksum of each whole block, md5: the MD5 hex of each}, lists comma-separated. */
	public static HashMap<String, String> gen_hashmap(String repo, byte[] data, int bs, int share) {
		StringBuilder weak = new StringBuilder();
		StringBuilder strong = new StringBuilder();
		// Only whole blocks get a checksum. For example, 10 bytes with bs 4 give blocks at 0 and
		// 4, and bytes 8 and 9 get none. A bs of 0 or less gives empty lists.
		for (int start = 0; bs > 0 && start + bs <= data.length; start += bs) {
			if (start > 0) {
				weak.append(',');
				strong.append(',');
			}
			weak.append(weakSum(data, start, bs));
			strong.append(md5(data, start, bs));
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("repo", repo);
		map.put("share", String.valueOf(share));
		map.put("bs", String.valueOf(bs));
		map.put("r", weak.toString());
		map.put("md5", strong.toString());
		return map;
	}

	/** The delta of data against the other side's checksums (bs, r, md5). */
	public static byte[] produce_asm(byte[] data, HashMap<String, String> sums) {
		// bs must be the one the checksums were made with, because block indexes are counted in
		// it.
		int bs = Integer.parseInt(sums.get("bs"));
		String[] strong = sums.get("md5").split(",");
		HashMap<Integer, ArrayList<Integer>> blocks = new HashMap<Integer, ArrayList<Integer>>();
		String[] weak = sums.get("r").split(",");
		// "".split(",") gives [""], so an empty r means no blocks. Equal weak sums keep every
		// index, in order.
		for (int i = 0; bs > 0 && i < weak.length && !weak[i].isEmpty(); i++) {
			Integer sum = Integer.valueOf(weak[i]);
			if (!blocks.containsKey(sum)) {
				blocks.put(sum, new ArrayList<Integer>());
			}
			blocks.get(sum).add(i);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream delta = new DataOutputStream(bytes);
		try {
			int pos = 0;
			int literal = 0;
			int sum = 0;
			boolean fresh = true;
			while (bs > 0 && pos + bs <= data.length) {
				if (fresh) {
					sum = weakSum(data, pos, bs);
				}
				// A weak-sum hit is confirmed by MD5. The first index whose MD5 matches wins.
				int block = match(blocks.get(sum), strong, data, pos, bs);
				if (block >= 0) {
					// The bytes passed over since the last match go out as one literal, ahead of
					// the block.
					writeLiteral(delta, data, literal, pos);
					delta.writeByte(BLOCK);
					delta.writeInt(block);
					pos += bs;
					literal = pos;
					fresh = true;
				} else {
					// Roll the sum one byte on: take out data[pos] and add data[pos + bs]. At the
					// last window there is no next byte, so the sum is left as it is and pos++
					// ends the loop.
					if (pos + bs < data.length) {
						int out = data[pos] & 0xff;
						// a' = a - out + in, and b' = b - bs*out + a'. For bytes 1,2,3 with bs 2:
						// the sum at 0 is a=3, b=4. Rolling gives a=5, b=7, the same as weakSum at
						// 1.
						int a = ((sum & 0xffff) - out + (data[pos + bs] & 0xff)) & 0xffff;
						int b = ((sum >>> 16) - bs * out + a) & 0xffff;
						// Both halves are kept mod 65536, as in weakSum, where b << 16 drops b's
						// higher bits.
						sum = a | (b << 16);
					}
					pos++;
					fresh = false;
				}
			}
			// The tail after the last match, including any short final part, goes out as one
			// literal.
			writeLiteral(delta, data, literal, data.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bytes.toByteArray();
	}

	/** The new file: base's blocks of size bs and the literal bytes, in the delta's order. */
	public static byte[] generateNewFile(byte[] base, byte[] delta, int bs) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(delta));
		try {
			// available() on a byte-array stream is the number of bytes left, so the loop stops
			// exactly at the end of the delta.
			while (in.available() > 0) {
				if (in.readByte() == BLOCK) {
					// A BLOCK copies base from index*bs for bs bytes. base must hold that whole
					// block, and bs must match the delta's.
					out.write(base, in.readInt() * bs, bs);
				} else {
					// Any tag other than BLOCK is read as a literal: a 4-byte big-endian length,
					// then the bytes.
					byte[] literal = new byte[in.readInt()];
					in.readFully(literal);
					out.write(literal);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	/**
	 * Gives -1 when no block shares the weak sum, or none of them matches by MD5.
	 */
	private static int match(ArrayList<Integer> candidates, String[] strong, byte[] data, int pos, int bs) {
		if (candidates != null) {
			String sum = md5(data, pos, bs);
			for (Integer block : candidates) {
				if (sum.equals(strong[block])) {
					return block;
				}
			}
		}
		return -1;
	}
	private static void writeLiteral(DataOutputStream delta, byte[] data, int from, int to) throws IOException {
		if (to > from) {
			delta.writeByte(LITERAL);
			delta.writeInt(to - from);
			delta.write(data, from, to - from);
		}
	}
	/** The rolling checksum: a, the sum of the bytes, in the low 16 bits; b, each byte times its distance from the end, above. */
	private static int weakSum(byte[] data, int start, int bs) {
		int a = 0;
		int b = 0;
		for (int i = 0; i < bs; i++) {
			a += data[start + i] & 0xff;
			b += (bs - i) * (data[start + i] & 0xff);
		}
		// For bytes 1,2 with bs 2: a=3, b=2*1+1*2=4, so the sum is 3 | 4<<16 = 262147.
		return (a & 0xffff) | (b << 16);
	}
	private static String md5(byte[] data, int start, int length) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(data, start, length);
			// %032x keeps the leading zeros that BigInteger drops, so every hex string is 32
			// chars.
			return String.format("%032x", new BigInteger(1, digest.digest()));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}
}
