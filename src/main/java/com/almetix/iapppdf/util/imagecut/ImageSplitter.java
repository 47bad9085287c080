package com.almetix.iapppdf.util.imagecut;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts an image into a grid of pieces and writes each piece as a JPEG file.
 */
public class ImageSplitter {

	/**
	 * Cuts the bitmap into xPieces columns and yPieces rows, row by row from the top left, and
	 * writes piece n to filePrefix + n + ".jpg" (folders made as needed). JPEG keeps no
	 * transparency, so each piece is laid on white first. The last column and row take the
	 * pixels left over by the division. A piece whose file can't be written is still returned;
	 * its file is then missing.
	 */
	public static List<ImagePiece> split(Bitmap bitmap, int xPieces, int yPieces, String filePrefix) {
		List<ImagePiece> pieces = new ArrayList<ImagePiece>(xPieces * yPieces);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int pieceWidth = width / xPieces;
		int pieceHeight = height / yPieces;
		File folder = new File(filePrefix).getParentFile();
		if (folder != null && !folder.exists())
			folder.mkdirs();
		for (int row = 0; row < yPieces; row++) {
			for (int col = 0; col < xPieces; col++) {
				int x = col * pieceWidth;
				int y = row * pieceHeight;
				int w = col == xPieces - 1 ? width - x : pieceWidth;
				int h = row == yPieces - 1 ? height - y : pieceHeight;
				Bitmap piece = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(piece);
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(Bitmap.createBitmap(bitmap, x, y, w, h), 0, 0, null);
				String path = filePrefix + pieces.size() + ".jpg";
				try {
					FileOutputStream out = new FileOutputStream(path);
					piece.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				pieces.add(new ImagePiece(piece, path));
			}
		}
		return pieces;
	}
}
