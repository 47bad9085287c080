// STAND-IN: form field of the native PDF engine (com.sydanor.pdf.core), which can't be had here.
// A pdfbox field together with one of its widgets.
package com.sydanor.pdf.core;

import java.util.ArrayList;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

public class SPField {
	final SPFields fields;
	final PDField field;
	final COSDictionary widget;

	SPField(SPFields fields, PDField field, COSDictionary widget) {
		this.fields = fields;
		this.field = field;
		this.widget = widget;
	}

	/** The SPFields.FieldType ordinal, -1 for a push button. */
	public int getType() {
		SPFields.FieldType t = field instanceof PDTextField ? SPFields.FieldType.TEXT
				: field instanceof PDComboBox ? SPFields.FieldType.COMBOX
				: field instanceof PDListBox ? SPFields.FieldType.LISTBOX
				: field instanceof PDRadioButton ? SPFields.FieldType.RADIO_BTN
				: field instanceof PDCheckBox ? SPFields.FieldType.CHECK_BTN
				: field instanceof PDSignatureField ? SPFields.FieldType.SIGNATURE : null;
		return t == null ? -1 : t.ordinal();
	}

	public String getName() {
		String name = field.getFullyQualifiedName();
		return name == null ? "" : name;
	}

	public void setName(String name) {
		field.setPartialName(name);
		fields.doc.modified = true;
	}

	public String getValue() {
		return field.getValueAsString();
	}

	/** Stored as /V; other viewers are asked to draw the appearance (NeedAppearances). */
	public void setValue(String value) {
		field.getCOSObject().setString(COSName.V, value);
		field.getAcroForm().setNeedAppearances(true);
		fields.doc.modified = true;
	}

	/** The choices of a combo box or list box (none for other fields); SPFieldListBoxView lists them. */
	public String[] getOptions() {
		return field instanceof PDChoice ? ((PDChoice) field).getOptionsDisplayValues().toArray(new String[0]) : new String[0];
	}

	public int getPageIndex() {
		SPAnnotation a = fields.doc.annotationOf(widget);
		return a == null ? -1 : a.getPageIndex();
	}

	public SPRect getRect() {
		return SPAnnotation.rect(widget);
	}

	public SPField getNext() {
		int i = fields.list.indexOf(this);
		return i < 0 || i + 1 >= fields.list.size() ? null : fields.list.get(i + 1);
	}

	/** The widget is hidden or invisible. */
	public boolean isInvisible() {
		return (widget.getInt(COSName.F, 0) & 3) != 0;
	}

	public boolean isReadOnly() {
		return field.isReadOnly();
	}

	/** A check box turns on or off; a radio button selects this widget's state. */
	public void checkButtonState() {
		try {
			if (field instanceof PDCheckBox) {
				PDCheckBox box = (PDCheckBox) field;
				if (box.isChecked())
					box.unCheck();
				else
					box.check();
			} else if (field instanceof PDRadioButton) {
				COSDictionary ap = widget.getCOSDictionary(COSName.AP);
				COSBase n = ap == null ? null : ap.getDictionaryObject(COSName.N);
				if (n instanceof COSDictionary)
					for (COSName state : ((COSDictionary) n).keySet())
						if (!state.equals(COSName.Off)) {
							((PDRadioButton) field).setValue(state.getName());
							break;
						}
			}
			fields.doc.modified = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Removes the field from the form and its widgets from their pages. */
	public void delete() {
		for (SPField f : new ArrayList<SPField>(fields.list)) {
			if (f.field.getCOSObject() == field.getCOSObject()) {
				fields.list.remove(f);
				SPAnnotation a = fields.doc.annotationOf(f.widget);
				if (a != null)
					a.delete();
			}
		}
		COSDictionary parent = field.getParent() == null ? field.getAcroForm().getCOSObject() : field.getParent().getCOSObject();
		COSArray kids = parent.getCOSArray(field.getParent() == null ? COSName.FIELDS : COSName.KIDS);
		if (kids != null)
			kids.removeObject(field.getCOSObject());
		fields.doc.modified = true;
	}

	/** The field's signature (null unless it is a signature field); SPSignature.signSave signs it. */
	public SPSignature createSignature() {
		return getSignature();
	}

	public SPSignature getSignature() {
		return field instanceof PDSignatureField ? new SPSignature(this) : null;
	}
}
