// STAND-IN: document of the native PDF engine (com.sydanor.pdf.core), a renderer that can't be had here.
// Plain: pdfbox reads and writes the file; pages "render" as blank white bitmaps.
package com.sydanor.pdf.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collections;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

public class SPDocument {
	PDDocument pd;
	SPPages pages;
	boolean modified;
	private SPFields fields;
	private String path;
	private byte[] src; // the file as opened or last written
	private String password = "";
	private long verifyResult;

	/** 0 = opened, 2 = a password is needed (see authenticate), 1 = unreadable file, 3 = not a PDF. */
	public long open(String path) {
		close();
		this.path = path;
		try {
			return load(Files.readAllBytes(new File(path).toPath()), "");
		} catch (IOException e) {
			return 1;
		}
	}

	public long open(byte[] data) {
		close();
		return load(data, "");
	}

	/** The fonts matter only to rendering, which the stand-in does not do. */
	public long openWithFont(String path, String[] fontPaths) {
		return open(path);
	}

	public boolean authenticate(String password) {
		return pd == null && src != null && load(src, password) == 0;
	}

	private long load(byte[] data, String pwd) {
		src = data;
		try {
			pd = PDDocument.load(data, pwd);
		} catch (InvalidPasswordException e) {
			return 2;
		} catch (IOException e) {
			return 3;
		}
		password = pwd;
		modified = false;
		pages = new SPPages(this);
		fields = new SPFields(this);
		return 0;
	}

