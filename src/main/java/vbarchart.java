/*
 * Renders a vertical bar chart into an image from parallel arrays of settings, and separately
 * draws value popups onto a frame image. vbarchart paints in layers (background, optional 3D
 * floor, grid area, grid lines, bars, target lines, axes, Y labels, column labels, titles, legend,
 * then free texts and images), so each layer covers the ones before it. Fixed indexes into
 * intParams, options, colors, fonts, textStrings and positions select each setting, so every array
 * must reach the highest index read. drawText draws single texts for vbarchart, either flat or
 * turned to read upwards.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;

public class vbarchart {
	/**
	 * Indexes read: intParams 0 rows, 1 columns, 2 row height in pixels, 3 series, 4 bar width, 5
	 * and 6 the grid's bottom-left corner, 7 3D depth, 8 decimal places, 9 column-label direction,
	 * 10 label offset below the grid, 11 gap to Y labels, 14 gap between bars, 15 vertical grid
	 * lines; options 0 3D, 1 grid lines, 2 axes, 3 Y labels, 4 outlines, 5 legend, 7 gradient.
	 */
	public static void vbarchart(Image chartImage, double values[][], String dataLabels[], int imageOffset[][], Image images[],
					double startY, double scale, double startY2, double scale2, boolean hasSecondAxis,
					Color seriesColors[][], boolean secondAxis[], boolean options[], int intParams[], String textStrings[],
					int positions[][], Font fonts[], Color colors[], String seriesNames[], Image gridBackground,
					String textLabels[], Color textColors[], Font textFonts[], int textPositions[][],
					Color targetColors[], int targetThickness[], double targetValues[][], String targetNames[], Font targetFonts[]) {
		/*
		 * Draws the whole chart into the image; bars and legend entries stand
		 * where CalcArea and CalcLegend put their hit areas
		 */
		Graphics2D g = (Graphics2D)chartImage.getGraphics();
		FontMetrics fm;
		int nRows = intParams[0], nCols = intParams[1], vSpace = intParams[2], nSeries = intParams[3];
		int barWidth = intParams[4], gridxpos = intParams[5], gridypos = intParams[6], half = intParams[14];
		// In 2D the depth is 0, so every depth offset below vanishes and the same code draws a
		// flat chart.
		int depth = options[0] ? intParams[7] : 0;
		// A column holds each bar with a gap before it plus one closing gap; 2 series, bars 20
		// wide and gap 5 give 2 × 25 + 5 = 55 pixels.
		int colWidth = nSeries * (barWidth + half) + half;
		int gridWidth = nCols * colWidth;
		int gridHeight = nRows * vSpace;
		//
		// Background, floor and grid area (in 3D a back wall)
		g.setColor(colors[18]);
		g.fillRect(0, 0, chartImage.getWidth(null), chartImage.getHeight(null));
		if(options[0]) {
			g.setColor(colors[15]);
			// The floor slants depth pixels right and up from the grid's bottom edge.
			g.fillPolygon(new int[] {gridxpos, gridxpos + gridWidth, gridxpos + gridWidth + depth, gridxpos + depth},
					new int[] {gridypos, gridypos, gridypos - depth, gridypos - depth}, 4);
		}
		if(gridBackground != null) {
			// Shifted depth pixels right and up, the grid area stands behind the bars as a back
			// wall in 3D.
			g.drawImage(gridBackground, gridxpos + depth, gridypos - depth - gridHeight, gridWidth, gridHeight, null);
		} else {
			g.setColor(colors[24]);
			g.fillRect(gridxpos + depth, gridypos - depth - gridHeight, gridWidth, gridHeight);
		}
		//
		// Grid lines
		if(options[1]) {
			g.setColor(colors[13]);
			// Counting up to nRows draws nRows + 1 lines, bottom and top included; in 3D each also
			// gets a diagonal from the front edge to the back wall.
			for(int r = 0; r <= nRows; r++) {
				int y = gridypos - r * vSpace;
				g.drawLine(gridxpos + depth, y - depth, gridxpos + depth + gridWidth, y - depth);
				if(options[0]) {
					g.drawLine(gridxpos, y, gridxpos + depth, y - depth);
				}
			}
			// Vertical lines appear only when intParams[15] is non-zero, at each of the nCols + 1
			// column borders.
			if(intParams[15] != 0) {
				for(int c = 0; c <= nCols; c++) {
					int x = gridxpos + depth + c * colWidth;
					g.drawLine(x, gridypos - depth, x, gridypos - depth - gridHeight);
				}
			}
		}
		//
		// Bars
		for(int c = 0; c < nCols; c++) {
			for(int s = 0; s < nSeries; s++) {
				// The step is the value one row of vSpace pixels stands for on the series' own
				// axis.
				double start = secondAxis[s] ? startY2 : startY;
				double step = secondAxis[s] ? scale2 : scale;
				int baseBar = gridypos;
				// An axis starting below zero moves the base up to the zero line: start -50, step
				// 25 and 40-pixel rows give round(40 × -50 / 25) = -80, so a grid bottom at 250
				// puts it at 170.
				if(start < 0) {
					baseBar = baseBar + (int)Math.round(vSpace * start / step);
				}
				// With that base the height is the value's own height above zero: 60 gives
				// round(110 × 40 / 25) - 250 + 170 = 96, and -40 gives -64; for start 0 or above
				// it is measured from start at the grid's bottom.
				int barHeight = (int)Math.round((values[c][s] - start) * vSpace / step) - gridypos + baseBar;
				// Column 1, series 0 lands at gridxpos + 5 + 2 × 25 + 5, which is the column's
				// start at gridxpos + 55 plus one gap.
				int x = gridxpos + half + (c * nSeries + s) * (barWidth + half) + c * half;
				// A negative height puts the bar below its base, so -40 spans 170 to 234 and
				// bottom - top stays positive.
				int top = values[c][s] < 0 ? baseBar : baseBar - barHeight;
				int bottom = values[c][s] < 0 ? baseBar - barHeight : baseBar;
				Color color = seriesColors[c][s];
				// Top and side faces are filled before the front, so the front covers the edge
				// they share; the top is one shade darker, the side two.
				if(options[0]) {
					int topX[] = {x, x + depth, x + barWidth + depth, x + barWidth};
					int topY[] = {top, top - depth, top - depth, top};
					int sideX[] = {x + barWidth, x + barWidth + depth, x + barWidth + depth, x + barWidth};
					int sideY[] = {top, top - depth, bottom - depth, bottom};
					g.setColor(color.darker());
					g.fillPolygon(topX, topY, 4);
					g.setColor(color.darker().darker());
					g.fillPolygon(sideX, sideY, 4);
					if(options[4]) {
						g.setColor(colors[16]);
						g.drawPolygon(topX, topY, 4);
						g.drawPolygon(sideX, sideY, 4);
					}
				}
				if(options[7]) {
					// The light shade is halfway to white in each channel, so blue (0, 0, 255)
					// starts from (127, 127, 255) at the left edge and reaches full colour at the
					// right.
					Color light = new Color((color.getRed() + 255) / 2, (color.getGreen() + 255) / 2, (color.getBlue() + 255) / 2);
					g.setPaint(new GradientPaint(x, 0, light, x + barWidth, 0, color));
				} else {
					g.setColor(color);
				}
				g.fillRect(x, top, barWidth, bottom - top);
				if(options[4]) {
					g.setColor(colors[16]);
					g.drawRect(x, top, barWidth, bottom - top);
				}
			}
		}
		//
		// Target lines
		for(int i = 0; i < targetThickness.length; i++) {
			// Only targets with positive thickness are drawn, and always on the left axis scale.
			if(targetThickness[i] > 0) {
				int y = gridypos - (int)Math.round((targetValues[i][0] - startY) * vSpace / scale);
				g.setColor(targetColors[i]);
				// The band is centred on the value's y; its name stands 3 pixels past the grid,
				// lowered by half the ascent to centre it on the band.
				g.fillRect(gridxpos, y - targetThickness[i] / 2, gridWidth, targetThickness[i]);
				g.setFont(targetFonts[i]);
				drawText(g, targetNames[i], gridxpos + gridWidth + 3, y + g.getFontMetrics().getAscent() / 2, false);
			}
		}
		//
		// Axis
		if(options[2]) {
			int baseLine = gridypos;
			// The horizontal axis follows the bars' zero-line rule; both axes run along the front
			// edge, without the depth offset.
			if(startY < 0) {
				baseLine = baseLine + (int)Math.round(vSpace * startY / scale);
			}
			g.setColor(colors[14]);
			g.drawLine(gridxpos, gridypos, gridxpos, gridypos - gridHeight);
			g.drawLine(gridxpos, baseLine, gridxpos + gridWidth, baseLine);
		}
		//
		// Y axis labels, on the right too when a series uses the second axis
		if(options[3]) {
			g.setFont(fonts[14]);
			fm = g.getFontMetrics();
			String separator = VbarchartApplet.verifystr(textStrings[18], "");
			for(int r = 0; r <= nRows; r++) {
				// Lowering the baseline by half of ascent minus descent centres the text on its
				// grid line.
				int y = gridypos - r * vSpace + (fm.getAscent() - fm.getDescent()) / 2;
				// Row r shows startY + r × scale, so start -50 and scale 25 give -50, -25, 0, 25,
				// 50, right-aligned to end intParams[11] pixels before the grid.
				String label = VbarchartApplet.verifystr(textStrings[16], "") + VbarchartApplet.DoubleToStr(startY + r * scale, intParams[8], separator) + VbarchartApplet.verifystr(textStrings[17], "");
				g.setColor(colors[17]);
				g.drawString(label, gridxpos - intParams[11] - fm.stringWidth(label), y);
				if(hasSecondAxis) {
					label = VbarchartApplet.verifystr(textStrings[19], "") + VbarchartApplet.DoubleToStr(startY2 + r * scale2, intParams[8], separator) + VbarchartApplet.verifystr(textStrings[20], "");
					g.setColor(colors[25]);
					g.drawString(label, gridxpos + gridWidth + depth + intParams[11], y);
				}
			}
		}
		//
		// Column labels, horizontal or reading upwards
		g.setFont(fonts[13]);
		fm = g.getFontMetrics();
		g.setColor(colors[17]);
		for(int c = 0; c < nCols; c++) {
			String label = VbarchartApplet.verifystr(dataLabels[c], "");
			int x = gridxpos + c * colWidth + colWidth / 2;
			if(intParams[9] == 0) {
				// A flat label is centred under the column, its baseline intParams[10] below the
				// grid.
				drawText(g, label, x - fm.stringWidth(label) / 2, gridypos + intParams[10], false);
			} else {
				// Turned upwards, text runs from its start towards the grid, so starting a text
				// width lower makes it end intParams[10] below the grid; its glyphs lie left of
				// the baseline, and shifting x by half of ascent minus descent centres them.
				drawText(g, label, x + (fm.getAscent() - fm.getDescent()) / 2, gridypos + intParams[10] + fm.stringWidth(label), true);
			}
		}
		//
		// Titles, the Y title reading upwards
		for(int i = 10; i < 13; i++) {
			g.setFont(fonts[i]);
			g.setColor(colors[i]);
			drawText(g, textStrings[i], positions[i][0], positions[i][1], i == 12);
		}
		//
		// Legend, laid out as CalcLegend lays out its hit areas
		if(options[5]) {
			g.setFont(fonts[15]);
			fm = g.getFontMetrics();
			int legX = positions[13][0];
			int legY = positions[13][1];
			int indent = 10;
			// Rows are at least the 15 pixels of a colour square and grow with the font.
			int boxsize = Math.max(15, fm.getHeight());
			int titleHeight = textStrings[13] != null ? fm.getHeight() + 10 : 0;
			// The width fits the title plus 20 and each named entry plus 45 for square and gap; a
			// null title adds neither width nor height.
			int legWidth = textStrings[13] != null ? fm.stringWidth(textStrings[13]) + 20 : 0;
			for(int s = 0; s < seriesNames.length; s++) {
				if(seriesNames[s] != null) {
					legWidth = Math.max(legWidth, 45 + fm.stringWidth(seriesNames[s]));
				}
			}
			// Every series takes a row, null names too: two rows of 15 and no title give 10 + 0 +
			// 2 × 25 = 60 pixels.
			int legHeight = indent + titleHeight + seriesNames.length * (boxsize + indent);
			g.setColor(colors[20]);
			g.fillRect(legX, legY, legWidth, legHeight);
			g.setColor(colors[21]);
			g.drawRect(legX, legY, legWidth, legHeight);
			legY = legY + indent;
			g.setColor(colors[22]);
			drawText(g, textStrings[13], legX + 10, legY + fm.getAscent(), false);
			legY = legY + titleHeight;
			for(int s = 0; s < seriesNames.length; s++) {
				// legY now marks the row's bottom; the square and the name's text are both centred
				// in the row.
				legY = legY + boxsize;
				if(seriesNames[s] != null) {
					// The square shows the series' colour in the first column.
					g.setColor(seriesColors[0][s]);
					g.fillRect(legX + 10, legY - (boxsize + 15) / 2, 15, 15);
					g.setColor(colors[22]);
					g.drawString(seriesNames[s], legX + 35, legY - (boxsize - fm.getAscent() + fm.getDescent()) / 2);
				}
				// This indent keeps the walk in step with the height computed above.
				legY = legY + indent;
			}
		}
		//
		// Free texts and images
		for(int i = 0; i < textLabels.length; i++) {
			// textFonts, textColors and textPositions must be at least as long as textLabels.
			g.setFont(textFonts[i]);
			g.setColor(textColors[i]);
			drawText(g, textLabels[i], textPositions[i][0], textPositions[i][1], false);
		}
		for(int i = 0; i < images.length; i++) {
			if(images[i] != null) {
				g.drawImage(images[i], imageOffset[i][0], imageOffset[i][1], null);
			}
		}
		g.dispose();
	}
	/**
	 * All popups are placed from the same mouse point, so several hovered bars overlap and the
	 * last drawn stays on top.
	 */
	public static void drawPopups(Image frameImage, double values[][], boolean hovered[][], int intParams[], String textStrings[],
					Font fonts[], Color colors[], int mouseX, int mouseY, boolean secondAxis[]) {
		/*
		 * Draws the popup of each hovered bar beside the mouse
		 */
		Graphics g = frameImage.getGraphics();
		g.setFont(fonts[16]);
		FontMetrics fm = g.getFontMetrics();
		for(int c = 0; c < intParams[1]; c++) {
			for(int s = 0; s < intParams[3]; s++) {
				if(hovered[c][s]) {
					String text = VbarchartApplet.verifystr(textStrings[14], "") + VbarchartApplet.DoubleToStr(values[c][s], intParams[8], VbarchartApplet.verifystr(textStrings[18], "")) + VbarchartApplet.verifystr(textStrings[15], "");
					int w = fm.stringWidth(text) + 10;
					int h = fm.getHeight() + 6;
					// The box goes 10 right of and just above the mouse, pushed back to stay
					// inside the image; a mouse at 398, 2 in a 400-wide image gives x = 399 - w
					// and y = 0.
					int x = Math.max(0, Math.min(mouseX + 10, frameImage.getWidth(null) - w - 1));
					int y = Math.max(0, Math.min(mouseY - h, frameImage.getHeight(null) - h - 1));
					g.setColor(colors[23]);
					g.fillRect(x, y, w, h);
					g.setColor(Color.darkGray);
					// drawRect spans x to x + w, so the outline covers the fill's left and top
					// edges and lies one pixel outside its right and bottom.
					g.drawRect(x, y, w, h);
					g.drawString(text, x + 5, y + 3 + fm.getAscent());
				}
			}
		}
		g.dispose();
	}
	private static void drawText(Graphics2D g, String text, int x, int y, boolean upwards) {
		/*
		 * Draws a text with its baseline starting at x,y; a null or empty text draws nothing
		 */
		if(text == null || text.equals("")) {
			return;
		}
		// Rotating -90 degrees about the start point makes the text read upwards; restoring the
		// saved transform keeps later drawing upright.
		AffineTransform saved = g.getTransform();
		if(upwards) {
			g.rotate(-Math.PI / 2, x, y);
		}
		g.drawString(text, x, y);
		g.setTransform(saved);
	}
}
