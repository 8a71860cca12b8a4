package com.greedygame.android.ads_head;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;

import com.greedygame.android.GreedyGameAgent;
import com.greedygame.android.helper.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerContent {
	public enum CreativeType {
		GIF, OTHER
	};

	private int width, height;
	private int unitX, unitY;
	private String unitId;
	private String webUrl, creativeUrl;
	private String localPath;
	CreativeType ctype;

	public BannerContent() {
		width = 1;
		height = 1;
		unitX = 0;
		unitY = 0;
	}

	public void setdiXY(int x, int y) {
		unitX = x;
		unitY = y;
		unitX = unitX - width / 2;
		unitY = unitY - height / 2;
	}

	public static String getMimeType(String url) {
		String type = null;
		String sub = url.substring(url.lastIndexOf("/"));
		String extension = sub.substring(sub.indexOf(".") + 1);
		Utilities.LogI("extension " + extension);
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		type = mime.getMimeTypeFromExtension(extension.toLowerCase());
		return type;
	}

	public BannerContent(String unitId, JSONObject jsobj) throws JSONException {
		super();
		this.unitId = unitId;
		this.webUrl = jsobj.getString("url");
		this.creativeUrl = jsobj.getString("creative");
		String sub = creativeUrl.substring(creativeUrl.lastIndexOf("/"));
		String extension = sub.substring(sub.indexOf("."));
		this.localPath = jsobj.getString("localpath");
		if (extension != null && extension.contains("gif"))
			this.ctype = CreativeType.GIF;
		if (jsobj.has("width") && jsobj.has("height")) {

			int w = jsobj.getInt("width");
			int h = jsobj.getInt("height");
			this.width = dpi2px(w);
			this.height = dpi2px(h);
		} else {
			this.width = dpi2px(100);
			this.height = dpi2px(100);
		}
		if (jsobj.has("x") && jsobj.has("y")) {
			double x = jsobj.getDouble("x");
			double y = jsobj.getDouble("y");
			this.unitX = (int) (GreedyGameAgent.ScreenWidth * x * .01);
			this.unitY = (int) (GreedyGameAgent.ScreenHeight * y * .01);
			int right = GreedyGameAgent.ScreenWidth - width / 2;
			int left = width / 2;
			int top = GreedyGameAgent.ScreenHeight - height / 2;
			int bot = height / 2;
			if (this.unitX > right)
				this.unitX = right;
			if (this.unitX < left)
				this.unitX = left;
			if (this.unitY > top)
				this.unitY = top;
			if (this.unitY < bot)
				this.unitY = bot;
		}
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

	private int dpi2px(int dipValue) {
		DisplayMetrics metrics = GreedyGameAgent.AppContext.getResources()
				.getDisplayMetrics();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dipValue, metrics);
		return px;
	}

}
