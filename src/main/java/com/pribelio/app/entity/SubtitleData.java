/*
 * Maps one row of the subtitle_data table through ORMLite and describes a text overlay of a video
 * project: text, position, size, angle, colors, effects, font flags, timing and animation. Color
 * and outline can also come from a legacy string column, mColorJsonData. That string is either a
 * JSON object with "color" and "isStroked" keys or an older plain color string, and getColor and
 * isOutlined read it before falling back to the int fields. Setting the color or outline removes
 * the matching key, and the string is dropped once neither key is left, so the int columns take
 * over.
 */
package com.pribelio.app.entity;

import android.graphics.Color;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Logger;
import unnamed.VideoSettings;
import unnamed.ErrorReporter;
import unnamed.TripleFlags;

@DatabaseTable(tableName = "subtitle_data")
public class SubtitleData extends BaseDaoEnabled<SubtitleData, Integer> {
	public long offsetTest = 200;
	@DatabaseField(columnName = "is_empty", dataType = DataType.BOOLEAN)
	private boolean isEmpty;

	public boolean isShadow() {
		return isShadow;
	}

	public boolean isGlow() {
		return isGlow;
	}

	public float getEffectColorPos() {
		return effectColorPos;
	}

	public void setEffectColorPos(float effectColorPos) {
		this.effectColorPos = effectColorPos;
	}

	public int getEffectColor() {
		return effectColor;
	}

	public void setEffectColor(int effectColor) {
		this.effectColor = effectColor;
	}

	public float getEffectStrength() {
		return effectStrength;
	}

	public void setEffectStrength(float effectStrength) {
		this.effectStrength = effectStrength;
	}

	public void setShadow(boolean isShadow) {
		this.isShadow = isShadow;
	}

	public void setGlow(boolean isGlow) {
		this.isGlow = isGlow;
	}

	@DatabaseField(generatedId = true, columnName = "id")
	private int id;
	@DatabaseField(columnName = "text", dataType = DataType.STRING)
	private String text;
	@DatabaseField(columnName = "size", dataType = DataType.FLOAT)
	private float size;
	@DatabaseField(columnName = "angle", dataType = DataType.FLOAT)
	private float angle;
	/**
	 * Legacy color data, JSON like {"color":"#FF0000","isStroked":true} or a bare color string;
	 * while present it overrides color and isOutlined on read.
	 */
	@DatabaseField(columnName = "color", dataType = DataType.STRING)
	private String mColorJsonData;

	@DatabaseField(columnName = "color_int", dataType = DataType.INTEGER)
	private int color = -1;			// In ARGB form - white by default

	@DatabaseField(columnName = "effect_color_pos", dataType = DataType.FLOAT)
	private float effectColorPos;

	@DatabaseField(columnName = "effect_color", dataType = DataType.INTEGER)
	private int effectColor = 0xFF000000;	// In ARGB form - black by default

	@DatabaseField(columnName = "effect_strength", dataType = DataType.FLOAT)
	private float effectStrength = 0.5f;

	@DatabaseField(columnName = "duration", dataType = DataType.INTEGER)
	private int duration;
	@DatabaseField(columnName = "start_time", dataType = DataType.LONG)
	private long startTime;
	@DatabaseField(columnName = "filled", dataType = DataType.BOOLEAN)
	private boolean isFilled;
	@DatabaseField(columnName = "outline", dataType = DataType.BOOLEAN)
	private boolean isOutlined;
	@DatabaseField(columnName = "shadow", dataType = DataType.BOOLEAN)
	private boolean isShadow;
	@DatabaseField(columnName = "glow", dataType = DataType.BOOLEAN)
	private boolean isGlow;
	@DatabaseField(columnName = "pos_x", dataType = DataType.FLOAT)
	private float posX;
	@DatabaseField(columnName = "pos_y", dataType = DataType.FLOAT)
	private float posY;
	@DatabaseField(columnName = "font", dataType = DataType.INTEGER)
	private int font;

	@DatabaseField(columnName = "animation", dataType = DataType.INTEGER)
	private int animation;

	@DatabaseField(columnName = "is_fade", dataType = DataType.BOOLEAN)
	private boolean isFade;

