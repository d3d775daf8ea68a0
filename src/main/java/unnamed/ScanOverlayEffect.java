/*
 * Paints an animated scanning display onto a canvas each frame: outlined titles, two translucent
 * rounded boxes with scrolling random waveforms, a right-aligned match header above five lines of
 * random characters, and a target bitmap that glides between random points while its code and
 * percentage text type out and blink. onAttach sets up the paints and font. onSizeChanged then
 * lays out margins, boxes, text and target in that order, because text placement reads the boxes.
 * onDraw does nothing until that layout has filled textLines. Random content changes only on
 * frames where the inherited shouldUpdate flag is set.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.f2bmp4.videoeditor.R;

import java.util.Locale;
import java.util.Random;

public class ScanOverlayEffect extends OverlayRenderer {
	private static final int LIGHT_GRAY = Color.rgb(217, 217, 217);
	/**
	 * An alpha of 64 out of 255 makes the box fill a faint dark tint.
	 */
	private static final int SHADOW_COLOR = Color.argb(64, 0, 0, 0);
	private Paint borderPaint = new Paint();
	private Paint wavePaint = new Paint();
	
	private Paint titlePaint = new Paint();
	private float scanTextSize;
	private float environmentTextSize;
	private float audioTextSize;
	private float matchTextSize;
	private float smallTextSize;
	private float hMargin;
	private float vMargin;
	private float[] scanTextPos = new float[2];  
	private float[] scanTextBounds = new float[2];
	private String[] textLines;
	private int lineHeight;
	private Rect boundsRect = new Rect();
	private float matchTextY;
	private float[] environmentTextPos = new float[2];
	private float[] matchTextPos = new float[2];
	private float[] linesPos = new float[2];
	
	RectF leftRect; 
	RectF rightRect; 
	/**
	 * Each array holds 50 samples, stored as fractions of the box height measured from its top.
	 */
	float[] leftPoints = new float[50];
	float[] rightPoints = new float[50]; 
	
	private float topMargin;
	float rounded;
	private float[] audioTextPos = new float[2];
	private Path wavePath = new Path();
	private Bitmap target;
	private int targetSize;
	private Matrix matrix;
	private float targetX;
	private float targetY;
	private float prevX;
	private float prevY;
	private float rotationStart;
	private float angleSpeed;
	/**
	 * t is the progress of the current move, from 0 at the start to exactly 1 on arrival;
	 * drawTarget tests for 1 to detect arrival.
	 */
	private float t;
	private float timeStart;
	private Point textOrigin;
	private String randomCode;
	private String pctText;
	private Paint codePaint = new Paint();
	private boolean textVisible;
	private int lineSpace;
	private Random random = new Random();
	
	public ScanOverlayEffect() {
		new Path();
	}
	
	/**
	 * For a 1000x500 view: topMargin is 15, leftRect is (30, 15, 300, 100), rounded is min(270,
	 * 85) * 0.1 = 8.5, and rightRect is (750, 390, 970, 485).
	 */
	private void layoutRects(int width, int height) {
		topMargin = .03f * height;
		leftRect = new RectF(.03f * width, topMargin, width * .3f, height * .2f);
		rounded = Math.min(leftRect.width(), leftRect.height()) * .1f;  
		 
		fillRandom(leftPoints, leftPoints.length, .4f, .8f);
		 
		rightRect = new RectF(width * .75f, height * .78f, width * .97f, height * .97f);
		 
		fillRandom(rightPoints, rightPoints.length, .2f, .6f);
	}
	
	private void initTarget(int width, int height) {
		pickTargetPos();
		// Setting prev equal to the target makes the first drawTarget see no move and pick a fresh
		// destination.
		prevX = targetX;
		prevY = targetY;
		angleSpeed = rotationStart = timeStart = t = 0;
		int sz = Math.min(width, height);
		// The target bitmap is 20% of the shorter side, so 100 px for a 1000x500 view.
		targetSize = (int) (sz * .2f);
		target = BitmapUtils.decodeResource(getContext().getResources(), R.drawable.filter_nader_target);
		// If decoding fails, target stays null and drawTarget skips all target drawing.
		if (target != null) {
			target = BitmapUtils.scaleBitmap(target, targetSize, targetSize, true);
		}
		matrix = new Matrix();
		// Only textOrigin.y is read later, as 3% of the shorter side; it sizes the gap and width
		// of the text under the target.
		textOrigin = new Point(sz, (int) (.03f * sz));
		float sz2 = width / 3.5f;
		codePaint.setTextSize(fitTextSize(codePaint, sz2, "ABCDEFGHGK"));
	}
	
	// Picks a new target position far enough from the previous one
	private void pickTargetPos() {
		float dx;
		float dy;
		do {
			targetX = randomBetween(0.01f, 0.85f);
			targetY = randomBetween(0.15f, 0.55f);
			dx = targetX - prevX;
			dy = targetY - prevY; 
		} while (dx * dx + dy * dy < 0.09f);
		// Each new destination gets a new 10-character code.
		randomCode = randomCode(10);
	}
	
	private void clearLines() {
		textLines = new String[5];
		for (int i = 0; i < textLines.length; i++) {
			textLines[i] = "";
		}
	}
	
	private void updateLines() {
		// A random line gains one character per update. Once it is longer than 10 characters (that
		// is, 11), the next time it is picked it is emptied, so the lines keep growing and
		// resetting.
		int n = random.nextInt(textLines.length);
		if (textLines[n].length() > 10) {
			textLines[n] = "";
		} else {
			textLines[n] += randomCode(1);
		}
	}
	
	@Override
	public void onAttach(Context cx) {
		super.onAttach(cx);
		initPaints(cx);
	}
	
	@Override
	public void onSizeChanged(int width, int height, int diff) {
		super.onSizeChanged(width, height, diff);
		// This order matters: layoutTexts reads leftRect and rightRect and the margins, and
		// initTarget sets codePaint after them.
		updateMargins(width, height);
		layoutRects(width, height);
		layoutTexts(width, height);
		
		initTarget(width, height);
	}
	
	private void layoutTexts(int width, int height) {
		scanTextSize = fitTextSize(titlePaint, width / 3f, "SCANNING...");
		titlePaint.setTextSize(scanTextSize); 
		// The counts 11, 14 and 17 used in this method are the lengths of the strings they
		// measure.
		titlePaint.getTextBounds("SCANNING...", 0, 11, boundsRect);
		scanTextBounds[0] = boundsRect.width();
		scanTextBounds[1] = boundsRect.height();
		scanTextPos[0] = (width - scanTextBounds[0]) / 2;
		// scanTextPos[1] is a baseline, one text height plus vMargin above the bottom edge.
		scanTextPos[1] = height - boundsRect.height() - vMargin;
		
		environmentTextSize = fitTextSize(titlePaint, leftRect.width() * .7f, "ENVIRONMENT");
		titlePaint.setTextSize(environmentTextSize);
		titlePaint.getTextBounds("ENVIRONMENT", 0, 11, boundsRect);
		environmentTextPos[0] = leftRect.left + (leftRect.width() - boundsRect.width()) / 2;
		// The baseline sits 1.75 text heights below the box top, which leaves a gap above the
		// caps.
		environmentTextPos[1] = leftRect.top + boundsRect.height() + boundsRect.height() * .75f;
		
		audioTextSize = fitTextSize(titlePaint, rightRect.width() * .8f, "AUDIO ANALYSIS");
		titlePaint.setTextSize(audioTextSize);
		titlePaint.getTextBounds("AUDIO ANALYSIS", 0, 14, boundsRect);
		audioTextPos[0] = rightRect.left + (rightRect.width() - boundsRect.width()) / 2;
		audioTextPos[1] = rightRect.top + boundsRect.height() + boundsRect.height() * .75f;
		
		matchTextSize = fitTextSize(titlePaint, width / 2.3f, "MATCH PROBABILITY");
		titlePaint.setTextSize(matchTextSize);
		titlePaint.getTextBounds("MATCH PROBABILITY", 0, 17, boundsRect);
		// This right-aligns the header with the inner edge at hMargin from the right.
		matchTextPos[0] = width - boundsRect.width() - hMargin;
		matchTextPos[1] = vMargin;
		// The percentage line's baseline sits one header height plus half a margin below the
		// header.
		matchTextY = matchTextPos[1] + boundsRect.height() + vMargin / 2f;
		pctText = " 21 PERCENT";
		
		matchPaint.setTextSize(matchTextSize);
		
		smallTextSize = matchTextSize * .7f;
		titlePaint.setTextSize(smallTextSize);
		titlePaint.getTextBounds("MATCH PROBABILITY", 0, 17, boundsRect);
		lineHeight = boundsRect.height();
		linesPos[0] = hMargin;
		// The five lines begin far enough above the bottom margin for five bare line heights;
		// lineSpace, set below, adds gaps between them.
		linesPos[1] = this.height - vMargin - lineHeight * 5;
		clearLines();
		lineSpace = lineHeight / 3;
	}
	
	private Paint matchPaint = new Paint();
	
	private void updateMargins(int width, int height) {
		// For a 1000x500 view, both margins are 500 / 14, about 35.7.
		hMargin = Math.min(width, height) / 14f;
		vMargin = Math.min(width, height) / 14f;
	}
	
	private void initPaints(Context context) {
		borderPaint.setColor(Color.WHITE);
		borderPaint.setAntiAlias(true);
		borderPaint.setStrokeWidth(6);
		borderPaint.setStyle(Style.STROKE);
		wavePaint.setColor(Color.WHITE);
		wavePaint.setAntiAlias(true);
		wavePaint.setStrokeWidth(3);
		wavePaint.setStyle(Style.STROKE);
		Typeface tf = TypefaceCache.loadTypeface(context, "Fonts/Themes/terminator_real_nfi.otf");
		titlePaint.setAntiAlias(true);
		titlePaint.setStyle(Style.STROKE);
		titlePaint.setStrokeWidth(5);
		titlePaint.setTypeface(tf);
		matchPaint.setAntiAlias(true);
		matchPaint.setStyle(Style.STROKE);
		matchPaint.setStrokeWidth(5);
		matchPaint.setTypeface(tf);
		codePaint.setAntiAlias(true);
		codePaint.setTypeface(tf);
		codePaint.setColor(Color.WHITE);
	}
	
	@Override
	public void onDraw(Canvas c, long time) {
		// textLines is null until the first onSizeChanged, so nothing is drawn before layout.
		if (textLines == null) {
			return;
		}
		drawTitles(c);
		drawMatchProbability(c, time);
		drawTarget(c, time);
		drawFrame(c);
	}
	
	private void drawLines(Canvas c, Paint paint) {
		for (int i = 0; i < textLines.length; i++) {
			// Line i has its baseline at linesPos[1] + i * (lineHeight + lineSpace).
			c.drawText(textLines[i], linesPos[0], linesPos[1] + (lineHeight + lineSpace) * i, paint);
		}
	}
	
	private void drawMatchProbability(Canvas c, long time) {
		if (shouldUpdate) {
			updateLines();
		}
		// Each text is drawn first as a thick black stroke and then as a light gray fill at the
		// same spot, which gives it a dark outline.
		titlePaint.setColor(Color.BLACK);
		titlePaint.setStyle(Style.STROKE);
		titlePaint.setStrokeWidth(5);
		titlePaint.setTextSize(matchTextSize);
		c.drawText("MATCH PROBABILITY", matchTextPos[0], matchTextPos[1], titlePaint);
		titlePaint.setTextSize(smallTextSize);
		drawLines(c, titlePaint);
		titlePaint.setStyle(Style.FILL);
		titlePaint.setColor(LIGHT_GRAY);
		titlePaint.setTextSize(matchTextSize);
		c.drawText("MATCH PROBABILITY", matchTextPos[0], matchTextPos[1], titlePaint);
		titlePaint.setTextSize(smallTextSize);
		drawLines(c, titlePaint);
	}
	
	private void drawMatchText(Canvas c, String s) {
		// Bounds are measured on every call because the string grows as it types out, and right
		// alignment depends on its width.
		matchPaint.getTextBounds(s, 0, s.length(), boundsRect);
		matchPaint.setColor(Color.BLACK);
		matchPaint.setStyle(Style.STROKE);
		matchPaint.setStrokeWidth(5);
		float x = width - boundsRect.width() - hMargin;
		c.drawText(s, x, matchTextY, matchPaint);
		matchPaint.setStyle(Style.FILL);
		matchPaint.setColor(LIGHT_GRAY);
		c.drawText(s, x, matchTextY, matchPaint);
	}
	
	private void drawFrame(Canvas c) { 
		if (shouldUpdate) {
			// Per update, the left wave scrolls 10 samples and the right one 3, with new random
			// values from 0.2 to 0.6 entering at the right end.
			shiftAndFill(leftPoints, leftPoints.length, 10, .2f, .6f);
			shiftAndFill(rightPoints, rightPoints.length, 3, .2f, .6f);
		}
		drawRoundedBox(c, leftRect);
		drawRoundedBox(c, rightRect);
		drawWaveform(c, leftRect, leftPoints, leftPoints.length);
		drawWaveform(c, rightRect, rightPoints, rightPoints.length);
	}
	
	private void drawTitles(Canvas c) {
		titlePaint.setColor(Color.BLACK);
		titlePaint.setStyle(Style.STROKE);
		titlePaint.setStrokeWidth(5);
		titlePaint.setTextSize(scanTextSize);
		c.drawText("SCANNING...", scanTextPos[0], scanTextPos[1], titlePaint);
		titlePaint.setTextSize(environmentTextSize);
		c.drawText("ENVIRONMENT", environmentTextPos[0], environmentTextPos[1], titlePaint);
		titlePaint.setTextSize(audioTextSize);
		c.drawText("AUDIO ANALYSIS", audioTextPos[0], audioTextPos[1], titlePaint);
		
		titlePaint.setStyle(Style.FILL);
		titlePaint.setColor(LIGHT_GRAY);
		titlePaint.setTextSize(scanTextSize);
		c.drawText("SCANNING...", scanTextPos[0], scanTextPos[1], titlePaint);
		titlePaint.setTextSize(environmentTextSize);
		c.drawText("ENVIRONMENT", environmentTextPos[0], environmentTextPos[1], titlePaint);
		titlePaint.setTextSize(audioTextSize);
		c.drawText("AUDIO ANALYSIS", audioTextPos[0], audioTextPos[1], titlePaint);
	}
	
	private void drawRoundedBox(Canvas c, RectF rect) {
		borderPaint.setStrokeWidth(2);
		borderPaint.setColor(SHADOW_COLOR);
		borderPaint.setStyle(Style.FILL);
		c.drawRoundRect(rect, rounded, rounded, borderPaint);
		borderPaint.setStrokeWidth(4);
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Style.STROKE);
		c.drawRoundRect(rect, rounded, rounded, borderPaint);
	}
	  
	private void drawWaveform(Canvas canvas, RectF rect, float[] data, int n) {
	  if (n <= 1) {
	    return;
	  }
	  
	  // The step spreads n points so the first is on the left edge and the last on the right; for
	  // 50 points over 270 px, the step is about 5.51.
	  float step = rect.width() / (n - 1);
	  float lastX = rect.left;
	  float lastY = rect.top + data[0] * rect.height();
	  wavePath.reset();
	  wavePath.moveTo(lastX, lastY);
	  for (int i = 1; i < n; i++) {
	    lastX += step;
	    lastY = rect.top + data[i] * rect.height();
	    wavePath.lineTo(lastX, lastY);
	  }
	  canvas.drawPath(wavePath, wavePaint);
	}
	
	private void drawTarget(Canvas c, long time) {
		if (target == null) {
			return;
		}
		float dx = this.targetX - prevX;
		float dy = this.targetY - prevY;
		// Three states: the same point as the destination means pick a new destination and a spin
		// speed between 6 and just under 12; t at 1 means arrival, so record it, restart timing,
		// carry the spin into rotationStart and draw a new percentage from 6 to 96; otherwise
		// advance t.
		if (prevX == this.targetX && prevY == this.targetY) {
			pickTargetPos();
			angleSpeed = 6 + 6 * ((float)(random.nextInt(1000)) / 1000f);
		} else if (t == 1f && (prevX != this.targetX || prevY != this.targetY)) {
			timeStart = time / 1000f;
			prevX = this.targetX;
			prevY = this.targetY;
			t = 0f;
			rotationStart += angleSpeed;
			int n = random.nextInt(91) + 6;
			pctText = String.format(Locale.US, " %02d PERCENT", n);
		} else {
			t = time / 1000f - timeStart; 
			if (t < 0f) {
				timeStart = time / 1000f;
				t = 0f;
			}
			// This divides by distance so that speed is constant: with scaled elapsed time 2.5 and
			// a distance of 0.5, t = 2.5 * 0.2 / 0.5 = 1, which is arrival.
			t = t * 0.2f / (float) Math.sqrt(dx * dx + dy * dy);
			if (t >= 1f) {
				t = 1f;
			}
		}
		
		float targetX = (prevX + dx * t) * width;
		float targetY = (prevY + dy * t) * height;
		
		// The scale is 1 at both ends of the move and 0.7 halfway, so the target shrinks in
		// flight.
		float scale = .7f + .3f * (2f * Math.abs(t - .5f));
		double angle = 2f * (rotationStart + t * angleSpeed);
		matrix.setScale(scale, scale);
		// The rotation pivots on the centre of the scaled bitmap before the bitmap is moved into
		// place.
		matrix.postRotate((float) (angle * Math.PI), targetSize * scale / 2f, targetSize * scale / 2f);
		matrix.postTranslate(targetX, targetY);
		c.drawBitmap(target, matrix, titlePaint);
		
		textVisible = true;
		float textX = targetX;
		float textY = targetY + targetSize;
		float h = 1.5f * textOrigin.y;
		float textYOffset = h;
		// If the text would fall off the bottom, it is drawn at the target's top edge instead of
		// below it.
		if (textY + h > height) {
			textYOffset = 0;
			textY -= targetSize;
		}
		// The text width is taken as 12 times textOrigin.y, and this clamp keeps that width inside
		// the view.
		float w = textOrigin.y * 12;
		if (textX < 0) {
			textX = 0;
		} else if (textX > width - w) {
			textX = width - w;
		}
		float m = Math.min(t * 3, 1f);
		// The text types out by the first third of the move. At t = 0.1, m = 0.3 shows 3 of the 10
		// code characters and 3 of the 11 characters in " 21 PERCENT"; at least 1 character always
		// shows.
		int n = Math.max(1, (int) (randomCode.length() * m));
		String str = randomCode.substring(0, n);
		n = Math.max(1, (int) (pctText.length() * m));
		String pctStr = pctText.substring(0, n);
		
		if (t * 3 > 1.5f) {
			// After the halfway point, the text blinks: it is visible for 0.25 of each 0.5 step of
			// 3t, a toggle every 1/12 of t.
			textVisible = ((t * 3) % .5f >= .25f);
		}
		
		if (textVisible) {
			c.drawText(str, textX, textY + textYOffset, codePaint);
			drawMatchText(c, pctStr);
		}
	}
	
	private void fillRandom(float[] buffer, int n, float min, float max) {
		 for (int i = 0; i < n; ++i) {
			 buffer[i] = randomBetween(min, max);
		 }
	}
	
	private void shiftAndFill(float[] buffer, int n, int shift, float min, float max) {
		 for (int i = 0; i < n; ++i) {
			int idx = i + shift;
			// Reads always come from ahead of the write position, so the in-place shift works:
			// with n 50 and shift 10, slots 0 to 39 take the old slots 10 to 49, and slots 40 to
			// 49 get new random values.
			buffer[i] = idx >= n ? randomBetween(min, max) : buffer[idx]; 
		 }
	}
	
	private float randomBetween(float a, float b) {
		// The result lies in [a, b) in steps of (b - a) / 10000.
		return a + (float) (random.nextInt(10000)) / 10000f * (b - a);
	}
	
	private String randomCode(int len) {
		// The alphabet is split into single-character strings, and len of them are picked at
		// random.
		String[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".split("");
		StringBuilder b = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			b.append(chars[random.nextInt(chars.length)]);
		}
		return b.toString();
	}
}
