/*
 * Persists a subtitle's last-used settings as one ORMLite row with typed columns for text,
 * geometry, effects, font and a style bitfield. Color and outline may also live in a JSON string
 * column with the keys "color" and "isStroked". getColor and isOutlined let that string override
 * the plain fields. setColor and setOutline strip the matching key so the plain field wins from
 * then on, and the string drops to null once neither key remains. Bold, italic and underline are
 * changed by read-modify-write of style through TripleFlags.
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
import unnamed.ErrorReporter;
import unnamed.TripleFlags;

/**
 * Класс SubtitleDataLastUse хранится на диске в таблице базы данных.
 **/
@DatabaseTable(tableName = "subtitle_data_last_use")
public class SubtitleDataLastUse extends BaseDaoEnabled<SubtitleDataLastUse, Integer> {
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;
    @DatabaseField(dataType = DataType.STRING, columnName = "text")
    private String text;
    @DatabaseField(dataType = DataType.FLOAT, columnName = "size")
    private float size;            // размер
    @DatabaseField(dataType = DataType.FLOAT, columnName = "angle")
    private float angle;           // угол
    @DatabaseField(dataType = DataType.FLOAT, columnName = "pos_x")
    private float posX;            // позиция X
    @DatabaseField(dataType = DataType.FLOAT, columnName = "pos_y")
    private float posY;            // позиция Y
    @DatabaseField(dataType = DataType.BOOLEAN, columnName = "is_empty")
    private boolean isEmpty;       // флаг того, что данные пусты

    // значение цвета в формате ARGB int
    @DatabaseField(dataType = DataType.INTEGER, columnName = "color_int")
    private int color = Color.WHITE;
    // строка с дополнительными данными, такими, как цвет, есть ли обводка
    @DatabaseField(dataType = DataType.STRING, columnName = "color")
    private String mColorJsonData;

    // флаг обводки
    @DatabaseField(dataType = DataType.BOOLEAN, columnName = "outline")
    private boolean isOutlined;

    @DatabaseField(dataType = DataType.BOOLEAN, columnName = "shadow")
    private boolean isShadow;      // тень
    @DatabaseField(dataType = DataType.BOOLEAN, columnName = "filled")
    private boolean isFilled;      // заливка
    @DatabaseField(dataType = DataType.BOOLEAN, columnName = "is_fade")
    private boolean isFade;        // затенение

    @DatabaseField(dataType = DataType.BOOLEAN, columnName = "glow")
    private boolean isGlow;        // свечение

    // сила эффекта
    @DatabaseField(dataType = DataType.FLOAT, columnName = "effect_strength")
    private float effectStrength = 0.5f;

    // цвет эффекта
    @DatabaseField(dataType = DataType.INTEGER, columnName = "effect_color")
    private int effectColor = Color.BLACK;
    @DatabaseField(dataType = DataType.FLOAT, columnName = "effect_color_pos")
    private float effectColorPos;   // позиция цвета эффекта

    /* Шрифт, выбранный пользователем */
    @DatabaseField(dataType = DataType.INTEGER, columnName = "font")
    private int font;
    @DatabaseField(dataType = DataType.INTEGER, columnName = "animation")
    private int animation;         // анимация
    @DatabaseField(dataType = DataType.INTEGER, columnName = "alignment")
    private int alignment;         // выравнивание

    @DatabaseField(dataType = DataType.INTEGER, columnName = "style")
    private int style;             // стиль шрифта - курсив, подчеркивание, жирный
    
    public long offsetTest = 200;

    /**
     * Удалить из строки с json данными определенное поле;
     * Если вся строка стала пустой, записать null
     *
     * @param key - ключ поля
     */
    private void removeColorJsonData(String key) {
        // Any parse failure is reported and logged. A string that is not JSON is the old plain
        // format, which holds only the color, so removing "color" drops it.
        try {
            if (mColorJsonData != null) {
                JSONObject colorJson = new JSONObject(mColorJsonData);
                if (colorJson.has(key)) {
                    colorJson.remove(key);
                    mColorJsonData = colorJson.toString();
                }
                // This check runs even when the key was absent, so any call collapses an object
                // holding neither key, such as "{}", to null.
                if (!colorJson.has("color") && !colorJson.has("isStroked")) {
                    mColorJsonData = null;
                }
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, SubtitleDataLastUse.class.getSimpleName());
            Logger.error(e);
            // Only the color key clears a non-JSON string, since such a string has no outline part
            // to keep.
            if ("color".equals(key)) {
                mColorJsonData = null;
            }
        }
    }