	/**
	 * Bold, italic and underline flags, stored as the value TripleFlags.hashCode gives and rebuilt
	 * with new TripleFlags(style), so the two must agree.
	 */
	@DatabaseField(columnName = "style", dataType = DataType.INTEGER)
	private int style;

	@DatabaseField(columnName = "alignment", dataType = DataType.INTEGER)
	private int alignment;

	public boolean isEmpty() {
		return isEmpty;
	}

	public void setEmpty(boolean isEmpty) {
		this.isEmpty = isEmpty;
	}

	/**
	 * foreignAutoRefresh makes ORMLite load the whole project when this row is read.
	 */
	@DatabaseField(columnName = "project_id", foreign = true, foreignAutoRefresh = true)
	private VideoProject videoProject;

	/**
	 * When legacy data exists, its "isStroked" value overwrites isOutlined and is returned. If the
	 * key is missing or the string is not JSON, the exception is reported and the stored flag is
	 * returned.
	 */
	public boolean isOutlined() {
		if (mColorJsonData != null) {
			try {
				JSONObject json = new JSONObject(mColorJsonData);
				isOutlined = json.getBoolean("isStroked");
			} catch (JSONException e) {
				ErrorReporter.getInstance().report(e, SubtitleData.class.getSimpleName());
				e.printStackTrace();
			}
		}
		return isOutlined;
	}

	/**
	 * Removing "color" from the legacy data keeps it from overriding the new value on the next
	 * getColor.
	 */
	public void setColor(int color) {
		this.color = color;
		removeColorJsonData("color");
	}

	/**
	 * Example: from {"color":"#FF0000","isStroked":true}, setColor removes "color", leaving
	 * {"isStroked":true}, which is kept. A later setOutline removes "isStroked", and with neither
	 * key left the field becomes null. The check runs even when the key was absent, so an object
	 * holding neither key is also cleared.
	 */
	private void removeColorJsonData(final String sub_json_object_key) {
		try {
			if (mColorJsonData != null) {
				final JSONObject colorJsonData = new JSONObject(mColorJsonData);
				if (colorJsonData.has(sub_json_object_key)){
					colorJsonData.remove(sub_json_object_key);
					mColorJsonData = colorJsonData.toString();
				}
				if ((!colorJsonData.has("color") && !colorJsonData.has("isStroked"))){
					mColorJsonData = null;
				}
			}
		} catch (Exception e) {
			ErrorReporter.getInstance().report(e, SubtitleData.class.getSimpleName());
			Logger.error(e);
			// A string that is not JSON is the old plain format, which holds only the color.
			if ("color".equals(sub_json_object_key)) {
				mColorJsonData = null;
			}
		}
	}
	@Deprecated
	private void setColorFromOldColorJsonData(String oldColorJsonDataString) {
		try {
			color = Color.parseColor(oldColorJsonDataString);
		} catch (Exception e) {
			ErrorReporter.getInstance().report(e, SubtitleData.class.getSimpleName());
			Logger.error(e );
			color = Color.WHITE;
		}
		removeColorJsonData("color");
	}
	/**
	 * Resolves the color on each call. A JSON "color" value wins and is written into the int
	 * field, and JSON without that key leaves the int as is. A non-JSON string takes the
	 * old-format path, which also clears it. E.g. {"color":"#FF0000"} returns 0xFFFF0000 but keeps
	 * the JSON, so the parse repeats next time.
	 */
	public int getColor() {
		if (mColorJsonData != null) {
			try {
				JSONObject json = new JSONObject(mColorJsonData);
				if (json.has("color")) {
					String tcolor = json.getString("color");
					color = Color.parseColor(tcolor);
				}
			} catch (Exception e) {
				ErrorReporter.getInstance().report(e, SubtitleData.class.getSimpleName());
				e.printStackTrace();
				setColorFromOldColorJsonData(mColorJsonData);
			}
		}
		return color;
	}

	public SubtitleData() {
	}

	public SubtitleData(SubtitleData original) {
		setDataFrom(original);
	}

