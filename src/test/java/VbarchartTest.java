/*
 * Tests vbarchart's drawing directly. setUp fills the arrays of an applet instance that is never
 * initialised and has CalcArea compute the bar hit areas. draw passes no images or free texts and
 * twenty zero-thickness targets, so only the layers under test mark the sampled pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/*
 * The drawing rules of vbarchart, called with the applet's arrays as paint calls it;
 * the hit areas that the drawing must match come from the applet's CalcArea and CalcLegend
 */
public class VbarchartTest {
	VbarchartApplet a = new VbarchartApplet();
	BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);

	@Before
	public void setUp() {
		// 2 columns of 2 bars 20 wide, 4 rows of 40 pixels; series 2 on the second axis
		a.intParams = new int[] {4, 2, 40, 2, 20, 50, 250, 10, 0, 0, 15, 5, 0, 0, 5, 0};
		a.options = new boolean[8];
		a.values = new double[][] {{60, 30}, {-40, 10}};
		a.secondAxis = new boolean[] {false, true};
		// At 25 per 40-pixel row, the zero line sits 40 × 50 / 25 = 80 pixels up, at 170.
		a.startY = -50;
		a.scale = 25;
		a.startY2 = 0;
		a.scale2 = 10;
		a.seriesColors = new Color[][] {{Color.blue, Color.orange}, {Color.blue, Color.orange}};
		a.seriesNames = new String[] {"left", "right"};
		a.textStrings = new String[21];
		a.positions = new int[14][2];
		a.positions[13] = new int[] {280, 20};
		a.fonts = new Font[17];
		Arrays.fill(a.fonts, new Font("Dialog", Font.PLAIN, 12));
		a.colors = new Color[26];
		Arrays.fill(a.colors, Color.white);
		a.hovered = new boolean[2][2];
		a.barBounds = new int[2][2][4];
		a.legendBounds = new int[2][4];
		a.CalcArea(2, 2, 20, 40, 250, 50, a.scale, a.startY);
	}
	private void draw() {
		// hasSecondAxis is true, so labels for the right axis are drawn as well.
		vbarchart.vbarchart(image, a.values, new String[2], new int[0][2], new Image[0], a.startY, a.scale, a.startY2, a.scale2, true, a.seriesColors, a.secondAxis, a.options, a.intParams, a.textStrings, a.positions, a.fonts, a.colors, a.seriesNames, null, new String[0], new Color[0], new Font[0], new int[0][2], new Color[20], new int[20], new double[20][2], new String[20], new Font[20]);
	}
	private Color pixel(int x, int y) {
		return new Color(image.getRGB(x, y));
	}

	@Test
	public void barsFillCalcAreaRectangles() {
		draw();
		int bar[] = a.barBounds[0][0];
		assertEquals(Color.blue, pixel(bar[0], bar[3]));
		assertEquals(Color.blue, pixel(bar[1] - 1, bar[2] - 1));
		assertNotEquals(Color.blue, pixel(bar[0], bar[3] - 1));
		// a negative bar hangs below the zero line, 2 rows above the grid's bottom
		bar = a.barBounds[1][0];
		// -40 at 25 per row is 64 pixels, so the bar fills rows 170 to 233.
		assertEquals(170, bar[3]);
		assertEquals(Color.blue, pixel(bar[0] + 1, 171));
		assertEquals(Color.blue, pixel(bar[0] + 1, bar[2] - 1));
		assertNotEquals(Color.blue, pixel(bar[0] + 1, 168));
		// a second-axis bar stands on the grid's bottom, 30 / 10 rows high
		bar = a.barBounds[0][1];
		assertEquals(Color.orange, pixel(bar[0] + 1, 249));
		// 30 at 10 per row is 120 pixels, putting the top at row 130.
		assertEquals(Color.orange, pixel(bar[0] + 1, 131));
		assertNotEquals(Color.orange, pixel(bar[0] + 1, 128));
	}
	@Test
	public void threeDBarHasDarkerTopFace() {
		a.options[0] = true;
		draw();
		int bar[] = a.barBounds[0][0];
		assertEquals(Color.blue, pixel(bar[0] + 1, bar[3] + 1));
		// Five pixels above the front's top lies the top face, 10 deep and one shade darker.
		assertEquals(Color.blue.darker(), pixel(bar[0] + 10, bar[3] - 5));
	}
	@Test
	public void legendSquaresStandOnCalcLegendRows() {
		a.options[5] = true;
		a.CalcLegend(image.getGraphics());
		draw();
		for(int s = 0; s < 2; s++) {
			int entry[] = a.legendBounds[s];
			assertEquals(a.seriesColors[0][s], pixel(entry[0] + 7, (entry[2] + entry[3]) / 2));
		}
	}
	@Test
	public void popupStandsBesideMouseInsideImage() {
		a.colors[23] = Color.yellow;
		a.hovered[0][0] = true;
		vbarchart.drawPopups(image, a.values, a.hovered, a.intParams, a.textStrings, a.fonts, a.colors, 100, 150, a.secondAxis);
		// The box starts 10 right of the mouse at 110 and ends just above it, so 112, 148 is
		// inside and 108 is not.
		assertEquals(Color.yellow, pixel(112, 148));
		assertNotEquals(Color.yellow, pixel(108, 148));
		vbarchart.drawPopups(image, a.values, a.hovered, a.intParams, a.textStrings, a.fonts, a.colors, 398, 2, a.secondAxis);
		// Near the corner, the box is pushed back inside the image.
		assertEquals(Color.yellow, pixel(396, 4));
	}
}
