// STAND-IN: signature of the native PDF engine (com.sydanor.pdf.core), which can't be had here.
// pdfbox writes the signature (byte range, /Contents); the detached PKCS#7 is made from the PFX
// through the library's PKCS7Sign, or by the library's IAppPDFView.pdfSignature callback.
package com.sydanor.pdf.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;

import com.almetix.iapppdf.signature.PKCS7Sign;

public class SPSignature {
	private final SPField field;
	private String name;

	SPSignature(SPField field) {
		this.field = field;
	}

	/** The signer's name written into the signature. */
	public void setName(String name) {
		this.name = name;
	}

	/** Signs with the PFX's key (SHA-256 with RSA) and saves to path ("" = the document's file). 0 = done. */
	public long signSave(String path, byte[] pfx, String password) {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new ByteArrayInputStream(pfx), password.toCharArray());
			for (final String alias : Collections.list(ks.aliases())) {
				if (!ks.isKeyEntry(alias))
					continue;
				final PrivateKey key = (PrivateKey) ks.getKey(alias, password.toCharArray());
				final Certificate[] chain = ks.getCertificateChain(alias);
				return field.fields.doc.sign(field, name, path, new SignatureInterface() {
					public byte[] sign(InputStream content) throws IOException {
						try {
							return pkcs7(IOUtils.toByteArray(content), key, chain);
						} catch (Exception e) {
							throw new IOException(e);
						}
					}
				}, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Signs through the library's callbacks, as the engine does: IAppPDFView.getPDFSignatureLength()
	 * bytes are reserved and IAppPDFView.pdfSignature(data) gives the PKCS#7 over the byte range.
	 */
	public long signSavePKCS7(String path, String reason) {
		try {
			Class<?> view = Class.forName("com.almetix.iapppdf.ui.viewer.IAppPDFView");
			final Method signer = view.getMethod("pdfSignature", byte[].class);
			int size = (Integer) view.getMethod("getPDFSignatureLength").invoke(null);
			return field.fields.doc.sign(field, name, path, new SignatureInterface() {
				public byte[] sign(InputStream content) throws IOException {
					try {
						return (byte[]) signer.invoke(null, (Object) IOUtils.toByteArray(content));
					} catch (Exception e) {
						throw new IOException(e);
					}
				}
			}, size);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/** Detached SignedData without signed attributes: the signature is over the data itself. */
	private static byte[] pkcs7(byte[] data, PrivateKey key, Certificate[] chain) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(key);
		s.update(data);
		PKCS7Sign p7 = new PKCS7Sign(chain, "SHA256", null);
		p7.setExternalDigest(s.sign(), null, "RSA");
		return p7.getEncodedPKCS7();
	}

	public void free() {
	}

	private PDSignature signature() {
		COSBase v = field.field.getCOSObject().getDictionaryObject(COSName.V);
		return v instanceof COSDictionary ? new PDSignature((COSDictionary) v) : null;
	}

	/** "" while the field is unsigned. */
	public String getSubFilter() {
		PDSignature s = signature();
		return s == null || s.getSubFilter() == null ? "" : s.getSubFilter();
	}

	public int[] getByteRange() {
		PDSignature s = signature();
		return s == null ? new int[0] : s.getByteRange();
	}

	/** The PKCS#7 in /Contents without the zero padding after it (whole when its length is indefinite). */
	public byte[] getSignatureContent() {
		PDSignature s = signature();
		byte[] c = s == null ? new byte[0] : s.getContents();
		if (c.length < 2 || c[1] == (byte) 0x80)
			return c;
		int len = c[1] & 0xff, head = 2;
		if (len > 0x80) {
			head += len & 0x7f;
			len = 0;
			for (int i = 2; i < head; i++)
				len = len << 8 | (c[i] & 0xff);
		}
		return Arrays.copyOf(c, Math.min(c.length, head + len));
	}

	/** The file's bytes in the (offset, length) pairs of range. */
	public byte[] getByteFromRange(int[] range, String file) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] all = Files.readAllBytes(new File(file).toPath());
			for (int i = 0; i + 1 < range.length; i += 2)
				out.write(all, range[i], range[i + 1]);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}
}