	@Deprecated
	public void setDataFrom(SubtitleData original) {
		setDao(original.getDao());

		alignment = original.getAlignment();
		animation = original.getAnimationType();
		angle = original.getAngle();
		color = original.getColor();
		duration = original.getDuration();
		effectColor = original.getEffectColor();
		effectColorPos = original.getEffectColorPos();
		effectStrength = original.getEffectStrength();
		font = original.getFont();
		id = original.getId();
		isEmpty = original.isEmpty();
		isFade = original.isFade();
		isFilled = original.isFilled();
		isGlow = original.isGlow();
		isOutlined = original.isOutlined();
		isShadow = original.isShadow();
		posX = original.getPosX();
		posY = original.getPosY();
		videoProject = original.getProject();
		size = original.getSize();
		startTime = original.startTime;
		style = original.getStyle();
		text = original.getText();
	}
	
	public int getAlignment() {
		return alignment;
	}

	public float getAngle() {
		return angle;
	}

	public int getAnimationType() {
		return animation;
	}

	public String getColorJsonData() {
		return mColorJsonData;
	}

	public int getDuration() {
		return duration;
	}

	public int getFont() {
		return font;
	}

	public TripleFlags getFontParameters() {
		return new TripleFlags(style);
	}

	/**
	 * Masks off alpha and prints six hex digits, so the default -1 (0xFFFFFFFF) gives "#FFFFFF".
	 * Reads the int field directly, so legacy JSON is applied only if getColor ran first.
	 */
	public String getHexColor() {
		return String.format("#%06X", (0xFFFFFF & color));
	}
	
	public int getId() {
		return id;
	}
	
	public float getPosX() {
		return posX;
	}
	
	public float getPosY() {
		return posY;
	}
	
	public VideoProject getProject() {
		return videoProject;
	}
	
	public float getSize() {
		return size;
	}
	
	/**
	 * The stored value excludes the intro; this adds VideoSettings' intro duration on every read,
	 * so the result differs from what setStartTime stored.
	 */
	public long getStartTime() {
		return startTime + VideoSettings.getInstance().getIntroDuration();
	}

	public int getStyle() {
		return style;
	}

	public String getText() {
		return text;
	}

	public boolean isFade() {
		return isFade;
	}

	public boolean isFilled() {
		return isFilled;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	public void setAnimationType(int animationType) {
		animation = animationType;
	}

	/**
	 * Read the flags, change one, write them back; setItalic and setUnderline follow the same
	 * pattern and keep the other two flags.
	 */
	public void setBold(boolean isBold) {
		TripleFlags fontP = getFontParameters();
		fontP.setBold(isBold);
		setFontParameters(fontP);
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setFadeFlag(boolean withFade) {
		this.isFade = withFade;
	}

	public void setFilled(boolean isFilled) {
		this.isFilled = isFilled;
	}

	public void setFont(int font) {
		this.font = font;
	}

	public void setFontParameters(TripleFlags fontParameters) {
		this.style = fontParameters.hashCode();
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setItalic(boolean isItalic) {
		TripleFlags fontP = getFontParameters();
		fontP.setItalic(isItalic);
		setFontParameters(fontP);
	}

	/**
	 * Removing "isStroked" from legacy data keeps it from overriding this flag in isOutlined.
	 */
	public void setOutline(boolean isOutline) {
		isOutlined = isOutline;
		removeColorJsonData("isStroked");
	}

	public void setPosX(float x) {
		this.posX = x;
	}
	
	public void setPosY(float y) {
		this.posY = y;
	}
	
	public void setProject(VideoProject project) {
		this.videoProject = project;
	}
	
	public void setSize(float size) {
		this.size = size;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public void setText(String text) {
		this.text = text;
	}

	public void setUnderline(boolean isUnderlined) {
		TripleFlags fontP = getFontParameters();
		fontP.setUnderlined(isUnderlined);
		setFontParameters(fontP);
	}
	
	@Override
	public String toString() {
		// Shows the legacy color string, null once migrated, rather than the int color.
		return String.format("Subtitle:%s, size=%s,font=%s,duration=%s,angle=%s,color=%s,pos=%sx%s,fade=%s;", 
				  text, size, font, duration, angle, mColorJsonData, posX, posY, isFade);
	}

}
