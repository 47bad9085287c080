// STAND-IN: annotation of the native PDF engine (com.sydanor.pdf.core), which can't be had here.
// Every property is a key of the annotation's PDF dictionary (through pdfbox), so it is saved and read back.
package com.sydanor.pdf.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

import android.graphics.Bitmap;

public class SPAnnotation {
	public enum Image_Type {
		JPEG, PNG
	}

	public enum Appearance_Type {
		STANDARD, SIG
	}

	/** /Subtype names in SPAnnotSubtype order. */
	static final List<String> NAMES = Arrays.asList("Text", "Link", "FreeText", "Line", "Square", "Circle", "Polygon",
			"PolyLine", "Highlight", "Underline", "Squiggly", "StrikeOut", "Stamp", "Caret", "Ink", "Popup",
			"FileAttachment", "Sound", "Movie", "Widget");

	final SPPage page;
	final COSDictionary dict;

	SPAnnotation(SPPage page, COSDictionary dict) {
		this.page = page;
		this.dict = dict;
	}

	private void put(String key, COSBase value) {
		dict.setItem(COSName.getPDFName(key), value);
		dict.setString(COSName.M, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		page.doc.modified = true;
	}

	private void put(String key, String value) {
		put(key, value == null ? null : new COSString(value));
	}

	private String str(String key) {
		return dict.getString(key, "");
	}

	int flags() {
		return dict.getInt(COSName.F, 0);
	}

	private void flag(int bit, boolean on) {
		put("F", COSInteger.get(on ? flags() | bit : flags() & ~bit));
	}

	/** The SPAnnotSubtype ordinal of the /Subtype. */
	public int getType() {
		int i = NAMES.indexOf(dict.getNameAsString(COSName.SUBTYPE));
		return i < 0 ? SPAnnotSubtype.SP_ANNOT_UNKNOWN.ordinal() : i;
	}

	public String getSubtype() {
		return dict.getNameAsString(COSName.SUBTYPE, "");
	}

	public int getPageIndex() {
		return page.index();
	}

	public SPRect getRect() {
		return rect(dict);
	}

	static SPRect rect(COSDictionary d) {
		COSArray a = d.getCOSArray(COSName.RECT);
		PDRectangle r = a == null ? new PDRectangle() : new PDRectangle(a);
		return new SPRect(r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY());
	}

	public void setRect(float[] rect) {
		COSArray a = new COSArray();
		a.setFloatArray(rect);
		put("Rect", a);
	}

	/** The next annotation on the same page, or null. */
	public SPAnnotation getNext() {
		int i = page.annots().indexOf(this);
		return i < 0 || i + 1 >= page.annots().size() ? null : page.annots().get(i + 1);
	}

	/** The stand-in has no object numbers before a save; this tells annotations apart the same way. */
	public int getObjNumber() {
		return System.identityHashCode(dict);
	}

	public String getUniqueName() {
		return str("NM");
	}

	public void setUniqueName(String name) {
		put("NM", name);
	}

	public String getAnnotID() {
		return str("AnnotID");
	}

	public void setAnnotID(String id) {
		put("AnnotID", id);
	}

	public String getAnnotBatchID() {
		return str("KGBatchID");
	}

	public String getTitle() {
		return str("T");
	}

	public void setTitle(String title) {
		put("T", title);
	}

	public String getCreationDate() {
		return str("CreationDate");
	}

	public void setCreationDate(String date) {
		put("CreationDate", date);
	}

	public String getModifiedDate() {
		return str("M");
	}

	public String getContents() {
		return str("Contents");
	}

	public void setContents(String contents) {
		put("Contents", contents);
	}

	public String getAnnotInfo() {
		return str("AnnotInfo");
	}

	public void setAnnotInfo(String info) {
		put("AnnotInfo", info);
	}

	public boolean isReadOnly() {
		return (flags() & 64) != 0;
	}

	public void setReadOnly(boolean readOnly) {
		flag(64, readOnly);
	}

	public boolean isLocked() {
		return (flags() & 128) != 0;
	}

	public void setInvisible(boolean invisible) {
		flag(2, invisible);
	}

	public void setRotation(int rotation) {
		put("Rotate", COSInteger.get(rotation));
	}

	public void setBorderWidth(float width) {
		COSArray a = new COSArray();
		a.setFloatArray(new float[] { 0, 0, width });
		put("Border", a);
	}

	public void setColor(float[] color) {
		COSArray a = new COSArray();
		a.setFloatArray(color);
		put("C", a);
	}

	public void setBlendMode(String mode) {
		put("BM", COSName.getPDFName(mode));
	}

	/** Font size and r g b colour, read from /DA. */
	private float[] da() {
		float[] v = { 12, 0, 0, 0 };
		String[] t = str("DA").trim().split("\\s+");
		try {
			for (int i = 0; i < t.length; i++) {
				if (t[i].equals("Tf") && i > 0)
					v[0] = Float.parseFloat(t[i - 1]);
				if (t[i].equals("rg") && i > 2)
					for (int k = 0; k < 3; k++)
						v[k + 1] = Float.parseFloat(t[i - 3 + k]);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return v;
	}

	private void setDa(float[] v) {
		put("DA", "/Helv " + v[0] + " Tf " + v[1] + " " + v[2] + " " + v[3] + " rg");
	}

	public void setFontColor(float r, float g, float b) {
		float[] v = da();
		v[1] = r;
		v[2] = g;
		v[3] = b;
		setDa(v);
	}

	public void setFontSize(float size) {
		float[] v = da();
		v[0] = size;
		setDa(v);
	}

	/** An Android colour (0xAARRGGBB). */
	public int getFontColor() {
		float[] v = da();
		return 0xFF000000 | Math.round(v[1] * 255) << 16 | Math.round(v[2] * 255) << 8 | Math.round(v[3] * 255);
	}

	public float getFontSize() {
		return da()[0];
	}

	/** Layout and editing state of free text matter only to drawing, which the stand-in does not do. */
	public void setFreeTextLineFeed(int lineFeed) {
	}

	public void setEditTextStatus(boolean editing) {
	}

	/** Appearances are only those given through the set...Ap/Appearance calls; none is built. */
	public void updateAppearance() {
	}

	/** deletePenNearPoint already rewrote the appearance. */
	public void updatePenPoint() {
	}

	/** Makes `content` the normal appearance, a form over bbox. */
	private PDAppearanceStream ap(PDRectangle bbox, byte[] content) throws IOException {
		PDAppearanceStream s = new PDAppearanceStream(page.doc.pd);
		s.setBBox(bbox);
		OutputStream o = s.getCOSObject().createOutputStream(COSName.FLATE_DECODE);
		o.write(content);
		o.close();
		PDAppearanceDictionary d = new PDAppearanceDictionary();
		d.setNormalAppearance(s);
		put("AP", d.getCOSObject());
		return s;
	}

	/** The image file (its type read from its bytes; the library writes JPEGs without extension), scaled to a w x h box. */
	private void imageAp(String path, float w, float h) {
		try {
			PDImageXObject image = PDImageXObject.createFromByteArray(page.doc.pd, Files.readAllBytes(new File(path).toPath()), path);
			PDAppearanceStream s = ap(new PDRectangle(w, h), ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes());
			PDResources res = new PDResources();
			res.put(COSName.getPDFName("Im0"), image);
			s.setResources(res);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setImageAppearance(Appearance_Type type, Image_Type imageType, String path) {
		SPRect r = getRect();
		imageAp(path, r.width(), r.height());
	}

	/** data is the name of the image file. */
	public void setFormAppearance(Appearance_Type type, float width, float height, byte[] data) {
		imageAp(new String(data), width, height);
	}

	/** The rect and a content stream whose coordinates are user space. */
	public void setFormApByAbsoluteCoordinate(float llx, float lly, float urx, float ury, byte[] content) {
		rectAp(new float[] { llx, lly, urx, ury }, new PDRectangle(llx, lly, urx - llx, ury - lly), content);
	}

	/** The rect and a content stream whose coordinates count from the rect's lower left corner. */
	public void setVertorData(float llx, float lly, float urx, float ury, String data) {
		rectAp(new float[] { llx, lly, urx, ury }, new PDRectangle(urx - llx, ury - lly), data.getBytes());
	}

	private void rectAp(float[] rect, PDRectangle bbox, byte[] content) {
		setRect(rect);
		try {
			ap(bbox, content);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setStampAP(String ap) {
		put("SrcStampAP", ap);
	}

	public String getSrcStampAP() {
		return str("SrcStampAP");
	}

	/**
	 * The image of the annotation's appearance as a PNG; without one (vector paths, which the stand-in
	 * does not draw) a blank (transparent) PNG of the annotation's size. 0 = written.
	 */
	public long saveToPNGBySrc(String path) {
		try {
			COSDictionary ap = dict.getCOSDictionary(COSName.AP);
			COSBase n = ap == null ? null : ap.getDictionaryObject(COSName.N);
			PDResources res = n instanceof COSStream ? new PDAppearanceStream((COSStream) n).getResources() : null;
			if (res != null)
				for (COSName name : res.getXObjectNames())
					if (res.getXObject(name) instanceof PDImageXObject) {
						ImageIO.write(((PDImageXObject) res.getXObject(name)).getImage(), "png", new File(path));
						return 0;
					}
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		SPRect r = getRect();
		Bitmap b = Bitmap.createBitmap(Math.max(1, Math.round(r.width())), Math.max(1, Math.round(r.height())), Bitmap.Config.ARGB_8888);
		try {
			FileOutputStream o = new FileOutputStream(path);
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
			o.close();
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * In an ink appearance ("x y m" / "x y l" ... "S" or "S f" paths) drops every path with a point
	 * within d of the user-space point (x, y). 0 when one was dropped, 1 when none is near, -1 when
	 * the appearance has no path (which the caller reads as: delete the stamp).
	 */
	public int deletePenNearPoint(float x, float y, int d) {
		try {
			COSDictionary ap = dict.getCOSDictionary(COSName.AP);
			COSBase n = ap == null ? null : ap.getDictionaryObject(COSName.N);
			if (!(n instanceof COSStream))
				return -1;
			COSStream s = (COSStream) n;
			// the appearance's box is drawn over the rect without scaling
			PDRectangle box = new PDRectangle(s.getCOSArray(COSName.BBOX));
			SPRect r = getRect();
			x += box.getLowerLeftX() - r.llx;
			y += box.getLowerLeftY() - r.lly;
			InputStream in = s.createInputStream();
			String[] lines = new String(IOUtils.toByteArray(in), "ISO-8859-1").split("\n");
			in.close();
			// a path's point lines are held until its "S f"; other lines in it (state of the next stroke) are kept
			StringBuilder out = new StringBuilder(), points = null, other = null;
			boolean near = false, dropped = false, ink = false;
			for (String line : lines) {
				String[] t = line.trim().split("\\s+");
				boolean point = t.length == 3 && (t[2].equals("m") || t[2].equals("l"));
				if (point && points == null) {
					ink = true;
					points = new StringBuilder();
					other = new StringBuilder();
					near = false;
				}
				if (points == null) {
					out.append(line).append('\n');
				} else if (point) {
					near |= Math.hypot(Float.parseFloat(t[0]) - x, Float.parseFloat(t[1]) - y) <= d;
					points.append(line).append('\n');
				} else if (t[0].equals("S")) {
					if (near)
						out.append(other);
					else
						out.append(points).append(other).append(line).append('\n');
					dropped |= near;
					points = null;
				} else {
					other.append(line).append('\n');
				}
			}
			if (points != null)
				out.append(points).append(other);
			if (!dropped)
				return ink ? 1 : -1;
			OutputStream o = s.createOutputStream(COSName.FLATE_DECODE);
			o.write(out.toString().trim().getBytes("ISO-8859-1"));
			o.close();
			page.doc.modified = true;
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public void setAnnotSound(byte[] data, int rate, int channels, int bitsPerSample) {
		try {
			COSStream s = page.doc.pd.getDocument().createCOSStream();
			OutputStream o = s.createOutputStream();
			o.write(data);
			o.close();
			s.setName(COSName.TYPE, "Sound");
			s.setInt("R", rate);
			s.setInt("C", channels);
			s.setInt("B", bitsPerSample);
			s.setName("E", "Signed");
			put("Sound", s);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private COSStream sound() {
		COSBase s = dict.getDictionaryObject("Sound");
		return s instanceof COSStream ? (COSStream) s : new COSStream();
	}

	public byte[] getAnnotSound() {
		try {
			InputStream in = sound().createInputStream();
			byte[] b = IOUtils.toByteArray(in);
			in.close();
			return b;
		} catch (IOException e) {
			return null;
		}
	}

	public int getAnnotSoundRate() {
		return sound().getInt("R", 0);
	}

	public int getAnnotSoundChannels() {
		return sound().getInt("C", 0);
	}

	public int getAnnotSoundBitspersample() {
		return sound().getInt("B", 0);
	}

	/** The form field whose widget this annotation is, or null. */
	public SPField getAssociatedField() {
		for (SPField f : page.doc.getFields().list)
			if (f.widget == dict)
				return f;
		return null;
	}

	/** Marks the annotation as a KG seal. */
	public void setKGSealTag() {
		put("Subtype", COSName.getPDFName("GoldGrid:AddSeal"));
	}

	/** A seal of sub-version -1 (no new hash); batchID ties seals inserted together. */
	public void insertKGSeal(String baseInfo, byte[] cert, byte[] sign, String batchID) {
		seal(baseInfo, cert, sign, -1, 0);
		put("KGBatchID", batchID);
	}

	public void insertNewKGSeal(String baseInfo, byte[] cert, byte[] sign, String vertices, String newHash,
			int subVersion, int signType) {
		seal(baseInfo, cert, sign, subVersion, signType);
		put("KGVertices", vertices);
		put("KGNewHash", newHash);
	}

	private void seal(String baseInfo, byte[] cert, byte[] sign, int subVersion, int flags) {
		put("KGBaseInfo", baseInfo);
		put("KGCert", cert == null ? null : new COSString(cert));
		put("KGSign", sign == null ? null : new COSString(sign));
		put("KGSubVersion", COSInteger.get(subVersion));
		put("KGFlags", COSInteger.get(flags));
	}

	public void setKGSealState(boolean valid) {
		put("KGState", COSBoolean.getBoolean(valid));
	}

	public int getKGFlags() {
		return dict.getInt("KGFlags", 0);
	}

	public int getKGSubVersion() {
		return dict.getInt("KGSubVersion", -1);
	}

	public String getKGNewHash() {
		return str("KGNewHash");
	}

	/** The base info text as given to insertKGSeal (KGBase64 text), or null. */
	public byte[] getAnnotBaseInfo() {
		String s = dict.getString("KGBaseInfo");
		return s == null ? null : s.getBytes();
	}

	/** Removes the annotation from its page; a second call does nothing. */
	public void delete() {
		if (page.annots().remove(this)) {
			page.annotsArray().removeObject(dict);
			page.doc.modified = true;
		}
	}
}
