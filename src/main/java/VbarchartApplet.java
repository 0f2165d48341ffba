/*
 * Draws a vertical bar chart applet and makes its bars and legend entries clickable. Configuration
 * comes from a "key: value" file fetched relative to the code base, or else from applet tag
 * parameters, and bar values come from a data file or from tag parameters. The values land in
 * parallel arrays indexed by column and series, which are handed to vbarchart.vbarchart and drawn
 * into a cached off-screen image. The first paint runs startUp in a fixed order: defaults,
 * configuration (which sizes the arrays), data, optional autoscale, then pixel hit rectangles for
 * bars and legend. Mouse moves update hover flags, the cursor and popups layered onto a second
 * frame image; presses follow links. Several methods share the fields col, series, index, line and
 * tokenizer as loop counters and scratch values.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;

public class VbarchartApplet extends Applet implements MouseMotionListener, MouseListener {
	/**
	 * Stays false until the first paint, which checks it to show the loading message and run
	 * startUp exactly once.
	 */
	boolean initialized = false;
	/**
	 * Set to true by applyParameter when any series is parsed as right-axis; nothing here sets it
	 * back to false. auto_scale reads it to decide whether to compute a second range.
	 */
	boolean hasSecondAxis = false;

	// Image Filter Variables
	int[] pixels;
	int imageState = 0;

	//
	// Miscellaneous Global Variables
	int col, series, index, mouseX = 0, mouseY = 0;
	/**
	 * Scratch values shared by the parsing methods; each call overwrites them.
	 */
	String line, tokenValue;
	StringTokenizer tokenizer;
	/**
	 * Refilled by readLines with one element per text line, replacing the previous contents on
	 * every call.
	 */
	private Vector<String> lines; // Vector to hold incoming configuration data
	/**
	 * Read from the "charset" parameter in startUp before any file is fetched, because readLines
	 * decodes every stream with it.
	 */
	private static String charset;
	/**
	 * Assigned during each render; mousePressed resolves it against the document base when the
	 * banner rectangle is clicked.
	 */
	private String orderUrl;
	/**
	 * Banner rectangle recorded by evaluation; mousePressed tests the click strictly inside
	 * left/right and top/bottom.
	 */
	private int bannerWidth;
	private int bannerRight;
	private int bannerTop;
	private int bannerLeft;
	private int bannerBottom;

	/**
	 * Captured once in startUp; every off-screen image is created at this size.
	 */
	int width,height;								// Width and Height of the Applet
	/**
	 * Indexed [column][series]; a series entry in applyParameter writes the same colour into every
	 * column of that series.
	 */
	Color seriesColors[][];							// Color of each bar
	/**
	 * One x,y offset pair per user image, parsed from the imageN value.
	 */
	int imageOffset[][];							// Image Offset of each image
	/**
	 * Indexed [series] as {left, right, top, bottom} in pixels, filled by CalcLegend and tested by
	 * both mouse handlers.
	 */
	int legendBounds[][];
	/**
	 * While true, the public setters and the mouse handlers do nothing. paint rebuilds chartImage
	 * only when it is true and clears it afterwards.
	 */
	boolean needsRender = true;

	boolean[] secondAxis;							// Yes=Series appears on the second axis

	Cursor handCursor, defaultCursor;
	/**
	 * values is [column][series]. In CalcArea, scale is the number of value units per vSpace
	 * pixels and startY is the value at the grid's bottom edge; scale2 and startY2 do the same for
	 * right-axis series.
	 */
	double values[][], scale, startY, scale2, startY2;
	/**
	 * seriesLinks is [series][0] = link or script, [1] = window target, or "javascript" to
	 * evaluate the link as script.
	 */
	String dataLabels[], seriesNames[], seriesLinks[][];
	String textLabels[];
	Color textColors[];
	Font textFonts[];
	int textPositions[][];
	Image images[];								// User added images
	Image gridBackground;							// Grid background image
	// A = 2D or 3D Effects
	// B = Grid Lines
	// C = X Axis
	// D = Y Axis Labels
	// E = Bar Outlines
	// F = Legend
	// G = Auto Scale Y Axis
	// H = Fill Bars with Gradient
	boolean options[];
	// 0  = rows
	// 1  = columns
	// 2  = vertical space
	// 3  = number of data series
	// 4  = bar width
	// 8  = Number of Decimal Places to Display
	// 9  = Font Orientation
	// 10 = Y axis labels
	// 11 = Y Axis Font Offset
	// 12 = Number of texts to Print
	// 13 = Number of images to draw
	// 14 = Half the bar separation width (in pixels)
	// 15 = Grid Style
	// 5 = Location of X axis
	// 6 = Location of Y axis
	// 7 = 3D Effect size
	int intParams[];
	// 10 = title, 11 = X axis title, 12 = Y axis title, 13 = legend title
	// 14/15 = popup prefix/suffix, 16/17 = Y label prefix/suffix
	// 18 = thousand separator, 19/20 = second Y label prefix/suffix
	String textStrings[];
	// 10-12 = title positions, 13 = legend position
	int positions[][];
	// 10-12 = title fonts, 13 = X labels, 14 = Y labels, 15 = legend, 16 = popup
	Font fonts[];
	// 10-12 = title colors, 13 = grid, 14 = axis, 15 = floor, 16 = bar outline,
	// 17 = labels, 18 = background, 20 = legend background, 21 = legend border,
	// 22 = legend text, 23 = popup background, 24 = grid background, 25 = second Y labels
	Color colors[];
	/**
	 * Twenty target-line slots filled from the parameters target1 to target20; applyParameter only
	 * writes targetValues[i][0].
	 */
	Color[] targetColors;
	int targetThickness[];								// Thickness of each target line
	double[][] targetValues;
	String targetNames[];
	Font[] targetFonts;
	/**
	 * Cleared for every bar by CalcArea and recomputed on every mouse move; drawPopups receives it
	 * to choose which bars get a popup.
	 */
	boolean hovered[][];								// Bars under the mouse
	/**
	 * Indexed [column][series]: [0] is the link or script and [1] the target, where "javascript"
	 * selects script evaluation.
	 */
	String[][][] popupLinks;							// Link and target of each bar
	/**
	 * Indexed [column][series] as {left, right, bottom, top} in pixels. Index 2 holds the larger y
	 * value, so hit tests check mouseY > [3] and mouseY < [2].
	 */
	int[][][] barBounds;

	//
	// Variables for double buffered graphics
	private Image frameImage;
	/**
	 * chartImage caches the rendered chart between renders. frameImage gets a fresh copy of it
	 * plus popups on every paint, so popups never build up on the cached chart.
	 */
	private Image chartImage;
	private Graphics bufferGraphics;

	/**
	 * Script entry point to change one bar. Calls are ignored until the first render has finished.
	 * The bar rectangles are recomputed with the current scale; autoscale does not run again, so a
	 * value outside the axis range is not rescaled.
	 */
	public final void set_datavalue(int col,int series,String value, boolean drawNow) {
		if ( ! needsRender) {
			parseDataValue(value, series, col);
			// Argument order matches CalcArea's parameters: columns, series, bar width, vSpace,
			// gridypos (intParams[6]) and then gridxpos (intParams[5]).
			CalcArea(intParams[1], intParams[3], intParams[4], intParams[2], intParams[6], intParams[5], scale, startY);
			if (drawNow) {
				needsRender = true;
				// needsRender must be set before paint, or paint would reuse the cached chart
				// without the new value.
				paint(getGraphics());
			}
		}
	}
	/**
	 * Rereads data lines into the existing arrays. Keys naming columns or series beyond the
	 * current counts are skipped, and the arrays are not reallocated.
	 */
	public final void reload_data(String file_URL, boolean drawNow) {
		if ( ! needsRender) {
			loadDataUrl(file_URL);
			CalcArea(intParams[1], intParams[3], intParams[4], intParams[2], intParams[6], intParams[5], scale, startY);
			if (drawNow) {
				needsRender = true;
				paint(getGraphics());
			}
		}
	}
	/**
	 * Applies a single key as if read from configuration. Keys that change counts (nCols, nSeries)
	 * update intParams but do not reallocate the arrays sized from them.
	 */
	public final void set_parameter(String key, String value, boolean drawNow) {
		if ( ! needsRender) {
			applyParameter(key, value);
			CalcArea(intParams[1], intParams[3], intParams[4], intParams[2], intParams[6], intParams[5], scale, startY);
			if (drawNow) {
				needsRender = true;
				paint(getGraphics());
			}
		}
	}
	/**
	 * Only registers the listeners here. Loading is deferred to the first paint because startUp
	 * needs a Graphics object for CalcLegend's font metrics.
	 */
	public final void init() {
		needsRender = true;
		initialized = false;
		String s = "Copyright (c) 2005 by Acme Charting Co - Unauthorized distribution is forbidden.";
		System.out.println("3D Vertical Bar Graph");
		System.out.println("by www.chartworks.example - v4.73 April 2005");
		System.out.println(s);
		addMouseMotionListener(this);
		addMouseListener(this);
	}
	/**
	 * The order matters: arrays are sized while configuration loads, data needs those arrays,
	 * autoscale needs the data, and the hit areas need the final scale and the counts.
	 */
	public final void startUp(Graphics g)  {
		//
		// Load Data and Configuration File
		initialized = true;
		width = getSize().width;
		height = getSize().height;

		// Must be set before loadProperties or loadDataUrl, because readLines decodes every stream
		// with this charset.
		charset = verifystr(getParameter("charset"), "8859_1");

		handCursor = new Cursor(Cursor.HAND_CURSOR);
		defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

		// Fixed-size tables indexed by the slot numbers listed in the field comments; only some
		// slots in each table are used.
		options           = new boolean[8];
		intParams         = new int[16];
		textStrings       = new String[21];
		positions         = new int[14][2];
		fonts             = new Font[17];
		colors            = new Color[26];
		targetColors      = new Color[20];
		targetThickness   = new int[20];
		targetValues      = new double[20][2];
		targetNames       = new String[20];
		targetFonts       = new Font[20];
		// Default Options
		for(col = 0; col < 21; col++) {
			textStrings[col] = "";
		}

		for(col = 0; col < 17; col++) {
			fonts[col] = new Font("Arial", Font.PLAIN, 10);
		}

		for(col = 0; col < 26; col++) {
			colors[col] = new Color(0, 0, 0);
		}

		for(col = 0; col < 16; col++) {
			intParams[col] = 0;
		}

		for(col = 0; col < 8; col++) {
			options[col] = false;
		}
		// Popup and grid backgrounds default to white, while every other colour slot defaults to
		// black.
		colors[23]    = new Color(255, 255, 255);
		colors[24]    = new Color(255, 255, 255);
		// Half the bar gap: 5 gives 10 pixels between groups, until bar_spacing overrides it.
		intParams[14] = 5;
		gridBackground = null;
		for(col = 0; col < 20; col++) {
			targetColors[col] = new Color(0, 0, 0);
			targetThickness[col] = 0;
			targetValues[col][0] = 0.00;
			targetValues[col][1] = 0.00;
			targetNames[col] = " ";
			targetFonts[col] = new Font("Arial", Font.PLAIN, 10);
		}

		// A non-empty chartproperties parameter names a file to fetch; otherwise every setting
		// comes from the tag. The "".equals check is safe on null, so the order of the two tests
		// does not matter.
		line = getParameter("chartproperties");
		if(!"".equals(line) && line != null) {
			loadProperties(line);
		} else {
			loadFromParameters();
		}
		line = getParameter("chartdata");
		if(!"".equals(line) && line != null) {
			loadDataUrl(line);
		} else {
			loadDataParameters();
		}

		// Autoscale replaces any chartScale and chartStartY values that were configured.
		if(options[6] == true) {
			auto_scale();
		}
		//
		// Hit areas for bars and legend entries
		hovered = new boolean[intParams[1]][intParams[3]];
		barBounds = new int[intParams[1]][intParams[3]][4];
		CalcArea(intParams[1], intParams[3], intParams[4], intParams[2], intParams[6], intParams[5], scale, startY);
		CalcLegend(g);
	}
	/**
	 * Replaces the default update, which would clear the component first; paint always covers the
	 * whole area with frameImage, so clearing would only flicker.
	 */
	public final void update(Graphics g) {
		paint(g);
	}
	public final void paint(Graphics g) {
		FontMetrics fm;
		// On the first call, draws the loading message centred on the startup colour, then runs
		// startUp inside this same paint call.
		if (initialized == false) {
			String s = verifystr(getParameter("LOADINGMESSAGE"), "Loading Graph Data Please Wait...");
			fm = getFontMetrics(g.getFont());
			g.setColor(verifyclr(getParameter("STARTUPCOLOR"), "255,255,255", ","));
			g.fillRect(0, 0, getSize().width, getSize().height);
			g.setColor(verifyclr(getParameter("STEXTCOLOR"), "0,0,0", ","));
			g.drawString(s, (size().width - fm.stringWidth(s)) / 2, (size().height + fm.getHeight()) / 2);
			startUp(g);
		}
		// Builds new images on every render and passes chartImage with every configuration array
		// to vbarchart.vbarchart. evaluation then draws the banner through bufferGraphics, which
		// still targets chartImage, so the banner becomes part of the cached chart.
		if (needsRender) {
			frameImage = createImage(width, height);
			chartImage = createImage(width, height);
			bufferGraphics = chartImage.getGraphics();
			vbarchart.vbarchart(chartImage, values, dataLabels, imageOffset, images, startY, scale, startY2, scale2, hasSecondAxis, seriesColors, secondAxis, options, intParams, textStrings, positions, fonts, colors, seriesNames, gridBackground, textLabels, textColors, textFonts, textPositions, targetColors, targetThickness, targetValues, targetNames, targetFonts);
			orderUrl = "http://www.chartworks.example/bar_graph/vbargraph/order.htm";
			evaluation("Vertical Bar Graph, v4.73 - by ChartWorks.", "http://www.chartworks.example/bar_graph/vbargraph/");
			needsRender = false;
		}
		// On every paint, bufferGraphics is switched to frameImage, the cached chart is copied in,
		// popups for hovered bars are drawn at the last mouse position, and the result is shown on
		// screen.
		bufferGraphics.dispose();
		bufferGraphics = frameImage.getGraphics();
		bufferGraphics.drawImage(chartImage, 0, 0, this);
		vbarchart.drawPopups(frameImage, values, hovered, intParams, textStrings, fonts, colors, mouseX, mouseY, secondAxis);
		g.drawImage(frameImage, 0, 0, this);
	}
	/**
	 * Sizes the banner to the wider of heading and footer plus 10 pixels, at a fixed height of 37.
	 * For example, widths of 180 and 200 give a 210-pixel box at the top-left. The bounds are
	 * saved for mousePressed.
	 */
	public final void evaluation(String heading, String footer) {
		int w2;
		bufferGraphics.setFont(new Font("Arial", Font.PLAIN, 10));
		FontMetrics fm = bufferGraphics.getFontMetrics();
		bannerWidth = fm.stringWidth(heading);
		if(fm.stringWidth(footer) > bannerWidth) {
			bannerWidth = fm.stringWidth(footer);
		}
		bannerWidth = bannerWidth + 10;
		bufferGraphics.setColor(new Color(222, 222, 255));
		bufferGraphics.fillRect(0, 0, bannerWidth, 37);
		bufferGraphics.setColor(new Color(255, 204, 0));
		bufferGraphics.drawRect(0, 0, bannerWidth, 37);
		bannerLeft = 0;
		bannerTop = 0;
		bannerRight = bannerWidth;
		bannerBottom = 37;
		bufferGraphics.setColor(new Color(0, 0, 175));
		bufferGraphics.drawString(heading, 5, 12);
		w2 = 5;
		bufferGraphics.drawString("Trial - for licensing please see,", w2, 23);
		bufferGraphics.drawString(footer, w2, 33);
	}
	/**
	 * Checks the banner first, then each bar, then each legend entry, and repaints at the end. The
	 * local mouseX and mouseY hide the fields, so the popup position is only updated by
	 * mouseMoved.
	 */
	public final void mousePressed(MouseEvent evt) {
		if (needsRender) {
			return;
		}
		int mouseX = evt.getX();
		int mouseY = evt.getY();
		if(mouseX > bannerLeft && mouseX < bannerRight && mouseY > bannerTop && mouseY < bannerBottom) {
			try {
				URL url = new URL(getDocumentBase(), orderUrl);
				getAppletContext().showDocument(url, "_top");
			} catch(MalformedURLException e) {
				e.printStackTrace();
			}
		}
		//
		// Checks to see if a bar is clicked and
		// loads another page if the bar is clicked
		for(col = 0; col < intParams[1]; col++) {
			for(series = 0; series < intParams[3]; series++) {
				if(mouseX > barBounds[col][series][0]
						&& mouseX < barBounds[col][series][1]
						&& mouseY > barBounds[col][series][3]
						&& mouseY < barBounds[col][series][2]) {
					// Links equal to the single space set by allocateArrays count as absent.
					if(popupLinks[col][series][0] != null && !popupLinks[col][series][0].equals("") && !popupLinks[col][series][0].equals(" ")) {
						// The bar target is compared with "javascript" case-sensitively, while the
						// legend target below uses equalsIgnoreCase.
						if(popupLinks[col][series][1].equals("javascript")) {
							try {
								// Evaluates the link in the page window through LiveConnect. Any
								// Throwable, including LiveConnect being unavailable, falls back
								// to opening a javascript: URL.
								JSObject.getWindow(this).eval(popupLinks[col][series][0]);
							} catch(Throwable e) {
								try {
									URL url = new URL(getDocumentBase(), "javascript:" + popupLinks[col][series][0]);
									getAppletContext().showDocument(url);
								}
								catch(MalformedURLException ex1) {
									ex1.printStackTrace();
								}
							}
						} else {
							try {
								// Other targets are resolved relative to the page URL and opened
								// in the named window or frame.
								URL url = new URL(getDocumentBase(), popupLinks[col][series][0]);
								getAppletContext().showDocument(url, popupLinks[col][series][1]);
							} catch(MalformedURLException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		//
		// Checks to see if a series link is clicked and loads
		// another page if the link is clicked
		for(series = 0; series < intParams[3]; series++) {
			// if mouse coords contained by box
			if(mouseX > legendBounds[series][0] && mouseX < legendBounds[series][1] && mouseY > legendBounds[series][2] && mouseY < legendBounds[series][3]) {
				// A series link of "" or " " means the legend entry does nothing.
				if(!seriesLinks[series][0].equals("") && !seriesLinks[series][0].equals(" ")) {
					if(seriesLinks[series][1].equalsIgnoreCase("javascript")) {
						try {
							JSObject.getWindow(this).eval(seriesLinks[series][0]);
						} catch(Throwable e) {
							try {
								URL url = new URL(getDocumentBase(), "javascript:" + seriesLinks[series][0]);
								getAppletContext().showDocument(url);
							}
							catch(MalformedURLException ex1) {
								ex1.printStackTrace();
							}
						}
					} else {
						try {
							URL url = new URL(getDocumentBase(), seriesLinks[series][0]);
							getAppletContext().showDocument(url, seriesLinks[series][1]);
						} catch(MalformedURLException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		// Repaints so the on-screen frame matches the hover state after the click.
		Graphics g = getGraphics();
		paint(g);
		g.dispose();
	}
	public final void mouseReleased(MouseEvent evt) {}
	public final void mouseEntered(MouseEvent evt)  {}
	public final void mouseExited(MouseEvent evt)   {}
	public final void mouseDragged(MouseEvent evt)  {}
	public final void mouseClicked(MouseEvent evt)  {}

	/**
	 * Stores the mouse position for the popups and recomputes every hover flag. A repaint is
	 * requested when any bar is under the mouse or was under it before, so popups both follow the
	 * pointer and disappear. The hand cursor shows over a bar or legend entry that has a link.
	 */
	public final void mouseMoved(MouseEvent evt) {
		//
		// Changes cursor to a hand image when over a link
		int mouseX;
		boolean popup = false;
		boolean hand = false;
		if (needsRender) {
			return;
		}
		mouseX = evt.getX();
		int mouseY = evt.getY();
		this.mouseX = mouseX;
		this.mouseY = mouseY;
		for(this.col = 0; this.col < intParams[1]; this.col++) {
			for(series = 0; series < intParams[3]; series++) {
				if(mouseX > barBounds[this.col][series][0] && mouseX < barBounds[this.col][series][1] && mouseY > barBounds[this.col][series][3] && mouseY < barBounds[this.col][series][2]) {
					if(popupLinks[this.col][series][0] != null && !popupLinks[this.col][series][0].equals("") && !popupLinks[this.col][series][0].equals(" ")) {
						// The value is overwritten for each bar hit; the legend loop below can
						// only turn it on.
						hand = true;
					} else {
						hand = false;
					}
					hovered[this.col][series] = true;
					popup = true;
				} else {
					// Leaving a bar must still trigger a repaint so its popup is erased.
					if(hovered[this.col][series] == true) {
						popup = true;
					}
					hovered[this.col][series] = false;
				}
			}
		}
		for(series = 0; series < intParams[3]; series++) {
			// if mouse coords contained by box
			if(mouseX > legendBounds[series][0] && mouseX < legendBounds[series][1] && mouseY > legendBounds[series][2] && mouseY < legendBounds[series][3]) {
				if(!seriesLinks[series][0].equals("") && !seriesLinks[series][0].equals(" ")) {
					hand = true;
				}
			}
		}
		if(hand) {
			setCursor(handCursor);
		} else {
			setCursor(defaultCursor);
		}
		if(popup) {
			Graphics g = getGraphics();
			paint(g);
			g.dispose();
		}
	}
	/**
	 * Blank names ("" or " ") give null, as do interrupted or aborted loads.
	 */
	public final Image downloadImage(String filename) {
		/*
		 * Loads an image through a media tracker and copies
		 * its pixels into a memory image
		 */
		if(filename == null) return null;
		if(filename.equals("") || filename.equals(" ")) {
			return null;
		}
		Image tempImage;
		MediaTracker tracker = new MediaTracker(this);
		// Resolved against the applet's code base, not the page URL.
		tempImage = getImage(getCodeBase(), filename);
		tracker.addImage(tempImage, 0);
		try {
			showStatus("Loading Image..." + filename);
			// Blocks until the image has loaded, so the width and height read below are known.
			tracker.waitForID(0);
			showStatus("");
		} catch(InterruptedException e) {
			return null;
		}
		int iw = tempImage.getWidth(this);
		int ih = tempImage.getHeight(this);
		// A new array is allocated on each call, so images made earlier keep their own pixel
		// buffers.
		pixels = new int[iw * ih];
		PixelGrabber pg = new PixelGrabber(tempImage, 0, 0, iw, ih, pixels, 0, iw);
		try {
			pg.grabPixels();
		} catch(InterruptedException e) {
			System.err.println("interrupted waiting for pixels!:" + filename);
			showStatus("Image loading error:" + filename);
			return null;
		}
		// The ABORT bit marks a grab that was aborted or failed.
		if((pg.status() & ImageObserver.ABORT) != 0) {
			System.err.println("image fetch aborted or errored:" + filename);
			showStatus("Image loading error:" + filename);
			return null;
		}
		Image image = createImage(new MemoryImageSource(iw, ih, pixels, 0, iw));
		imageState = 0;
		return image;
	}
	/**
	 * Turns each bar's value into a pixel rectangle on its series' axis. Right-axis series use the
	 * startY2 and scale2 fields, the others use the passed start and scale. Every hover flag is
	 * reset along the way.
	 */
	public final void CalcArea(int nCols, int nSeries, int barWidth, int vSpace, int gridypos, int gridxpos,
					                   double chartScale, double chartStart) {

		for(col = 0; col < nCols; col++) {
			for(series = 0; series < nSeries; series++) {
				if(secondAxis[series] == true) {
					int baseBar   = gridypos;
					// If the axis starts below zero, move the baseline
					if((startY2 < 0)) {
						// Moves the baseline up to the pixel of value zero. For example, gridypos
						// 300, vSpace 50, startY -20 and scale 10 give 300 - 100 = 200.
						baseBar = baseBar + (int)Math.round((vSpace * startY2 / scale2));
					}
					// Bar height in pixels measured from the baseline. For example, value 25,
					// startY 0, scale 10 and vSpace 50 give round(125) - 300 + 300 = 125, so the
					// bar runs from y 175 to 300.
					int barHeight = (int)Math.round(((values[col][series] - startY2) * vSpace / scale2)) - gridypos + baseBar;
					// Set the bar area
					barBounds[col][series][0] = gridxpos + intParams[14] + ((col * nSeries + series) * ((barWidth + intParams[14]))) + (col * intParams[14]);
					barBounds[col][series][1] = barBounds[col][series][0] + barWidth;
					// A negative value gives a negative height. For example, -10 with startY -20
					// gives height -50 at baseline 200, so the rectangle spans y 200 to 250, below
					// the zero line.
					if(values[col][series] < 0) {
						barBounds[col][series][2] = baseBar - barHeight;
						barBounds[col][series][3] = baseBar;
					} else {
						barBounds[col][series][2] = baseBar;
						barBounds[col][series][3] = baseBar - barHeight;
					}
					hovered[col][series] = false;
				} else {
					int baseBar   = gridypos;
					// If the axis starts below zero, move the baseline
					if((chartStart < 0)) {
						baseBar = baseBar + (int)Math.round((vSpace * chartStart / chartScale));
					}
					int barHeight = (int)Math.round(((values[col][series] - chartStart) * vSpace / chartScale)) - gridypos + baseBar;
					// Set the bar area
					barBounds[col][series][0] = gridxpos + intParams[14] + ((col * nSeries + series) * ((barWidth + intParams[14]))) + (col * intParams[14]);
					barBounds[col][series][1] = barBounds[col][series][0] + barWidth;
					if(values[col][series] < 0) {
						barBounds[col][series][2] = baseBar - barHeight;
						barBounds[col][series][3] = baseBar;
					} else {
						barBounds[col][series][2] = baseBar;
						barBounds[col][series][3] = baseBar - barHeight;
					}
					hovered[col][series] = false;
				}
			}
		}
	}
	/**
	 * Repeats the legend layout to find each entry's clickable box. Layout starts at positions[13]
	 * plus a 10-pixel indent; the box height is the larger of 15 and the font height. Each entry
	 * ends boxsize pixels further down and is followed by another 10.
	 */
	public final void CalcLegend(Graphics g) {
		/*
		 * Calculates the clickable area of each legend entry
		 */
		if(options[5] == true) {
			// Load Legend parameters
			g.setFont(fonts[15]);
			FontMetrics fm = g.getFontMetrics();
			int legMax    = seriesNames.length;
			int legX      = positions[13][0];
			int legY      = positions[13][1];
			int indent    = 10;
			int boxsize   = 15;
			if(fm.getHeight() > boxsize) {
				boxsize = fm.getHeight();
			}
			// Skipped entirely when the legend option is off; legendBounds then keep the zeros
			// from allocateArrays.
			legY = legY + indent;
			// Title Offset
			if(textStrings[13] != null) {
				legY = legY + fm.getHeight() + 10;
			}
			// Draw each label item
			for(this.col = 0; this.col < legMax; this.col++) {
				// Offset X0 and Y0 for each item
				legY = legY + boxsize;
				// Draw Series Name
				if(seriesNames[this.col] != null) {
					// The hit box runs from 10 to 35 pixels right of legX, plus the width of the
					// series name.
					legendBounds[this.col][0] = legX + 10;
					legendBounds[this.col][1] = legX + 35 + fm.stringWidth(seriesNames[this.col]);
					legendBounds[this.col][2] = legY - boxsize;
					legendBounds[this.col][3] = legY;
				}
				legY = legY + indent;
			}
		}
	}
	/**
	 * Compares the key with every known name in turn, with no early exit, and ignores unknown
	 * keys. The verify helpers map null to defaults, such as false for options and 0 for integers.
	 * Because loadFromParameters passes every key even when its tag is missing, absent settings
	 * reset to these defaults.
	 */
	private void applyParameter(String paramName, String value) {
		if(paramName.equals("3D")) {
			options[0] = verifybool(value, "false");
		}
		if(paramName.equals("grid")) {
			options[1] = verifybool(value, "false");
		}
		if(paramName.equals("axis")) {
			options[2] = verifybool(value, "false");
		}
		if(paramName.equals("ylabels")) {
			options[3] = verifybool(value, "false");
		}
		if(paramName.equals("outline")) {
			options[4] = verifybool(value, "false");
		}
		if(paramName.equals("legend")) {
			options[5] = verifybool(value, "false");
		}
		if(paramName.equals("autoscale")) {
			options[6] = verifybool(value, "false");
		}
		if(paramName.equals("gradientfill")) {
			options[7] = verifybool(value, "false");
		}
		if(paramName.equals("nRows")) {
			intParams[0] = verifyint(value);
		}
		if(paramName.equals("nCols")) {
			intParams[1] = verifyint(value);
		}
		if(paramName.equals("vSpace")) {
			intParams[2] = verifyint(value);
		}
		if(paramName.equals("nSeries")) {
			intParams[3] = verifyint(value);
		}
		if(paramName.equals("barwidth")) {
			intParams[4] = verifyint(value);
		}
		if(paramName.equals("gridxpos")) {
			intParams[5] = verifyint(value);
		}
		if(paramName.equals("gridypos")) {
			intParams[6] = verifyint(value);
		}
		if(paramName.equals("depth3D")) {
			intParams[7] = verifyint(value);
		}
		if(paramName.equals("ndecplaces")) {
			intParams[8] = verifyint(value);
		}
		if(paramName.equals("labelOrientation")) {
			intParams[9] = verifyint(value);
		}
		if(paramName.equals("labelsY")) {
			intParams[10] = verifyint(value);
		}
		if(paramName.equals("labelsY_offset")) {
			intParams[11] = verifyint(value);
		}
		// Stores half the gap: "10" becomes 5 and "7" becomes 3 by integer division. A missing
		// value is treated as "10".
		if(paramName.equals("bar_spacing")) {
			intParams[14] = verifyint(verifystr(value, "10"));
			intParams[14] = intParams[14] / 2;
		}
		if(paramName.equals("gridStyle")) {
			intParams[15] = verifyint(value);
		}
		if(paramName.equals("chartScale")) {
			scale = verifydbl(value);
		}
		if(paramName.equals("chartStartY")) {
			startY = verifydbl(value);
		}
		if(paramName.equals("chartScale2")) {
			scale2 = verifydbl(value);
		}
		if(paramName.equals("chartStartY2")) {
			startY2 = verifydbl(value);
		}
		// Fonts are written as "Name,Style,Size"; see verifyfnt.
		if(paramName.equals("xlabel_font")) {
			fonts[13] = verifyfnt(value, "Courier,N,12", ",");
		}
		if(paramName.equals("ylabel_font")) {
			fonts[14] = verifyfnt(value, "Courier,N,12", ",");
		}
		if(paramName.equals("popupfont")) {
			fonts[16] = verifyfnt(value, "Courier,N,12", ",");
		}
		if(paramName.equals("gridColor")) {
			colors[13] = verifyclr(value, "255,255,255", ",");
		}
		if(paramName.equals("axisColor")) {
			colors[14] = verifyclr(value, "255,255,255", ",");
		}
		if(paramName.equals("floorColor")) {
			colors[15] = verifyclr(value, "255,255,255", ",");
		}
		if(paramName.equals("barOutlineColor")) {
			colors[16] = verifyclr(value, "255,255,255", ",");
		}
		if(paramName.equals("labelColor")) {
			colors[17] = verifyclr(value, "255,255,255", ",");
		}
		if(paramName.equals("BackgroundColor")) {
			colors[18] = verifyclr(value, "255,255,255", ",");
		}
		if(paramName.equals("LegendBackground")) {
			colors[20] = verifyclr(value, "255,255,255", ",");
		}
		if(paramName.equals("LegendBorder")) {
			colors[21] = verifyclr(value, "255,255,255", ",");
		}
		if(paramName.equals("LegendtextColor")) {
			colors[22] = verifyclr(value, "0,0,0", ",");
		}
		if(paramName.equals("popupbgcolor")) {
			colors[23] = verifyclr(value, "255,255,255", ",");
		}
		if(paramName.equals("y2label_color")) {
			colors[25] = verifyclr(value, "255,255,255", ",");
		}
		if(paramName.equals("linkcursor")) {
			handCursor = verifycursor(value, "hand");
		}
		if(paramName.equals("popup_pre")) {
			textStrings[14] = value;
		}
		if(paramName.equals("popup_post")) {
			textStrings[15] = value;
		}
		if(paramName.equals("ylabel_pre")) {
			textStrings[16] = value;
		}
		if(paramName.equals("ylabel_post")) {
			textStrings[17] = value;
		}
		if(paramName.equals("y2label_pre")) {
			textStrings[19] = value;
		}
		if(paramName.equals("y2label_post")) {
			textStrings[20] = value;
		}
		if(paramName.equals("thousandseparator")) {
			textStrings[18] = value;
		}
		if(paramName.equals("gridbgimage")) {
			gridBackground = downloadImage(value);
		}
		if(paramName.equals("gridbgcolor")) {
			colors[24] = verifyclr(value, "255,255,255", ",");
		}
		// A key textN with value "label|x,y|font|color" fills slot N-1, so "text3" writes index 2.
		// N must lie between 1 and intParams[12]. The bare key "text" is skipped by the length
		// check.
		if(paramName.length() > 4 && paramName.substring(0, 4).equals("text") && !"".equals(value) && value != null) {
			index = verifyint(paramName.substring(4));
			index -= 1;
			tokenizer = new StringTokenizer(value, "|");
			if(tokenizer.hasMoreTokens()) {
				textLabels[index]    = tokenizer.nextToken();
			}
			if(tokenizer.hasMoreTokens()) {
				tokenValue           = tokenizer.nextToken();
				textPositions[index][0]  = verifypos(tokenValue, 0, ",");
				textPositions[index][1]  = verifypos(tokenValue, 1, ",");
			}
			if(tokenizer.hasMoreTokens()) {
				textFonts[index]     = verifyfnt(tokenizer.nextToken(), "Arial,N,12", ",");
			}
			if(tokenizer.hasMoreTokens()) {
				textColors[index]    = verifyclr(tokenizer.nextToken(), "0,0,0", ",");
			}
		}
		// The value has the form "text|x,y|font|color". A value made only of "|" yields no tokens
		// and clears the title.
		if(paramName.equals("title") && !"".equals(value) && value != null) {
			tokenizer = new StringTokenizer(value, "|");
			if(tokenizer.hasMoreTokens()) {
				textStrings[10] = tokenizer.nextToken();
			} else {
				textStrings[10] = "";
			}
			if(tokenizer.hasMoreTokens()) {
				tokenValue             = tokenizer.nextToken();
				positions[10][0]       = verifypos(tokenValue, 0, ",");
				positions[10][1]       = verifypos(tokenValue, 1, ",");
			}
			if(tokenizer.hasMoreTokens()) {
				fonts[10]              = verifyfnt(tokenizer.nextToken(), "Courier,N,10", ",");
			}
			if(tokenizer.hasMoreTokens()) {
				colors[10]             = verifyclr(tokenizer.nextToken(), "0,0,0", ",");
			}
		}
		if(paramName.equals("xtitle") && !"".equals(value) && value != null) {
			tokenizer = new StringTokenizer(value, "|");
			if(tokenizer.hasMoreTokens()) {
				textStrings[11] = tokenizer.nextToken();
			} else {
				textStrings[11] = "";
			}
			if(tokenizer.hasMoreTokens()) {
				tokenValue             = tokenizer.nextToken();
				positions[11][0]       = verifypos(tokenValue, 0, ",");
				positions[11][1]       = verifypos(tokenValue, 1, ",");
			}
			if(tokenizer.hasMoreTokens()) {
				fonts[11]              = verifyfnt(tokenizer.nextToken(), "Courier,N,10", ",");
			}
			if(tokenizer.hasMoreTokens()) {
				colors[11]             = verifyclr(tokenizer.nextToken(), "0,0,0", ",");
			}
		}
		if(paramName.equals("ytitle") && !"".equals(value) && value != null) {
			tokenizer = new StringTokenizer(value, "|");
			if(tokenizer.hasMoreTokens()) {
				textStrings[12] = tokenizer.nextToken();
			} else {
				textStrings[12] = "";
			}
			if(tokenizer.hasMoreTokens()) {
				tokenValue             = tokenizer.nextToken();
				positions[12][0]       = verifypos(tokenValue, 0, ",");
				positions[12][1]       = verifypos(tokenValue, 1, ",");
			}
			if(tokenizer.hasMoreTokens()) {
				fonts[12]              = verifyfnt(tokenizer.nextToken(), "Courier,N,10", ",");
			}
			if(tokenizer.hasMoreTokens()) {
				colors[12]             = verifyclr(tokenizer.nextToken(), "0,0,0", ",");
			}
		}
		if(paramName.equals("legendtitle")) {
			textStrings[13] = value;
		}
		if(paramName.equals("legendposition")) {
			positions[13][0] = verifypos(value, 0, ",");
			positions[13][1] = verifypos(value, 1, ",");
		}
		if(paramName.equals("legendfont")) {
			fonts[15] = verifyfnt(value, "Courier,N,10", ",");
		}
		// A key imageN with value "file,x,y" fills slot N-1. Offsets are read with
		// Integer.parseInt without a fallback, so they must be plain integers; missing offsets
		// become 0.
		if(paramName.length() > 5 && paramName.substring(0, 5).equals("image") && !"".equals(value) && value != null) {
			index = verifyint(paramName.substring(5));
			index -= 1;
			tokenizer = new StringTokenizer(value, ",");
			if(tokenizer.hasMoreTokens()) {
				images[index]        = downloadImage(tokenizer.nextToken());
			}
			if(tokenizer.hasMoreTokens()) {
				imageOffset[index][0] = Integer.parseInt(tokenizer.nextToken());
			} else {
				imageOffset[index][0] = 0;
			}
			if(tokenizer.hasMoreTokens()) {
				imageOffset[index][1] = Integer.parseInt(tokenizer.nextToken());
			} else {
				imageOffset[index][1] = 0;
			}
		}
		// Label keys are only recognised up to the current column count, so nCols must be applied
		// first.
		for(int i = 0; i < intParams[1]; i++) {
			if(paramName.equals("label" + (i + 1))) {
				if(!"".equals(value) && value != null) {
					dataLabels[i] = verifystr(value, "");
				}
			}
		}
		// A series value has the form "color|left or right|name|link|target". The name is reset to
		// "" first, and the colour (default grey) is copied into every column of the series.
		for(int i = 0; i < intParams[3]; i++) {
			if(paramName.equals("series" + (i + 1))) {
				if(!"".equals(value) && value != null) {
					tokenizer = new StringTokenizer(value, "|");
					Color temp = new Color(125, 125, 125);
					seriesNames[i] = "";
					if(tokenizer.hasMoreTokens()) {
						temp = verifyclr(tokenizer.nextToken(), "125,125,125", ",");
					}
					if(tokenizer.hasMoreTokens()) {
						secondAxis[i]    = verifyscale(tokenizer.nextToken(), "left");
					}
					if(tokenizer.hasMoreTokens())
						seriesNames[i] = verifystr(tokenizer.nextToken(), "");
					if(tokenizer.hasMoreTokens()) {
						seriesLinks[i][0] = verifystr(tokenizer.nextToken(), " ");
					}
					if(tokenizer.hasMoreTokens()) {
						seriesLinks[i][1] = verifystr(tokenizer.nextToken(), "_self");
					}
					for(int j = 0; j < intParams[1]; j++) {
						seriesColors[j][i] = temp;
					}
					if(secondAxis[i] == true) {
						hasSecondAxis = true;
					}
				}
			}
		}
		// A target value has the form "color|thickness|value|name|font"; fields that are missing
		// keep their previous values.
		for(int i = 0; i < 20; i++) {
			if(paramName.equals("target" + (i + 1))) {
				if(!"".equals(value) && value != null) {
					tokenizer = new StringTokenizer(value, "|");
					if(tokenizer.hasMoreTokens()) {
						targetColors[i] = verifyclr(tokenizer.nextToken(), "0,0,0", ",");
					}
					if(tokenizer.hasMoreTokens()) {
						targetThickness[i] = verifyint(tokenizer.nextToken());
					}
					if(tokenizer.hasMoreTokens()) {
						targetValues[i][0] = verifydbl(tokenizer.nextToken());
					}
					if(tokenizer.hasMoreTokens()) {
						targetNames[i] = tokenizer.nextToken();
					}
					if(tokenizer.hasMoreTokens()) {
						targetFonts[i] = verifyfnt(tokenizer.nextToken(), "Arial,N,10", ",");
					}
				}
			}
		}
	}
	/**
	 * Parses "value,link,target" into one bar. Each token after the third joins the target onto
	 * the link with a comma and becomes the new target, so the last token is always the target.
	 * For example, "5,p.htm?a=1,b=2,_blank" gives link "p.htm?a=1,b=2" and target "_blank".
	 */
	private void parseDataValue(String value, int series, int col) {
		boolean hasValue = !"".equals(value);
		boolean notNull = value != null;
		hasValue = hasValue & notNull;
		int index = 0;
		if(hasValue) {
			tokenizer = new StringTokenizer(value, ",");
			while(tokenizer.hasMoreTokens()) {
				if(index == 0) {
					// The first token must be numeric; Double.parseDouble has no fallback here.
					values[col][series] = Double.parseDouble(tokenizer.nextToken());
				}
				if(index == 1) {
					popupLinks[col][series][0] = tokenizer.nextToken();
				}
				if(index == 2) {
					popupLinks[col][series][1] = tokenizer.nextToken();
				}
				if(index > 2) {
					popupLinks[col][series][0] = popupLinks[col][series][0] + "," + popupLinks[col][series][1];
					popupLinks[col][series][1] = tokenizer.nextToken();
				}
				index++;
			}
		}
	}
	/**
	 * Must run after intParams[1], [3], [12] and [13] are set. Link slots default to " " and
	 * "_self", which the mouse handlers treat as having no link.
	 */
	private void allocateArrays() {
		/*
		 * Allocates arrays for data, links, texts and images based on
		 * number of columns, series, texts and images
		 */
		dataLabels = new String[intParams[1]];
		// Second Vertical Axis
		secondAxis = new boolean[intParams[3]];
		seriesColors = new Color[intParams[1]][intParams[3]];
		seriesNames = new String[intParams[3]];
		values = new double[intParams[1]][intParams[3]];
		popupLinks = new String[intParams[1]][intParams[3]][2];
		seriesLinks = new String[intParams[3]][2];
		legendBounds = new int[intParams[3]][4];
		textLabels = new String[intParams[12]];
		textColors = new Color[intParams[12]];
		textFonts = new Font[intParams[12]];
		textPositions = new int[intParams[12]][2];
		images = new Image[intParams[13]];
		imageOffset = new int[intParams[13]][2];
		for(int i = 0; i < intParams[1]; i++) {
			dataLabels[i] = " ";
			for(int j = 0; j < intParams[3]; j++) {
				seriesColors[i][j] = new Color(125, 125, 125);
				values[i][j] = 0;
				popupLinks[i][j][0] = " ";
				popupLinks[i][j][1] = "_self";
			}
		}
		for(int i = 0; i < intParams[3]; i++) {
			seriesNames[i]    = " ";
			seriesLinks[i][0] = " ";
			seriesLinks[i][1] = "_self";
			legendBounds[i][0] = 0;
			legendBounds[i][1] = 0;
			legendBounds[i][2] = 0;
			legendBounds[i][3] = 0;
			secondAxis[i] = false;
		}
		for(int i = 0; i < intParams[12]; i++) {
			textLabels[i] = "";
			textColors[i] = new Color(0, 0, 0);
			textFonts[i] = new Font("Arial", Font.PLAIN, 12);
			textPositions[i][0] = 0;
			textPositions[i][1] = 0;
		}
		for(int i = 0; i < intParams[13]; i++) {
			images[i] = null;
			imageOffset[i][0] = 0;
			imageOffset[i][1] = 0;
		}
	}
	/**
	 * Reads the file once and makes three passes. The first finds the highest textN and imageN
	 * numbers, and the second applies nCols and nSeries. After allocation, the third applies every
	 * line, so key order in the file does not matter. For example, text1 and text4 give four text
	 * slots.
	 */
	private void loadProperties(String configFile) {
		/*
		 * Loads configuration parameters from the server,
		 * then checks if any text or images were set that
		 * require more allocated locations in the arrays
		 */
		int pos = 0;
		if(readLines(configFile)) {
			int maxImage = 0;
			int maxText = 0;
			Enumeration<String> linenum = lines.elements();
			while(linenum.hasMoreElements()) {
				line = linenum.nextElement();
				// Lines starting with "<!-" are comments. A line without ": " keeps the key " ",
				// which matches no parameter.
				if(!line.startsWith("<!-")) {
					String key = " ";
					String value = " ";
					pos = line.indexOf(": ");
					if(pos > 0) {
						key = line.substring(0, pos).trim();
						// The value starts after the colon and is trimmed, which drops the space
						// after ": ".
						value = line.substring(pos + 1).trim();
					}
					if(key.length() > 4 && key.substring(0, 4).equals("text")) {
						index = verifyint(key.substring(4));
						if(index > maxText) {
							maxText = index;
						}
					}
					if(key.length() > 5 && key.substring(0, 5).equals("image")) {
						index = verifyint(key.substring(5));
						if(index > maxImage) {
							maxImage = index;
						}
					}
				}
			}
			intParams[12] = maxText;
			intParams[13] = maxImage;
			linenum = lines.elements();
			while(linenum.hasMoreElements()) {
				line = linenum.nextElement();
				if(!line.startsWith("<!-")) {
					String key = " ";
					String value = " ";
					pos = line.indexOf(": ");
					if(pos > 0) {
						key = line.substring(0, pos).trim();
						value = line.substring(pos + 1).trim();
					}
					if(key.equals("nCols") || key.equals("nSeries")) {
						applyParameter(key, value);
					}
				}
			}
			allocateArrays();
			linenum = lines.elements();
			while(linenum.hasMoreElements()) {
				line = linenum.nextElement();
				if(!line.startsWith("<!-")) {
					String key = " ";
					String value = " ";
					pos = line.indexOf(": ");
					if(pos > 0) {
						key = line.substring(0, pos).trim();
						value = line.substring(pos + 1).trim();
					}
					applyParameter(key, value);
				}
			}
		}
	}
	/**
	 * Counts textN and imageN tags from 1 up to the first missing number. With text1, text2 and
	 * text4 the count is 2, so text4 is never applied. nCols and nSeries are applied before
	 * allocation, then again in the full pass.
	 */
	private void loadFromParameters() {
		/*
		 * Loads from HTML parameters an applet tag, then
		 * checks if any text or images were set that
		 * require more allocated locations in the arrays
		 */
		String params[] = new String[56];
		int i = 0;
		applyParameter("nCols", getParameter("nCols"));
		applyParameter("nSeries", getParameter("nSeries"));
		line = getParameter("text" + (i + 1));
		while(line != null) {
			i++;
			line = getParameter("text" + (i + 1));
		}
		intParams[12] = i;
		i = 0;
		line = getParameter("image" + (i + 1));
		while(line != null) {
			i++;
			line = getParameter("image" + (i + 1));
		}
		intParams[13] = i;
		allocateArrays();
		params[0]     = "3D";
		params[1]     = "grid";
		params[2]     = "axis";
		params[3]     = "ylabels";
		params[4]     = "outline";
		params[5]     = "legend";
		params[6]     = "nCols";
		params[7]     = "nRows";
		params[8]     = "vSpace";
		params[9]     = "nSeries";
		params[10]    = "barwidth";
		params[11]    = "gridxpos";
		params[12]    = "gridypos";
		params[13]    = "depth3D";
		params[14]    = "ndecplaces";
		params[15]    = "labelOrientation";
		params[16]    = "labelsY";
		params[17]    = "chartScale";
		params[18]    = "chartStartY";
		params[19]    = "xlabel_font";
		params[20]    = "ylabel_font";
		params[21]    = "gridColor";
		params[22]    = "axisColor";
		params[23]    = "floorColor";
		params[24]    = "barOutlineColor";
		params[25]    = "labelColor";
		params[26]    = "BackgroundColor";
		params[27]    = "LegendBackground";
		params[28]    = "LegendBorder";
		params[29]    = "LegendtextColor";
		params[30]    = "title";
		params[31]    = "xtitle";
		params[32]    = "ytitle";
		params[33]    = "legendtitle";
		params[34]    = "legendposition";
		params[35]    = "legendfont";
		params[36]    = "autoscale";
		params[37]    = "popupbgcolor";
		params[38]    = "linkcursor";
		params[39]    = "popup_pre";
		params[40]    = "popup_post";
		params[41]    = "ylabel_pre";
		params[42]    = "ylabel_post";
		params[43]    = "labelsY_offset";
		params[44]    = "gridbgimage";
		params[45]    = "gridbgcolor";
		params[46]    = "popupfont";
		params[47]    = "gradientfill";
		params[48]    = "bar_spacing";
		params[49]    = "gridStyle";
		params[50]    = "thousandseparator";
		params[51]    = "chartScale2";
		params[52]    = "chartStartY2";
		params[53]    = "y2label_color";
		params[54]    = "y2label_pre";
		params[55]    = "y2label_post";
		// Every entry in the 56-name table is filled, so each name is applied with whatever
		// getParameter returns, even null.
		for(i = 0; i < 56; i++) {
			if(params[i] != null) {
				applyParameter(params[i], getParameter(params[i]));
			}
		}
		for(i = 0; i < intParams[1]; i++) {
			line = "label" + (i + 1);
			applyParameter(line, getParameter(line));
		}
		for(i = 0; i < intParams[12]; i++) {
			line = "text" + (i + 1);
			applyParameter(line, getParameter(line));
		}
		for(i = 0; i < intParams[13]; i++) {
			line = "image" + (i + 1);
			applyParameter(line, getParameter(line));
		}
		for(i = 0; i < intParams[3]; i++) {
			line = "series" + (i + 1);
			applyParameter(line, getParameter(line));
		}
		// All 20 target slots are tried; missing tags leave the defaults from startUp.
		for(i = 0; i < 20; i++) {
			line = "target" + (i + 1);
			applyParameter(line, getParameter(line));
		}
	}
	/**
	 * Each "dataCseriesS: value" line is matched against every column and series pair. Keys
	 * outside the current counts match nothing and are ignored.
	 */
	private void loadDataUrl(String dataUrl) {
		/*
		 * Reads bar values and links from a data file
		 */
		int pos = 0;
		if(readLines(dataUrl)) {
			Enumeration<String> linenum = lines.elements();
			while(linenum.hasMoreElements()) {
				line = linenum.nextElement();
				if(!line.startsWith("<!-")) {
					String key 	= " ";
					String value 	= " ";
					pos = line.indexOf(": ");
					if(pos > 0) {
						key = line.substring(0, pos).trim();
						value = line.substring(pos + 1).trim();
					}
					for(series = 0; series < intParams[3]; series++) {
						for(this.col = 0; this.col < intParams[1]; this.col++) {
							if(key.equals("data" + (this.col + 1) + "series" + (series + 1))) {
								if(!"".equals(value) && value != null) {
									parseDataValue(value, series, this.col);
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Reads tags named dataCseriesS for every column C and series S; missing or empty tags leave
	 * the zero default.
	 */
	private void loadDataParameters() {
		/*
		 * Reads bar values and links from the Applet tag parameters
		 */
		for(series = 0; series < intParams[3]; series++) {
			for(col = 0; col < intParams[1]; col++) {
				line = getParameter("data" + (col + 1) + "series" + (series + 1));
				boolean hasValue = !"".equals(line);
				boolean notNull = line != null;
				hasValue = hasValue & notNull;
				if(hasValue) {
					parseDataValue(line, series, col);
				}
			}
		}
	}
	/**
	 * Picks a start and a step per row for each axis, so that intParams[0] rows cover all values.
	 * For example, values 3 to 47 over 5 rows: the start 3 stays 3 and the step roundValue(8.8) is
	 * 8. The start drops to -5 and is raised to 0 because all values are non-negative. The step
	 * then grows to 16, covering 0 to 80.
	 */
	public final void auto_scale() {
		//
		// Determines the values used when autoscaling
		double maximum, minimum, range, startY_default, scale_default;
		//
		// Determine Maximum and Minimum
		// of the values on the first axis
		minimum = 999999999999.99;
		maximum = -999999999999.99;
		for(this.col = 0; this.col < intParams[1]; this.col++) {
			for(series = 0; series < intParams[3]; series++) {
				if(secondAxis[series] == false) {
					if(values[this.col][series] > maximum) {
						maximum = values[this.col][series];
					}
					if(values[this.col][series] < minimum) {
						minimum = values[this.col][series];
					}
				}
			}
		}
		// Clamping a negative maximum to 0 keeps zero on the axis when every value is negative.
		if(maximum < 0) {
			maximum = 0;
		}
		// Equal extremes would give a zero range. A tiny minimum, or a maximum of 1 when all
		// values are 0, makes the range positive.
		if(maximum == minimum) {
			if(maximum > 0) {
				minimum = .000000000001;
			}
			if(maximum < 0) {
				maximum = .000000000001;
			}
			if(maximum == 0) {
				maximum = 1;
			}
		}
		range = maximum - minimum;
		startY_default = minimum;
		startY = roundValue(startY_default);
		scale_default = roundValue(range / intParams[0]);
		scale = scale_default;
		// Ensure that startY is below the minimum
		while(startY >= startY_default) {
			startY = startY - scale;
		}
		if((startY_default >= 0) && (startY < 0)) {
			startY = 0;
		}
		// Ensure that All Plot Series is visible
		while(maximum > (startY + (scale * intParams[0]))) {
			scale = scale + scale_default;
		}
		if(hasSecondAxis == true) {
			minimum = 999999999999.99;
			maximum = -999999999999.99;
			for(this.col = 0; this.col < intParams[1]; this.col++) {
				for(series = 0; series < intParams[3]; series++) {
					if(secondAxis[series] == true) {
						if(values[this.col][series] > maximum) {
							maximum = values[this.col][series];
						}
						if(values[this.col][series] < minimum) {
							minimum = values[this.col][series];
						}
					}
				}
			}
			if(maximum < 0) {
				maximum = 0;
			}
			// The second axis uses 0 instead of a tiny value when the extremes are equal.
			if(maximum == minimum) {
				if(maximum > 0) {
					minimum = 0;
				}
				if(maximum < 0) {
					maximum = 0;
				}
				if(maximum == 0) {
					maximum = 1;
				}
			}
			range = maximum - minimum;
			startY_default = minimum;
			startY2 = roundValue(startY_default);
			scale_default = roundValue(range / intParams[0]);
			scale2 = scale_default;
			// Ensure that startY2 is below the minimum
			while(startY2 >= startY_default) {
				startY2 = startY2 - scale2;
			}
			if((startY_default >= 0) && (startY2 < 0)) {
				startY2 = 0;
			}
			// Ensure that All Plot Series is visible
			while(maximum > (startY2 + scale2 * intParams[0])) {
				scale2 = scale2 + scale_default;
			}
		}
		scale2 = round_dec(scale2, intParams[8]);
		scale     = round_dec(scale, intParams[8]);
		startY2 = round_dec(startY2, intParams[8]);
		startY = round_dec(startY, intParams[8]);
		// A step that rounds to zero becomes one unit of the last shown decimal, for example 0.01
		// with 2 decimals.
		if(scale == 0) {
			scale = Math.pow(10, (-1 * intParams[8]));
		}
		if(scale2 == 0) {
			scale2 = Math.pow(10, (-1 * intParams[8]));
		}
	}
	/**
	 * Keeps the first significant digit and zeroes every later digit, working on the 6-decimal
	 * text form. For example, 347.25 gives 300, 8.8 gives 8, 0.0456 gives 0.04 and -347 gives
	 * -300. Magnitudes below 0.0000005 give 0.
	 */
	public final double roundValue(double value) {
		String s = DoubleToStr(value, 6, "");
		String num0 = "";		// value with every digit after the first significant one zeroed
		int len = s.length();
		boolean firstSeen = false;
		int i;
		for(i = 0; i < len; i++) {
			// keep only the first significant digit
			if(firstSeen == true) {
				if(!(s.substring(i, i + 1).equals("1")  ||
						s.substring(i, i + 1).equals("2")  ||
						s.substring(i, i + 1).equals("3")  ||
						s.substring(i, i + 1).equals("4")  ||
						s.substring(i, i + 1).equals("5")  ||
						s.substring(i, i + 1).equals("6")  ||
						s.substring(i, i + 1).equals("7")  ||
						s.substring(i, i + 1).equals("8")  ||
						s.substring(i, i + 1).equals("9"))) {
					num0  = num0 + s.substring(i, i + 1);
				} else {
					num0  = num0 + "0";
				}
			} else {
				num0  = num0 + s.substring(i, i + 1);
			}
			if(s.substring(i, i + 1).equals("1") || s.substring(i, i + 1).equals("2") ||
					s.substring(i, i + 1).equals("3") || s.substring(i, i + 1).equals("4") ||
					s.substring(i, i + 1).equals("5") || s.substring(i, i + 1).equals("6") ||
					s.substring(i, i + 1).equals("7") || s.substring(i, i + 1).equals("8") ||
					s.substring(i, i + 1).equals("9")) {
				firstSeen = true;
			}
		}
		return verifydbl(num0);
	}
	/**
	 * Rounds half up to the given number of decimals. For example, 16.456 with 2 decimals gives
	 * 1645.6, rounded to 1646, which is 16.46.
	 */
	public static final double round_dec(double input, int dec_places) {

		long base = (long) Math.pow(10, dec_places);
		double temp = Math.round(input * base);
		return temp/base;
	}
	/**
	 * Formats a number with a fixed number of decimals and breakStr between groups of three
	 * digits. For example, 1234567.891 with 2 and "," gives "1,234,567.89", and -1234.5 with 1
	 * gives "-1,234.5". With 0 decimals and a magnitude under 1000, the number is simply rounded.
	 */
	public static final String DoubleToStr(double number, int ndecs, String breakStr) {
		/*
		 * Formats a number with a fixed number of decimals
		 * and a thousands separator
		 */
		ndecs = Math.max(0, ndecs);
		String decs = "";
		String ret = "";
		if(ndecs == 0 && number < 1000 && number > -1000) {
			return Math.round(number) + "";
		}
		long base = (long) Math.pow(10, ndecs);
		long trnum = Math.round(number * base);
		// Adding base keeps leading zeros in the fraction. For example, a fraction of 5 with base
		// 100 becomes 105, and dropping the first character leaves "05".
		long frac = Math.abs(trnum) % base + base;
		if(ndecs > 0) {
			decs = "." + (frac + "").substring(1);
		}
		ret += decs;
		long whole = trnum / base;
		if(whole == 0) {
			if(number < 0) {
				ret = "-0" + ret;
			} else {
				ret = "0" + ret;
			}
		} else if(whole > 0) {
			while(whole >= 1) {
				// Adding 1000 pads each inner group to three digits, so 5 becomes "005". The top
				// group, below 1000, is written without padding.
				long t2 = whole % 1000 + 1000;
				if(t2 >= 1000 && whole >= 1000) {
					ret = breakStr + ("" + t2).substring(1) + ret;
				} else {
					ret = (whole % 1000) + ret;
				}
				whole /= 1000;
			}
		} else if(whole < 0) {
			while(whole <= -1) {
				// For negative numbers, subtracting 1000 gives "-1xyz", and substring(2) keeps the
				// three digits; the leading group keeps its minus sign.
				long t2 = whole % 1000 - 1000;
				if(t2 <= -1000 && whole <= -1000) {
					ret = breakStr + ("" + t2).substring(2) + ret;
				} else {
					ret = (whole % 1000) + ret;
				}
				whole /= 1000;
			}
		}
		return ret;
	}
	/**
	 * Accepts "r,g,b", "#rrggbb" or a colour name, using defcolor when the value is null or empty.
	 * Numeric parsing runs first and falls to black on any failure, such as "300,0,0", which Color
	 * rejects. A hex form then overrides that result, and a matching name overrides both.
	 */
	public static final Color verifyclr(String fullcolor,String defcolor,String delim){
		Color newcolor=new Color(0,0,0);

		if(fullcolor==null || fullcolor.equals("")){fullcolor=defcolor;}
		int r=0, g=0, b=0;
		String clr;
		try{clr=fullcolor.trim();}
		catch(Exception e){clr="0"+delim+"0"+delim+"0";}
		clr=verifystr(clr,defcolor);
		StringTokenizer st=new StringTokenizer(clr,delim);
		try{
			// Math.abs turns "-10" into 10, but values above 255 still make the Color constructor
			// fail.
			if(st.hasMoreTokens())r=Math.abs(Integer.parseInt(st.nextToken()));
			if(st.hasMoreTokens())g=Math.abs(Integer.parseInt(st.nextToken()));
			if(st.hasMoreTokens())b=Math.abs(Integer.parseInt(st.nextToken()));
			newcolor=new Color(r,g,b);
		}catch (Exception e){newcolor=new Color(0,0,0);}
		if(clr.startsWith("#") && clr.length() > 6){
			r=hexconvert(clr.substring(1,3));
			g=hexconvert(clr.substring(3,5));
			b=hexconvert(clr.substring(5,7));
			newcolor=new Color(r,g,b);
		}
		if(clr.equalsIgnoreCase("red"))newcolor=new Color(255,0,0);
		if(clr.equalsIgnoreCase("light red"))newcolor=new Color(255,75,75);
		if(clr.equalsIgnoreCase("dark red"))newcolor=new Color(100,0,0);
		if(clr.equalsIgnoreCase("green"))newcolor=new Color(0,255,0);
		if(clr.equalsIgnoreCase("light green"))newcolor=new Color(75,255,75);
		if(clr.equalsIgnoreCase("dark green"))newcolor=new Color(0,100,0);
		if(clr.equalsIgnoreCase("blue"))newcolor=new Color(0,0,255);
		if(clr.equalsIgnoreCase("light blue"))newcolor=new Color(75,75,255);
		if(clr.equalsIgnoreCase("dark blue"))newcolor=new Color(0,0,100);
		if(clr.equalsIgnoreCase("orange"))newcolor=new Color(255,128,0);
		if(clr.equalsIgnoreCase("light orange"))newcolor=new Color(255,175,100);
		if(clr.equalsIgnoreCase("dark orange"))newcolor=new Color(208,104,0);
		if(clr.equalsIgnoreCase("yellow"))newcolor=new Color(255,255,0);
		if(clr.equalsIgnoreCase("light yellow"))newcolor=new Color(255,255,100);
		if(clr.equalsIgnoreCase("dark yellow"))newcolor=new Color(200,200,0);
		if(clr.equalsIgnoreCase("pink"))newcolor=new Color(255,128,128);
		if(clr.equalsIgnoreCase("light pink"))newcolor=new Color(255,172,172);
		if(clr.equalsIgnoreCase("dark pink"))newcolor=new Color(255,77,77);
		if(clr.equalsIgnoreCase("purple"))newcolor=new Color(255,0,255);
		if(clr.equalsIgnoreCase("light purple"))newcolor=new Color(255,100,255);
		if(clr.equalsIgnoreCase("dark purple"))newcolor=new Color(140,0,140);
		if(clr.equalsIgnoreCase("grey"))newcolor=new Color(127,127,127);
		if(clr.equalsIgnoreCase("light grey"))newcolor=new Color(200,200,200);
		if(clr.equalsIgnoreCase("dark grey"))newcolor=new Color(50,50,50);
		if(clr.equalsIgnoreCase("black"))newcolor=new Color(0,0,0);
		if(clr.equalsIgnoreCase("white"))newcolor=new Color(255,255,255);
		return newcolor;
	}
	/**
	 * Converts two hex characters to 0 to 255. For example, "C8" gives 12*16+8 = 200. Unrecognised
	 * characters count as 0, and strings shorter than two characters become "00".
	 */
	public static final int hexconvert(String h){
		int r=0,l=0, color;
		String fullhex="00", hex;
		try{hex=h.trim();}catch(Exception e){hex=fullhex;}
		if(hex.length()<2){hex=fullhex;}
		if(hex.substring(0,1).equalsIgnoreCase("0"))r=0;
		if(hex.substring(0,1).equalsIgnoreCase("1"))r=1;
		if(hex.substring(0,1).equalsIgnoreCase("2"))r=2;
		if(hex.substring(0,1).equalsIgnoreCase("3"))r=3;
		if(hex.substring(0,1).equalsIgnoreCase("4"))r=4;
		if(hex.substring(0,1).equalsIgnoreCase("5"))r=5;
		if(hex.substring(0,1).equalsIgnoreCase("6"))r=6;
		if(hex.substring(0,1).equalsIgnoreCase("7"))r=7;
		if(hex.substring(0,1).equalsIgnoreCase("8"))r=8;
		if(hex.substring(0,1).equalsIgnoreCase("9"))r=9;
		if(hex.substring(0,1).equalsIgnoreCase("A"))r=10;
		if(hex.substring(0,1).equalsIgnoreCase("B"))r=11;
		if(hex.substring(0,1).equalsIgnoreCase("C"))r=12;
		if(hex.substring(0,1).equalsIgnoreCase("D"))r=13;
		if(hex.substring(0,1).equalsIgnoreCase("E"))r=14;
		if(hex.substring(0,1).equalsIgnoreCase("F"))r=15;
		if(hex.substring(1,2).equalsIgnoreCase("0"))l=0;
		if(hex.substring(1,2).equalsIgnoreCase("1"))l=1;
		if(hex.substring(1,2).equalsIgnoreCase("2"))l=2;
		if(hex.substring(1,2).equalsIgnoreCase("3"))l=3;
		if(hex.substring(1,2).equalsIgnoreCase("4"))l=4;
		if(hex.substring(1,2).equalsIgnoreCase("5"))l=5;
		if(hex.substring(1,2).equalsIgnoreCase("6"))l=6;
		if(hex.substring(1,2).equalsIgnoreCase("7"))l=7;
		if(hex.substring(1,2).equalsIgnoreCase("8"))l=8;
		if(hex.substring(1,2).equalsIgnoreCase("9"))l=9;
		if(hex.substring(1,2).equalsIgnoreCase("A"))l=10;
		if(hex.substring(1,2).equalsIgnoreCase("B"))l=11;
		if(hex.substring(1,2).equalsIgnoreCase("C"))l=12;
		if(hex.substring(1,2).equalsIgnoreCase("D"))l=13;
		if(hex.substring(1,2).equalsIgnoreCase("E"))l=14;
		if(hex.substring(1,2).equalsIgnoreCase("F"))l=15;
		color=(16*r)+l;
		return color;
	}
	/**
	 * Returns the first number of "x,y" when ix is 0, and otherwise the second, or the first if
	 * there is no second. Signs are dropped, so "120,-40" with ix 1 gives 40; a parse failure
	 * gives 0.
	 */
	public static final int verifypos(String ln,int ix,String delim){
		int num=0;
		String pos;
		try{pos=ln.trim();}catch(Exception e){pos="0,0";}
		StringTokenizer st=new StringTokenizer(pos,delim);
		try{
			if(st.hasMoreTokens())num=Math.abs(Integer.parseInt(st.nextToken()));
			if(ix>0 && st.hasMoreTokens())num=Math.abs(Integer.parseInt(st.nextToken()));
		}catch (Exception e){num=0;}
		return num;
	}
	/**
	 * Only null and "" fall back to the default; a single space is kept as a real value.
	 */
	public static final String verifystr(String value,String defstr){
		String str=" ";
		if(value!=null && !value.equals(""))str=value;
		else str=defstr;
		return str;
	}
	/**
	 * True only when the first character is 't' in either case, so "yes" gives false.
	 */
	public static final boolean verifybool(String value,String defstr){
		boolean bool=false; char c;
		if(value==null || value.length()<1)value=defstr;
		c=value.toLowerCase().substring(0,1).charAt(0);
		if(c=='t')bool=true;
		return bool;
	}
	/**
	 * True, meaning the right-hand axis, when the value starts with 'r' in either case; anything
	 * else is the left axis.
	 */
	public static final boolean verifyscale(String ln,String defstr){
		boolean bool=false; char c;
		if(ln==null || ln.length()<1)ln=defstr;
		c=ln.toLowerCase().substring(0,1).charAt(0);
		if(c=='r')bool=true;
		return bool;
	}
	/**
	 * Null input raises an exception inside trim, which is caught, so null and non-numeric text
	 * both give 0.
	 */
	public static final int verifyint(String ln){
		int num=0; String st;
		try{st=ln.trim();}catch(Exception e){st="0";}
		try{num=Integer.parseInt(st);}
		catch (Exception e){num=0;}
		return num;
	}
	/**
	 * Parses "Name,Style,Size", where the style is B, I, BI or IB and anything else is plain.
	 * Missing tokens fall back to Courier, N and 12 rather than to defstr, which is used only for
	 * null or empty input. For example, "Arial,b" gives bold Arial at 12. A bad size gives plain
	 * Courier 12.
	 */
	public static final Font verifyfnt(String ln,String defstr,String delim){
		String f, t="N";
		int s;
		Font fnt;
		try{f=ln.trim();}catch(Exception e){f=defstr;}
		f=verifystr(f,defstr);
		StringTokenizer st=new StringTokenizer(f,delim);
		try{
			f="Courier"; t="N"; s=12;
			if(st.hasMoreTokens())f=st.nextToken();
			if(st.hasMoreTokens())t=st.nextToken().toUpperCase();
			if(st.hasMoreTokens())s=Integer.parseInt(st.nextToken());
			if(t.equals("B"))fnt=new Font(f,Font.BOLD,s);
			else if(t.equals("I"))fnt=new Font(f,Font.ITALIC,s);
			else if(t.equals("BI") || t.equals("IB"))fnt=new Font(f,Font.BOLD+Font.ITALIC,s);
			else fnt=new Font(f,Font.PLAIN,s);
		}catch (Exception e){fnt=new Font("Courier",Font.PLAIN,12);}
		return fnt;
	}
	/**
	 * Null and unparsable text both give 0.0.
	 */
	public static final double verifydbl(String num) {
		double dbl = 0.0;
		String st;
		try {
			st = num.trim();
		} catch(Exception e) {
			st = "0.0";
		}
		try {
			dbl = Double.parseDouble(st);
		} catch(Exception e) {
			dbl = 0.0;
		}
		return dbl;
	}
	/**
	 * Null input uses defstr; a name that is not recognised gives the default cursor.
	 */
	public static final Cursor verifycursor(String ln,String defstr){
		String cur;
		Cursor c=new Cursor(Cursor.DEFAULT_CURSOR);
		if(defstr==null)defstr="default";
		if(ln==null)ln=defstr;
		try{cur=ln.trim();}catch(Exception e){cur="default";}
		if(cur.equalsIgnoreCase("crosshair"))c=new Cursor(Cursor.CROSSHAIR_CURSOR);
		if(cur.equalsIgnoreCase("default"))c=new Cursor(Cursor.DEFAULT_CURSOR);
		if(cur.equalsIgnoreCase("hand"))c=new Cursor(Cursor.HAND_CURSOR);
		if(cur.equalsIgnoreCase("move"))c=new Cursor(Cursor.MOVE_CURSOR);
		if(cur.equalsIgnoreCase("text"))c=new Cursor(Cursor.TEXT_CURSOR);
		if(cur.equalsIgnoreCase("wait"))c=new Cursor(Cursor.WAIT_CURSOR);
		return c;
	}
	/**
	 * Resolves the path against the code base and reads every line into a new lines vector,
	 * decoded with charset. Returns false on a bad URL or an I/O error, so callers ignore any
	 * lines read before the failure.
	 */
	private boolean readLines(String url) {
		BufferedReader isr = null;
		boolean loaded = true;
		URL config = null;
		try {
			config = new URL(getCodeBase(), url);
		} catch(MalformedURLException mue) {
			System.out.println("Bad URL for File Location : " + url);
			loaded = false;
			return loaded;
		}
		URLConnection connection = null;
		lines = new Vector<String>();
		try {
			connection = config.openConnection();
			connection.connect();
			isr = new BufferedReader(new InputStreamReader(connection.getInputStream(),charset));
			while((line = isr.readLine()) != null) {
				lines.addElement(line);
			}
		} catch(IOException ioe) {
			System.out.println("IO Error:" + ioe.getMessage());
			loaded = false;
		} finally {
			try {
				if(isr != null) isr.close();
			} catch(IOException ioe) {}
		}
		return loaded;
	}
}