    /**
     * Устарело! Получить цвет из строки старого формата.
     *
     * @param colorJsonData - строка с данными цвета
     */
    @Deprecated
    private void setColorFromOldColorJsonData(String colorJsonData) {
        try {
            // An unparsable string makes Color.parseColor throw, and the color falls back to
            // white.
            color = Color.parseColor(colorJsonData);
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e, SubtitleDataLastUse.class.getSimpleName());
            Logger.error(e);
            color = Color.WHITE;
        }
        // The string is not JSON, so this call fails to parse again and, with key "color", sets
        // mColorJsonData to null; the conversion therefore runs only once per object.
        removeColorJsonData("color");
    }

    /**
     * Вернуть значение цвета в формате ARGB.
     * 
     * @return - цвет
     */
    public int getColor() {
        // The JSON value is written into the color field on each call, so the JSON string keeps
        // overriding the field until setColor removes the key; for example {"color":"#FF0000"}
        // yields 0xFFFF0000.
        if (mColorJsonData != null) {
            try {
            	JSONObject json = new JSONObject(mColorJsonData);
            	if (json.has("color")) {
            		color = Color.parseColor(json.getString("color"));
            	}
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e, SubtitleDataLastUse.class.getSimpleName());
                e.printStackTrace();
                // Reached when the string is not JSON, for example "#00FF00", which is parsed as a
                // color and then cleared.
                setColorFromOldColorJsonData(mColorJsonData);
            }
        }
        return color;
    }

    /**
     * Вернуть флаг обводки.
     * 
     * @return - флаг
     */
    public boolean isOutlined() {
    	if (mColorJsonData != null) {
            try {
            	// getBoolean throws JSONException when the key is missing, is not a boolean, or
            	// the string is not JSON; the stored field is then returned unchanged.
            	isOutlined = (new JSONObject(mColorJsonData)).getBoolean("isStroked");
            } catch (JSONException e) {
                ErrorReporter.getInstance().report(e, SubtitleDataLastUse.class.getSimpleName());
            	e.printStackTrace();
            }
    	}
        return isOutlined;
    }

    /**
     * ORMLite needs a no-argument constructor to build instances when reading rows.
     */
    public SubtitleDataLastUse() {
        // пустой конструктор нужен
    }

    public void setBold(boolean state) {
        // style is the only store for these flags, so each setter decodes it, flips one flag and
        // writes the whole value back.
        TripleFlags flags = getFontParameters();
        flags.setBold(state);
        setFontParameters(flags);
    }

    /**
     * Установить значение цвета
     *
     * @param c - цвет
     */
  	public void setColor(int c) {
        color = c;
        // Example: {"color":"#FF0000","isStroked":true} becomes {"isStroked":true}; a following
        // setOutline empties it and the string turns null.
        removeColorJsonData("color");
    }

  	/**
  	 * Скопировать данные из другого объекта этого типа.
  	 * 
  	 * @param source - источник
  	 */
  	@Deprecated
  	public void setDataFrom(SubtitleDataLastUse source) {
  		// The DAO and id are shared, so saving the copy writes to the source's row.
  		setDao(source.getDao());
  		
  		alignment = source.getAlignment();
  		animation = source.getAnimationType();
  		angle = source.getAngle();
  		// Going through getColor and isOutlined resolves the source's JSON into its own fields.
  		// mColorJsonData itself is not copied, so the copy relies only on its plain color and
  		// outline fields.
  		color = source.getColor();
  	    effectColor = source.getEffectColor();
  	    effectColorPos = source.getEffectColorPos();
  	    effectStrength = source.getEffectStrength();
  	    font = source.getFont();
  	    id = source.getId();
  	    isEmpty = source.isEmpty();
  	    isFade = source.isFade();
  	    isFilled = source.isFilled();
  	    isGlow = source.isGlow();
  	    isOutlined = source.isOutlined();
  	    isShadow = source.isShadow();
  	    posX = source.getPosX();
  	    posY = source.getPosY();
  	    size = source.getSize();
  	    style = source.getStyle();
  	    text = source.getText();
  	}
  	
  	/**
  	 * Copies the same fields as setDataFrom, but leaves the DAO and the JSON string untouched.
  	 */
  	public void setDataFromCurrentSubtitle(SubtitleData source) {
  		alignment = source.getAlignment();
  		animation = source.getAnimationType();
  		angle = source.getAngle();
  		color = source.getColor();
  	    effectColor = source.getEffectColor();
  	    effectColorPos = source.getEffectColorPos();
  	    effectStrength = source.getEffectStrength();
  	    font = source.getFont();
  	    id = source.getId();
  	    isEmpty = source.isEmpty();
  	    isFade = source.isFade();
  	    isFilled = source.isFilled();
  	    isGlow = source.isGlow();
  	    isOutlined = source.isOutlined();
  	    isShadow = source.isShadow();
  	    posX = source.getPosX();
  	    posY = source.getPosY();
  	    size = source.getSize();
  	    style = source.getStyle();
  	    text = source.getText();
  	}

    public void setItalic(boolean state) {
        TripleFlags flags = getFontParameters();
        flags.setItalic(state);
        setFontParameters(flags);
    }

    /**
     * Установить данные об обводке.
     *
     * @param f - флаг обводки
     */
    public void setOutline(boolean f) {
    	isOutlined = f;
        // Removing "isStroked" stops isOutlined from overriding the new value with the JSON one.
        removeColorJsonData("isStroked");
    }

    public void setUnderline(boolean state) {
        TripleFlags flags = getFontParameters();
        flags.setUnderlined(state);
        setFontParameters(flags);
    }

    /**
     * Распечатать состояние настроек титра.
     */
    @Override
    public String toString() {
        // Prints the raw JSON string, not the resolved color, so a null here does not mean no
        // color.
        return String.format("Subtitle:%s, size=%s,font=%s,angle=%s,color=%s,pos=%sx%s,fade=%s;",
                text, size, font, angle, mColorJsonData, posX, posY, isFade);
    }

    /**
     * Конструктор по объекту-образцу с теми же значениями.
     * 
     * @param s данные для инициализации
     */
    public SubtitleDataLastUse(SubtitleDataLastUse s) {
        // Gets the source's DAO and id, so both objects map to the same row.
        setDataFrom(s);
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

    /**
     * Вернуть данные цвета в формате JSON.
     * @return - данные цвета, обводки
     */
    public String getColorJsonData() {
    	return mColorJsonData;
    }
    
    public int getEffectColor() {
        return effectColor;
    }

    public float getEffectColorPos() {
        return effectColorPos;
    }

    public float getEffectStrength() {
        return effectStrength;
    }

    public int getFont() {
        return font;
    }

    public TripleFlags getFontParameters() {
        // Each call builds a fresh object from style, so changes to it take effect only after
        // setFontParameters.
        return new TripleFlags(style);
    }

    /**
     * Вернуть текущий цвет в формате "#RRGGBB"
     *
     * @return - цвет
     */
    public String getHexColor() {
        // Reads the field directly, so a JSON color applies only once getColor has run. The alpha
        // byte is masked off: 0x80FF0000 gives "#FF0000".
        return String.format("#%06X", color & 0xFFFFFF);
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

    public float getSize() {
        return size;
    }

    public int getStyle() {
        return style;
    }

    public String getText() {
        return text;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public boolean isFade() {
        return isFade;
    }

    public boolean isFilled() {
        return isFilled;
    }

    public boolean isGlow() {
        return isGlow;
    }

    public boolean isShadow() {
        return isShadow;
    }

    public void setAlignment(int i) {
        alignment = i;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setAnimationType(int animationType) {
        this.animation = animationType;
    }

    public void setEffectColor(int effectColor) {
        this.effectColor = effectColor;
    }

    public void setEffectColorPos(float effectColorPos) {
        this.effectColorPos = effectColorPos;
    }

    public void setEffectStrength(float effectStrength) {
        this.effectStrength = effectStrength;
    }

    public void setEmpty(boolean empty) {
        isEmpty = empty;
    }

    public void setFadeFlag(boolean bool) {
        this.isFade = bool;
    }

    public void setFilled(boolean filled) {
        isFilled = filled;
    }

    public void setFont(int font) {
        this.font = font;
    }

    public void setFontParameters(TripleFlags param) {
        // The flags are stored as the integer their hashCode returns, which getFontParameters
        // turns back into flags.
        style = param.hashCode();
    }

    public void setGlow(boolean glow) {
        isGlow = glow;
    }

    public void setId(int value) {
        id = value;
    }

    public void setPosX(float posX) {
        this.posX = posX;
    }

    public void setPosY(float posY) {
        this.posY = posY;
    }

    public void setShadow(boolean shadow) {
        isShadow = shadow;
    }

    public void setSize(float size) {
        this.size = size;
    }

    /**
     * Установить текст субтитра.
     *
     * @param text - текст
     */
    public void setText(String text) {
        this.text = text;
    }

}
