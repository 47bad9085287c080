// STAND-IN: form fields of the native PDF engine (com.sydanor.pdf.core), which can't be had here.
// The fields are the document's AcroForm through pdfbox.
package com.sydanor.pdf.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

/** One SPField per widget of each terminal field, in the form's order. */
public class SPFields {
	public enum FieldType {
		TEXT, COMBOX, LISTBOX, RADIO_BTN, CHECK_BTN, SIGNATURE
	}

	final SPDocument doc;
	final ArrayList<SPField> list = new ArrayList<SPField>();
	private TreeMap<Integer, ArrayList<SPRect>> unsigned;

	SPFields(SPDocument doc) {
		this.doc = doc;
		PDAcroForm form = doc.pd.getDocumentCatalog().getAcroForm();
		if (form != null)
			for (PDField f : form.getFieldTree())
				if (f instanceof PDTerminalField)
					for (PDAnnotationWidget w : ((PDTerminalField) f).getWidgets())
						list.add(new SPField(this, f, w.getCOSObject()));
	}

	/** A new field (its own widget) in the form; SPPage.addField puts it on a page. */
	public SPField createFormField(FieldType type) {
		PDAcroForm form = doc.pd.getDocumentCatalog().getAcroForm();
		if (form == null) {
			form = new PDAcroForm(doc.pd);
			form.setDefaultAppearance("/Helv 0 Tf 0 g");
			doc.pd.getDocumentCatalog().setAcroForm(form);
		}
		PDTerminalField f;
		try {
			f = type == FieldType.TEXT ? new PDTextField(form)
					: type == FieldType.COMBOX ? new PDComboBox(form)
					: type == FieldType.LISTBOX ? new PDListBox(form)
					: type == FieldType.RADIO_BTN ? new PDRadioButton(form)
					: type == FieldType.CHECK_BTN ? new PDCheckBox(form) : new PDSignatureField(form);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		COSDictionary widget = f.getCOSObject();
		widget.setName(COSName.TYPE, "Annot");
		widget.setName(COSName.SUBTYPE, "Widget");
		COSArray fields = form.getCOSObject().getCOSArray(COSName.FIELDS);
		if (fields == null)
			form.getCOSObject().setItem(COSName.FIELDS, fields = new COSArray());
		fields.add(widget);
		SPField field = new SPField(this, f, widget);
		list.add(field);
		doc.modified = true;
		return field;
	}

	/** Signature fields that carry a signature. */
	public int getSignatureCount() {
		int n = 0;
		for (SPField f : list)
			if (f.field instanceof PDSignatureField && f.field.getCOSObject().getDictionaryObject(COSName.V) != null)
				n++;
		return n;
	}

	public SPField getRootField() {
		return list.isEmpty() ? null : list.get(0);
	}

	/** Page index to the user-space rects of the visible fields on it. */
	public TreeMap<Integer, ArrayList<SPRect>> getFieldsRects() {
		return rects(false);
	}

	/** The same for unsigned signature fields, worked out again only when refresh is set (or the first time). */
	public TreeMap<Integer, ArrayList<SPRect>> getUnsignedFieldsRects(boolean refresh) {
		if (refresh || unsigned == null)
			unsigned = rects(true);
		return unsigned;
	}

	private TreeMap<Integer, ArrayList<SPRect>> rects(boolean unsignedOnly) {
		TreeMap<Integer, ArrayList<SPRect>> map = new TreeMap<Integer, ArrayList<SPRect>>();
		for (SPField f : list) {
			int page = f.getPageIndex();
			if (page < 0 || f.isInvisible() || (unsignedOnly && (!(f.field instanceof PDSignatureField)
					|| f.field.getCOSObject().getDictionaryObject(COSName.V) != null)))
				continue;
			if (!map.containsKey(page))
				map.put(page, new ArrayList<SPRect>());
			map.get(page).add(f.getRect());
		}
		return map;
	}
}
