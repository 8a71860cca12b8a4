/*
 * Holds the layout and links of one floating banner unit. The JSON constructor reads its click
 * URL, creative URL and local file path, and flags GIF creatives by their extension. It converts
 * the dp size to pixels with the app's display metrics and turns percentage positions into a pixel
 * centre clamped to the screen. Both constructors and setdiXY end by shifting the stored point
 * from the unit's centre to its top-left corner, so getX and getY give where the view's corner
 * goes. Width and height must be set before any centring, since the shift uses them.
 */
package com.greedygame.android.adhead;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.utilities.DisplayUtils;

import org.json.JSONObject;

public class BannerContent {
	public enum CreativeType {
		GIF, OTHER
	};

	/**
	 * Pixel size of the unit; the default constructor's 1 keeps the centring shift at zero, since
	 * 1 / 2 is 0 in integer math.
	 */
	private int width, height;
	/**
	 * Top-left corner in pixels once a constructor or setdiXY has run.
	 */
	private int unitX, unitY;
	private String unitId;
	private String webUrl, creativeUrl;
	private String localPath;
	/**
	 * The JSON constructor sets GIF when the creative's extension contains "gif" and otherwise
	 * leaves this null.
	 */
	CreativeType ctype;

	public BannerContent() {
		width = 1;
		height = 1;
		unitX = 0;
		unitY = 0;
	}

	/**
	 * Takes x, y as the centre and stores the corner using the current width and height; with the
	 * defaults of 1, setdiXY(50, 80) stores 50, 80.
	 */
	public void setdiXY(int x, int y) {
		unitX = x;
		unitY = y;
		unitX = unitX - width / 2;
		unitY = unitY - height / 2;
	}

	public static String getMimeType(String url) {
		String type = null;
		// The tail from the last slash (slash included) is cut after its first dot, so
		// ".../a.tar.gz" gives "tar.gz"; with no dot the whole tail is kept.
		String sub = url.substring(url.lastIndexOf("/"));
		String extension = sub.substring(sub.indexOf(".") + 1);
		Logger.getLogger().i("extension " + extension);
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		// Gives null when the map knows no type for the extension.
		type = mime.getMimeTypeFromExtension(extension.toLowerCase());
		return type;
	}

	/**
	 * Reads the float ad JSON stored by the download: width and height in dp, x and y in % of the
	 * screen. A null json gives a 100 dp unit at the top left with no creative.
	 */
	public BannerContent(String unitId, JSONObject jsobj) {
		super();
		this.unitId = unitId;
		if (jsobj == null)
			jsobj = new JSONObject();
		this.webUrl = jsobj.optString("url");
		this.creativeUrl = jsobj.optString("creative");
		// Missing keys read as empty strings, so a creative without a URL gives an empty extension
		// and no GIF flag; "a.b.gif" yields "b.gif", which still matches.
		String sub = creativeUrl.substring(creativeUrl.lastIndexOf("/") + 1);
		String extension = sub.substring(sub.indexOf(".") + 1);
		this.localPath = jsobj.optString("localpath");
		if (extension.contains("gif"))
			this.ctype = CreativeType.GIF;
		if (jsobj.has("width") && jsobj.has("height")) {

			int w = jsobj.optInt("width");
			int h = jsobj.optInt("height");
			// dp to px; at density 2.0 a width of 150 becomes 300 px.
			this.width = dpi2px(w);
			this.height = dpi2px(h);
		} else {
			this.width = dpi2px(100);
			this.height = dpi2px(100);
		}
		if (jsobj.has("x") && jsobj.has("y")) {
			double x = jsobj.optDouble("x");
			double y = jsobj.optDouble("y");
			// Percent of the screen to a pixel centre: x = 50 on a 1080 px wide screen gives 540.
			this.unitX = (int) (DisplayUtils.screenWidth * x * .01);
			this.unitY = (int) (DisplayUtils.screenHeight * y * .01);
			int right = DisplayUtils.screenWidth - width / 2;
			int left = width / 2;
			int top = DisplayUtils.screenHeight - height / 2;
			int bot = height / 2;
			// Clamps the centre so the whole unit stays on screen: with width 200 the centre stays
			// in 100..980, so x = 100 (1080 px) becomes 980 and the corner lands at 880. If the
			// unit is wider than the screen, the left clamp runs last and wins.
			if (this.unitX > right)
				this.unitX = right;
			if (this.unitX < left)
				this.unitX = left;
			if (this.unitY > top)
				this.unitY = top;
			if (this.unitY < bot)
				this.unitY = bot;
		}
		// Centre to top-left corner; without x and y the centre is 0, 0, so the corner sits half a
		// unit above and left of the screen.
		this.unitX = unitX - width / 2;
		this.unitY = unitY - height / 2;
	}

	public int getX() {
		return unitX;
	}

	public int getY() {
		return unitY;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getUnitId() {
		return unitId;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public String getCreativeUrl() {
		return creativeUrl;
	}

	/**
	 * Truncates applyDimension's float, e.g. 100 dp at density 2.625 is 262.5 and becomes 262;
	 * needs GreedyGameAgent to return an app context.
	 */
	private int dpi2px(int dipValue) {
		DisplayMetrics metrics = GreedyGameAgent.getAppContext().getResources()
				.getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dipValue, metrics);
	}

}
