/*
 * Draws a pop-up menu near a point on the map canvas and routes the chosen row back to the owner.
 * The menu type selects both the label ids painted and the owner handler that is called, and index
 * is passed through unchanged. paint must run before handlePointer, because paint sets the row
 * height, box size and clamped position that hit testing uses.
 */
package unnamed;

import com.soltavex.j2me.TrackerMidlet;

import javax.microedition.lcdui.Graphics;

public final class PopupMenu implements MapResources {

	private TrackerMidlet owner;
	private int boxWidth = 90;
	private int rowHeight = 15;
	private int borderWidth = 1;
	private int boxHeight;
	private int menuType;
	private int index;
	private int selectedRow;
	private int left;
	private int top;

	/**
	 * The box is offset 10 pixels right of and below the given point.
	 */
	public PopupMenu(TrackerMidlet owner, int type, int index, int x, int y) {
		this.owner = owner;
		this.menuType = type;
		this.index = index;
		this.left = x + 10;
		this.top = y + 10;
	}

	public final void paint(Graphics g) {

		int[] menus = null;

		// Types 4, 9, 10 and 11 share one label list and, in dispatchAction, one handler.
		switch (menuType) {
		case 1:
			menus = MapResources.deviceMenuIds;
			break;
		case 2:
			menus = MapResources.historyMenuIds;
			break;
		case 4:
		case 9:
		case 10:
		case 11:
			menus = MapResources.poiMenuIds;
			break;
		case 7:
			menus = MapResources.accidentMenuIds;
			break;
		case 5:
			menus = MapResources.routeMenuIds;
			break;
		case 6:
			menus = MapResources.zoneMenuIds;
			break;
		case 8:
			menus = MapResources.favoriteMenuIds;
			break;
		default:
			break;
		}

		// larger rows on BlackBerry
		rowHeight = Settings.platformType == 2 ? 20 : 15;
		borderWidth = Settings.platformType == 2 ? 2 : 1;
		boxWidth = Settings.platformType == 2 ? 145 : 90;

		// Height is rows times rowHeight plus one border on each side; for example, five rows at
		// 15 with border 1 give 77.
		boxHeight = rowHeight * menus.length + 2 * borderWidth;
		// A box that would run past the canvas edge is moved back inside it, and the adjusted left
		// and top persist for later paints and hit tests.
		left = left + boxWidth > owner.mapCanvas.getWidth() ? owner.mapCanvas.getWidth() - (boxWidth + 2 * borderWidth + 2) : left;   
		top = top + boxHeight > owner.mapCanvas.getHeight() ? owner.mapCanvas.getHeight() - (boxHeight + 2) : top;

		g.setFont(TrackerScreen.defaultFont());
		g.setColor(0xFF000000);
		g.setStrokeStyle(Graphics.SOLID);
		g.drawRoundRect(left, top, boxWidth + (2 * borderWidth), boxHeight, 8, 8);

		for (int row = 0; row < menus.length; row++) {
			String menuName = owner.localize(menus[row], "");
			g.setColor(0x64CECCF7);
			g.fillRect(left + borderWidth, top + row * rowHeight + 1, boxWidth, rowHeight);
			g.setColor(0xFF000000);
			if (row != 0) {
				g.drawLine(left + borderWidth, top + row * rowHeight + 1, left + borderWidth + boxWidth, top + row * rowHeight + 1);
			}
			g.drawString(menuName, left + 4, top + row * rowHeight + 1 + borderWidth, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final boolean handlePointer(int x, int y) {
		if (x > left && x < left + boxWidth && y > top && y < top + boxHeight) {
			// The row is the pointer's offset below top divided by row height; for example, y 40
			// with top 10 and height 15 gives row 2.
			selectedRow = (y - top) / rowHeight;
			return true;
		}
		return false;
	}

	/**
	 * Calls the owner's handler for the menu type with the row last stored by handlePointer; other
	 * types do nothing.
	 */
	public final void dispatchAction() {
		switch (menuType) {
		case 1:
			owner.handleDeviceAction(selectedRow, index);
			return;
		case 2:
			owner.handleHistoryAction(selectedRow, index);
			return;
		case 4:
		case 9:
		case 10:
		case 11:
			owner.handlePoiAction(selectedRow, index);
			return;
		case 7:
			owner.handleAccidentAction(selectedRow, index);
			return;
		case 5:
			owner.handleRouteAction(selectedRow, index);
			return;
		case 6:
			owner.handleZoneAction(selectedRow, index);
			return;
		case 8:
			owner.handleFavoriteAction(selectedRow, index);
			break;
		default:
			break;
		}
	}
}
