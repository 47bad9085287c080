package com.sydanor.pdf.core.kgsignature;

import java.io.ByteArrayOutputStream;

/**
 * Base64 over a settable table: character 0 of the table is the padding, characters 1 to 64 are the
 * digits. The default table is the standard one.
 */
public class KGBase64 {
	private String table = "=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public void setBase64Table(String table) {
		this.table = table;
	}

	public String encode(byte[] data) {
		StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			int n = Math.min(3, data.length - i);
			int v = (data[i] & 0xff) << 16 | (n > 1 ? (data[i + 1] & 0xff) << 8 : 0) | (n > 2 ? data[i + 2] & 0xff : 0);
			for (int k = 0; k < 4; k++)
				sb.append(k <= n ? table.charAt(1 + (v >> (18 - 6 * k) & 63)) : table.charAt(0));
		}
		return sb.toString();
	}

	/** Characters outside the table are skipped; the padding ends the data. */
	public byte[] decode(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3 / 4);
		int v = 0, bits = 0;
		for (byte b : data) {
			int d = table.indexOf(b & 0xff);
			if (d == 0)
				break;
			if (d < 0)
				continue;
			v = v << 6 | (d - 1);
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out.write(v >> bits & 0xff);
			}
		}
		return out.toByteArray();
	}
}
