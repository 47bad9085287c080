package com.almetix.iapppdf.handwritingutil;

import android.graphics.Color;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.handwriting.SPTimedPoint;
import com.sydanor.pdf.viewer.SPView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * Writes pen ink into the open PDF: each page's ink becomes one stamp annotation whose appearance
 * is the strokes as PDF paths.
 */
public class SPHandwritingUtils {

	private final SPView view;
	private final LinkedList<SPHandwritingInfo> infos;

	public SPHandwritingUtils(SPView view, LinkedList<SPHandwritingInfo> infos) {
		this.view = view;
		this.infos = infos;
	}

	/**
	 * One stamp per page with ink, titled with the author, dated now, blended with Multiply. Its
	 * rectangle is the ink's bounds grown by the widest pen; with isExport the paths are relative
	 * to that rectangle's lower-left corner (setVertorData), otherwise they are in page user space
	 * (setFormApByAbsoluteCoordinate). A page that fails to load or has no points is skipped.
	 */
	public void saveHandwriting() {
		SPDocument doc = view.getDocument();
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		for (SPHandwritingInfo info : infos) {
			SPPage page = doc.getPages().getPage(info.pageIndex);
			if (page == null || !page.load()) {
				continue;
			}
			// Points to user space, and the bounds of the ink.
			ArrayList<float[]> userStrokes = new ArrayList<float[]>();
			float[] bounds = { Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
			float margin = 0;
			for (SPHandwritingInfo.Stroke stroke : info.strokes) {
				float[] xy = new float[stroke.points.size() * 2];
				int i = 0;
				for (SPTimedPoint point : stroke.points) {
					float[] pt = { point.x, point.y };
					page.transformDevToPage(info.pageScale, 0L, pt);
					page.transformPointPageToUser(pt);
					xy[i++] = pt[0];
					xy[i++] = pt[1];
					bounds[0] = Math.min(bounds[0], pt[0]);
					bounds[1] = Math.min(bounds[1], pt[1]);
					bounds[2] = Math.max(bounds[2], pt[0]);
					bounds[3] = Math.max(bounds[3], pt[1]);
				}
				userStrokes.add(xy);
				margin = Math.max(margin, stroke.width / info.pageScale);
			}
			if (bounds[0] > bounds[2]) {
				page.free();
				continue;
			}
			float llx = bounds[0] - margin;
			float lly = bounds[1] - margin;
			float urx = bounds[2] + margin;
			float ury = bounds[3] + margin;
			float dx = info.isExport ? llx : 0;
			float dy = info.isExport ? lly : 0;

			StringBuilder sb = new StringBuilder();
			int s = 0;
			for (SPHandwritingInfo.Stroke stroke : info.strokes) {
				float[] xy = userStrokes.get(s++);
				String rgb = SPTimedPoint.fastFormat(Color.red(stroke.color) / 255f, 2) + " "
						+ SPTimedPoint.fastFormat(Color.green(stroke.color) / 255f, 2) + " "
						+ SPTimedPoint.fastFormat(Color.blue(stroke.color) / 255f, 2);
				sb.append("q\n").append(rgb).append(" RG\n")
						.append(SPTimedPoint.fastFormat(stroke.width / info.pageScale, 2)).append(" w\n1 j 1 J\n");
				for (int i = 0; i < xy.length; i += 2) {
					String point = SPTimedPoint.fastFormat(xy[i] - dx, 2) + " " + SPTimedPoint.fastFormat(xy[i + 1] - dy, 2);
					if (i == 0) {
						sb.append(point).append(" m\n");
					}
					// The first point is also drawn to, so a one-point stroke leaves a round dot.
					sb.append(point).append(" l\n");
				}
				sb.append("S\nQ\n");
			}

			SPAnnotation annot = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
			annot.setBlendMode("Multiply");
			annot.setTitle(info.userName);
			annot.setCreationDate(now);
			annot.setUniqueName(info.uniqueName);
			annot.setAnnotInfo(info.annotInfo);
			annot.setReadOnly(info.readOnly);
			if (info.isExport) {
				annot.setRect(new float[] { llx, lly, urx, ury });
				annot.setVertorData(llx, lly, urx, ury, sb.toString());
				annot.updateAppearance();
			} else {
				annot.setFormApByAbsoluteCoordinate(llx, lly, urx, ury, sb.toString().getBytes());
			}
			page.free();
			doc.refreshPage(info.pageIndex, false);
		}
	}
}