	public void close() {
		try {
			if (pd != null)
				pd.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		pd = null;
		pages = null;
		fields = null;
		path = null;
		src = null;
		modified = false;
	}

	public long save() {
		return path == null ? -1 : saveAs(path);
	}

	/** An unchanged document is written back byte for byte, so its signatures stay valid. */
	public long saveAs(String path) {
		try {
			byte[] out = bytes();
			write(path, out);
			src = out;
			modified = false;
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * The document as a file. pdfbox saves an opened encrypted document only under a protection
	 * policy (here its password as user and owner password), and it encrypts the strings in place
	 * while saving, so an encrypted document is read again afterwards.
	 */
	private byte[] bytes() throws IOException {
		if (!modified)
			return src;
		if (pd.isEncrypted() && !pd.isAllSecurityToBeRemoved())
			protect(password);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		pd.save(b);
		if (pd.isEncrypted()) {
			pd.close();
			load(b.toByteArray(), password);
			modified = true;
		}
		return b.toByteArray();
	}

	private static void write(String path, byte[] data) throws IOException {
		FileOutputStream o = new FileOutputStream(path);
		try {
			o.write(data);
		} finally {
			o.close();
		}
	}

	public boolean isModified() {
		return modified;
	}

	public String getFileName() {
		return path;
	}

	/** Takes effect when the document is saved; the password opens it as user and owner. */
	public boolean encryptionDocument(String password) {
		try {
			protect(password);
			this.password = password;
			modified = true;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void protect(String password) throws IOException {
		StandardProtectionPolicy policy = new StandardProtectionPolicy(password, password, new AccessPermission());
		policy.setEncryptionKeyLength(128);
		pd.protect(policy);
	}

	public void decryptionDocument() {
		pd.setAllSecurityToBeRemoved(true);
		modified = true;
	}

	public SPBookmark getBookmarks() {
		PDDocumentOutline outline = pd.getDocumentCatalog().getDocumentOutline();
		return outline == null ? null : SPBookmark.of(pd, outline.getFirstChild());
	}

	public void insertBlankPage(float width, float height, int rotate, int index) {
		PDPage page = new PDPage(new PDRectangle(width, height));
		page.setRotation(rotate);
		if (index < pd.getNumberOfPages())
			pd.getPages().insertBefore(page, pd.getPage(index));
		else
			pd.addPage(page);
		pages.list.add(Math.min(index, pages.list.size()), new SPPage(this, page));
		modified = true;
	}

	/** A blank white bitmap of the requested size: the stand-in draws no page content. */
	public Bitmap renderPageToBitmap(int page, float zoom, Rect rect) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, rect.width()), Math.max(1, rect.height()), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		return bitmap;
	}

	/**
	 * Opens the PFX with the JDK's KeyStore. Returns the certificate's subject CN; getVerifyResult then
	 * gives 0, 1 (no certificate in the data) or 2 (wrong password).
	 */
	public String verifyCertByePassword(byte[] pfx, String password) {
		verifyResult = 1;
		if (pfx == null || pfx.length == 0)
			return "";
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new ByteArrayInputStream(pfx), password.toCharArray());
			for (String alias : Collections.list(ks.aliases())) {
				if (ks.isKeyEntry(alias)) {
					verifyResult = 0;
					String dn = ((X509Certificate) ks.getCertificate(alias)).getSubjectX500Principal().getName();
					for (String part : dn.split(","))
						if (part.startsWith("CN="))
							return part.substring(3);
					return dn;
				}
			}
		} catch (IOException e) {
			if (e.getCause() instanceof UnrecoverableKeyException || String.valueOf(e.getMessage()).contains("password"))
				verifyResult = 2;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public long getVerifyResult() {
		return verifyResult;
	}

	public SPPages getPages() {
		return pages;
	}

	public SPRect getPageBounds(int page, SPBoxEnum box) {
		return pages.getPage(page).getBounds(box);
	}

	public int getPageRotate(int page) {
		return pd.getPage(page).getRotation();
	}

	public SPFields getFields() {
		return fields;
	}

	/** The stand-in never renders in the background. */
	public boolean isRendering() {
		return false;
	}

	/** Nothing is cached from rendering, so there is nothing to redo after a page changed. */
	public void refreshPage(int page, boolean b) {
	}

	public void refreshPageNotFree(int page, boolean b) {
	}

	SPAnnotation annotationOf(Object dict) {
		for (SPPage p : pages.list)
			for (SPAnnotation a : p.annots())
				if (a.dict == dict)
					return a;
		return null;
	}

	/**
	 * Signs the field: the current state is written out, the signature added to that as an
	 * incremental update (pdfbox reserves `size` bytes for the PKCS#7 that `signer` makes over the
	 * byte range), the result written to `out` (the document's own file when empty) and, when that
	 * is the document's file, opened again.
	 */
	long sign(SPField field, String name, String out, SignatureInterface signer, int size) {
		if (out == null || out.length() == 0)
			out = path;
		if (out == null)
			return -1;
		PDDocument d = null;
		try {
			d = PDDocument.load(bytes(), password);
			PDSignature sig = new PDSignature();
			sig.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			sig.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			sig.setName(name);
			sig.setSignDate(Calendar.getInstance());
			PDSignatureField f = (PDSignatureField) d.getDocumentCatalog().getAcroForm().getField(field.getName());
			f.getCOSObject().setItem(COSName.V, sig);
			// without a visible-signature template pdfbox makes the widget invisible (rect 0 0 0 0, empty
			// appearance): the rect and appearance the caller gave are put back
			COSDictionary widget = f.getWidgets().get(0).getCOSObject();
			COSBase rect = widget.getItem(COSName.RECT), ap = widget.getItem(COSName.AP);
			SignatureOptions options = new SignatureOptions();
			options.setPreferredSignatureSize(size);
			d.addSignature(sig, signer, options);
			widget.setItem(COSName.RECT, rect);
			if (ap != null)
				widget.setItem(COSName.AP, ap);
			ByteArrayOutputStream signed = new ByteArrayOutputStream();
			d.saveIncremental(signed);
			options.close();
			write(out, signed.toByteArray());
			if (out.equals(path)) {
				pd.close();
				load(signed.toByteArray(), password);
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			try {
				if (d != null)
					d.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
