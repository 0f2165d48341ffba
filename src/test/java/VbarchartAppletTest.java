/*
 * Tests the applet end to end: each test writes an HTML page into a temporary folder, opens it
 * through AppletViewer and paints it into a 400 × 300 image on the event thread. It then checks
 * the hit areas in barBounds and legendBounds, sampled pixel colours, parsed fields and the pages
 * the applet asks to open. Mouse events go through the event queue while standard output is
 * captured, since the viewer reports each page request by printing it. Two tests open no page and
 * call only static formatting and parsing helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * The applet's jobs, with the applet hosted by the stand-in AppletViewer as a page hosts it
 */
public class VbarchartAppletTest {
	/**
	 * Series 1 is on the left axis and series 2 on the right; a data value may carry a link and
	 * target after the number, and the link may contain commas, as bar.html?a=1,b=2 does.
	 */
	static final String PARAMS = "<param name=\"nCols\" value=\"2\"><param name=\"nSeries\" value=\"2\"><param name=\"nRows\" value=\"4\">"
			+ "<param name=\"vSpace\" value=\"40\"><param name=\"barwidth\" value=\"20\"><param name=\"bar_spacing\" value=\"10\">"
			+ "<param name=\"gridxpos\" value=\"60\"><param name=\"gridypos\" value=\"250\"><param name=\"BackgroundColor\" value=\"white\">"
			+ "<param name=\"gridbgcolor\" value=\"white\"><param name=\"popupbgcolor\" value=\"yellow\"><param name=\"popup_pre\" value=\"v=\">"
			+ "<param name=\"thousandseparator\" value=\",\"><param name=\"ndecplaces\" value=\"1\"><param name=\"legend\" value=\"true\">"
			+ "<param name=\"legendposition\" value=\"280,60\"><param name=\"title\" value=\"Title|150,60|Dialog,B,20|red\">"
			+ "<param name=\"series1\" value=\"blue|left|Sales|sales.html|_blank\"><param name=\"series2\" value=\"255,128,0|right|Units\">"
			+ "<param name=\"data1series1\" value=\"1234.5,bar.html?a=1,b=2,_blank\"><param name=\"data2series1\" value=\"2000,alert('x'),javascript\">"
			+ "<param name=\"data1series2\" value=\"20\"><param name=\"data2series2\" value=\"30\">";
	/**
	 * With 40-pixel rows, 500 per row makes 1234.5 a bar round(1234.5 × 40 / 500) = 99 high; kept
	 * apart so the autoscale test can leave the scales out.
	 */
	static final String SCALES = "<param name=\"chartScale\" value=\"500\"><param name=\"chartScale2\" value=\"10\">";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	AppletViewer viewer;
	VbarchartApplet chart;
	BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);

	private void host(String params) throws Exception {
		page(params);
		chart = (VbarchartApplet)viewer.open();
		render();
	}
	private void page(String params) throws Exception {
		File page = new File(folder.getRoot(), "page.html");
		// Naming the page page.html lets tests build expected link URLs by replacing that name in
		// documentBase.
		Files.writeString(page.toPath(), "<html><applet code=\"VbarchartApplet.class\" width=\"400\" height=\"300\">" + params + "</applet></html>");
		viewer = new AppletViewer(page.getPath());
	}
	private void render() throws Exception {
		// invokeAndWait returns only after painting has finished on the event thread, so the
		// pixels are final when read.
		EventQueue.invokeAndWait(() -> chart.paint(image.getGraphics()));
	}
	private String mouse(int id, int x, int y) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The stream is swapped to catch the viewer's printed page requests and restored in
		// finally, even when dispatch throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			EventQueue.invokeAndWait(() -> chart.dispatchEvent(new MouseEvent(chart, id, 0, 0, x, y, 1, false)));
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}
	private String pressBar(int col, int series) throws Exception {
		// A hit area holds left, right, bottom and top, so the press lands in its middle.
		int bar[] = chart.barBounds[col][series];
		return mouse(MouseEvent.MOUSE_PRESSED, (bar[0] + bar[1]) / 2, (bar[2] + bar[3]) / 2);
	}
	private Color barColor(int col, int series) {
		int bar[] = chart.barBounds[col][series];
		// One pixel under the top edge, at mid-width, lies inside the bar's fill.
		return new Color(image.getRGB((bar[0] + bar[1]) / 2, bar[3] + 1));
	}
	/**
	 * The ranges are half-open: x1 and y1 are excluded.
	 */
	private int countPixels(Color color, int x0, int y0, int x1, int y1) {
		int n = 0;
		for(int x = x0; x < x1; x++) {
			for(int y = y0; y < y1; y++) {
				n += image.getRGB(x, y) == color.getRGB() ? 1 : 0;
			}
		}
		return n;
	}
	@After
	public void close() {
		// viewer stays null in tests that open no page.
		if(viewer != null) {
			viewer.frame.dispose();
		}
	}

	@Test
	public void tagParametersDrawChart() throws Exception {
		host(PARAMS + SCALES);
		assertEquals(250 - 99, chart.barBounds[0][0][3]);
		assertEquals(Color.blue, barColor(0, 0));
		assertEquals(new Color(255, 128, 0), barColor(1, 1));
		// More than 30 red pixels in the box above the title's baseline at 150, 60 show that the
		// title was drawn in its colour.
		assertTrue(countPixels(Color.red, 150, 40, 250, 62) > 30);
	}
	@Test
	public void emptyFileParametersAndAbsentSpacingKeepTagsAndDefault() throws Exception {
		// Without bar_spacing the left edge is 60 + 5, so the spacing falls back to 5; empty file
		// names keep every value from the tags.
		page(PARAMS.replace("<param name=\"bar_spacing\" value=\"10\">", "") + SCALES);
		// a browser hands each value as a string of its own
		viewer.params.put("chartproperties", new String(""));
		viewer.params.put("chartdata", new String(""));
		chart = (VbarchartApplet)viewer.open();
		render();
		assertEquals(1234.5, chart.values[0][0], 0);
		assertEquals(60 + 5, chart.barBounds[0][0][0]);
	}
	@Test
	public void propertiesAndDataFilesBesidePageAreDrawn() throws Exception {
		// The file holds name: value lines under a comment opener; at 10 per 40-pixel row, 35
		// makes a bar 140 high.
		Files.writeString(new File(folder.getRoot(), "chart.txt").toPath(), "<!-- chart\nnCols: 2\nnSeries: 1\nnRows: 4\nvSpace: 40\nbarwidth: 20\n"
				+ "gridxpos: 60\ngridypos: 250\nchartScale: 10\nlabel2: May\nseries1: green|left|Rain\n");
		Files.writeString(new File(folder.getRoot(), "data.txt").toPath(), "data1series1: 15\ndata2series1: 35\n");
		host("<param name=\"chartproperties\" value=\"chart.txt\"><param name=\"chartdata\" value=\"data.txt\">");
		assertEquals(35, chart.values[1][0], 0);
		assertEquals("May", chart.dataLabels[1]);
		assertEquals("Rain", chart.seriesNames[0]);
		assertEquals(250 - 140, chart.barBounds[1][0][3]);
		assertEquals(Color.green, barColor(1, 0));
	}
	@Test
	public void autoscaleFollowsDataOnBothAxes() throws Exception {
		host(PARAMS + "<param name=\"autoscale\" value=\"true\">");
		// left 1234.5 to 2000 over 4 rows, right 20 to 30
		assertEquals(1000, chart.startY, 0);
		assertEquals(300, chart.scale, 0);
		assertEquals(18, chart.startY2, 0);
		assertEquals(4, chart.scale2, 0);
		// roundValue keeps the first significant digit
		assertEquals(0.03, chart.roundValue(0.0375), 1e-6);
		// The rest is dropped toward zero, not rounded: 0.0375 gives 0.03 and -37.5 gives -30.
		assertEquals(-30, chart.roundValue(-37.5), 0);
	}
	@Test
	public void hoveringBarShowsPopupAndHandCursor() throws Exception {
		host(PARAMS + SCALES);
		int bar[] = chart.barBounds[0][0];
		int x = (bar[0] + bar[1]) / 2, y = (bar[2] + bar[3]) / 2;
		mouse(MouseEvent.MOUSE_MOVED, x, y);
		assertEquals(Cursor.HAND_CURSOR, chart.getCursor().getType());
		render();
		// The walk climbs while the pixel above is yellow, ending on the box's top fill row just
		// under its outline; x + 11 is the first column right of the left outline at x + 10.
		int top = y - 1;
		while(image.getRGB(x + 11, top - 1) == Color.yellow.getRGB()) {
			top--;
		}
		FontMetrics fm = image.getGraphics().getFontMetrics(chart.fonts[16]);
		// The fill is stringWidth + 10 wide and the left outline takes one pixel, leaving
		// stringWidth + 9 yellow; the text is popup_pre, then the value with one decimal and a
		// comma separator.
		assertEquals(fm.stringWidth("v=1,234.5") + 9, countPixels(Color.yellow, x + 11, top, 400, top + 1));
	}
	@Test
	public void clickingLinkedBarsShowsTheirDocuments() throws Exception {
		host(PARAMS + SCALES);
		// The relative link resolves against the page's URL and keeps its _blank target.
		assertEquals("showDocument " + viewer.documentBase.toString().replace("page.html", "bar.html?a=1,b=2") + " _blank\n", pressBar(0, 0));
		// A javascript link is reported with target _self.
		assertEquals("showDocument javascript:alert('x') _self\n", pressBar(1, 0));
		// Series 2's bars have no link, so nothing is printed.
		assertEquals("", pressBar(0, 1));
	}
	@Test
	public void clickingLegendEntryShowsSeriesLink() throws Exception {
		host(PARAMS + SCALES);
		int entry[] = chart.legendBounds[0];
		String shown = mouse(MouseEvent.MOUSE_PRESSED, (entry[0] + entry[1]) / 2, (entry[2] + entry[3]) / 2);
		assertEquals("showDocument " + viewer.documentBase.toString().replace("page.html", "sales.html") + " _blank\n", shown);
	}
	@Test
	public void clickingTrialBannerShowsOrderPage() throws Exception {
		host(PARAMS + SCALES);
		// A press near the top-left corner opens the order page in the _top target.
		assertEquals("showDocument http://www.chartworks.example/bar_graph/vbargraph/order.htm _top\n", mouse(MouseEvent.MOUSE_PRESSED, 5, 5));
	}
	@Test
	public void setDatavalueRedrawsBar() throws Exception {
		host(PARAMS + SCALES);
		// The arguments are column, series, value and a flag; 5 on the right axis at 10 per
		// 40-pixel row is 20 pixels high.
		EventQueue.invokeAndWait(() -> chart.set_datavalue(1, 1, "5", true));
		render();
		assertEquals(250 - 20, chart.barBounds[1][1][3]);
		assertEquals(new Color(255, 128, 0), barColor(1, 1));
		// Even with the flag false, the value is stored and parsed without loss.
		EventQueue.invokeAndWait(() -> chart.set_datavalue(0, 0, "123456789.5", false));
		assertEquals(123456789.5, chart.values[0][0], 0);
	}
	@Test
	public void reloadDataRedrawsBars() throws Exception {
		host(PARAMS + SCALES);
		Files.writeString(new File(folder.getRoot(), "data2.txt").toPath(), "data1series1: 500\n");
		// The file is found beside the page; 500 at 500 per row makes a 40-pixel bar.
		EventQueue.invokeAndWait(() -> chart.reload_data("data2.txt", true));
		render();
		assertEquals(250 - 40, chart.barBounds[0][0][3]);
		assertEquals(Color.blue, barColor(0, 0));
	}
	@Test
	public void setParameterRedrawsTitle() throws Exception {
		host(PARAMS + SCALES);
		EventQueue.invokeAndWait(() -> chart.set_parameter("title", "Title|150,60|Dialog,B,20|0,160,0", true));
		render();
		// No red left in the title box shows the old title was fully painted over.
		assertEquals(0, countPixels(Color.red, 150, 40, 250, 62));
		assertTrue(countPixels(new Color(0, 160, 0), 150, 40, 250, 62) > 30);
	}
	@Test
	public void numbersAreFormattedWithDecimalsAndSeparator() {
		assertEquals("1,234,567.89", VbarchartApplet.DoubleToStr(1234567.891, 2, ","));
		// With "." as the separator, thousands groups and decimals both use dots.
		assertEquals("-1.005.5", VbarchartApplet.DoubleToStr(-1005.5, 1, "."));
		assertEquals("-0.5", VbarchartApplet.DoubleToStr(-0.5, 1, ""));
		// Zero decimal places drop the fraction, so 12.345 gives "12".
		assertEquals("12", VbarchartApplet.DoubleToStr(12.345, 0, ","));
		assertEquals(123456789.5, VbarchartApplet.verifydbl("123456789.5"), 0);
	}
	@Test
	public void colorsAndFontsAcceptTheirForms() {
		assertEquals(new Color(255, 128, 0), VbarchartApplet.verifyclr("255,128,0", "0,0,0", ","));
		assertEquals(new Color(255, 128, 0), VbarchartApplet.verifyclr("#FF8000", "0,0,0", ","));
		assertEquals(new Color(208, 104, 0), VbarchartApplet.verifyclr("Dark Orange", "0,0,0", ","));
		// "#fff" is not read as a short hex form, so the default colour applies.
		assertEquals(Color.black, VbarchartApplet.verifyclr("#fff", "0,0,0", ","));
		assertEquals(Color.white, VbarchartApplet.verifyclr(null, "255,255,255", ","));
		assertEquals(new Font("Serif", Font.BOLD, 14), VbarchartApplet.verifyfnt("Serif,B,14", "Courier,N,10", ","));
		// Style letters may be lower case and in any order, and a missing size falls back to 12.
		assertEquals(new Font("Serif", Font.BOLD + Font.ITALIC, 12), VbarchartApplet.verifyfnt("Serif,ib", "Courier,N,10", ","));
		assertEquals(new Font("Courier", Font.PLAIN, 10), VbarchartApplet.verifyfnt(null, "Courier,N,10", ","));
	}
}
