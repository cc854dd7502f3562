/**
 * Rectangles and colours of GameScreen's boxes and lists on the 128x160 screen.
 */
public final class Layout {
	/** x, y, width, height, then border, inner, unused and fill colours. */
	int[] messageBox = { 4, 112, 120, 46, 9867130, 13683907, 0, 3947067 };
	int[] quantityBox = { 8, 50, 112, 50, 9867130, 13683907, 0, 3947067 };
	/** [3] row pitch, [4] x, [5] y of the bag list. */
	int[] itemList = { 0, 0, 0, 26, 4, 24 };
	/** width, row height, border and fill colours. */
	int[] actionMenu = { 50, 16, 5657161, 15658734 };
	/** rows, pitch, x, y, name x, price x. */
	int[] shopList = { 4, 21, 6, 26, 32, 90 };
	/** x, unused, width, height, outer and inner colours. */
	int[] shopCursor = { 14, 0, 100, 20, 16774107, 3876608 };
	int[] highlightColors = { 0, 0, 0, 0, 16774107, 8088892 };
	int[] shopTitlePos = { 4, 4 };
}
