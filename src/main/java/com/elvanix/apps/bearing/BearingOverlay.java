/*
 * Draws a map overlay with the device position, a see-through compass slice whose width follows
 * sensor accuracy, and an optional target with a line and a distance label. It also turns long
 * presses and taps into position, target and label events. init() must run first: it supplies the
 * MapHolder, listeners, paints and arrow vectors that drawOverlay, invalidate and onLongPress use.
 * setPosition, setTargetPoint and updateArrows store state and call invalidate; draw() then
 * projects geographic points to screen points through the camera position and paints the frame.
 * The label rectangle drawn in a frame is kept in labelBounds, so onSingleTap can test later taps
 * against it.
 */
package com.elvanix.apps.bearing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class BearingOverlay extends View implements BearingContainerView.LongPressListener {
	public static interface PositionListener { // listener for respective events
		void onPosition(GeoPoint pt);
	}
	
	public static interface PointListener {
		void onPoint(Waypoint pt);
	}

	public static interface TapListener {
		void onTap();
	}
	
	public enum DistanceUnits {
		FEET,
		YARDS,
		METERS,
		MILES,
		KILOMETERS,
		NAUTICAL_MILES
	};
	
	public enum LabelSize {
		NORMAL,
		LARGE
	};	

	// rolling average of the slice half-width, refreshed at most once per window
	class AngleSmoother 
	{
		/**
		 * Starts at 45 and is replaced by the first sample; after that it changes only when a
		 * refresh window has passed.
		 */
		private int average		= 45;
		private long lastSampleMs	= 0;
		
		private final int bufferSize			= 30;
		private int[] samples					= new int[bufferSize];
		private int sum 							= 0;
		private int index							= 0;
		private int count							= 0;
		private long windowMs;
		
		public AngleSmoother(long durationMs)
		{
			windowMs = durationMs;
		}

		public int getAverage()
		{			
			return average;
		}
		
		/**
		 * Writes the sample into a 30-slot ring buffer and keeps sum equal to the total of the
		 * stored slots; count grows to at most 30, so the mean covers only filled slots. With a
		 * 5000 ms window, samples 30 at t=1000, 10 at t=3000 and 10 at t=7000 give an average of
		 * 30, still 30 (only 2000 ms elapsed), then 50/3 = 16 by integer division.
		 */
		public void addSample(int sample, long timeMs)
		{
			sum -= samples[index];
			samples[index] = sample;
			sum += samples[index];
			index++;
			if (count < index) {
				count = index;
			}
			index %= bufferSize;
			
			// A zero lastSampleMs marks the first call, which takes the sample as the average at
			// once and starts the window; the check below then sees zero elapsed time.
			if (lastSampleMs == 0) {
				lastSampleMs = timeMs;
				average = sample;
			}
			
			if (timeMs - lastSampleMs > windowMs) {
				lastSampleMs = timeMs;
				average = sum / count;
			}			
		}
	}
	
	/**
	 * A position older than this, counted on the uptime clock from the last setPosition, makes
	 * drawOverlay blink the position ring.
	 */
	static private long staleTimeoutMs	= 10000; // 10s 

	private Paint bearingPaint				= null;
	private Paint centerPaint				= null;
	private Paint targetPaint				= null;
	private Paint targetSelectedPaint	= null;
	private Paint linePaint					= null;
	private Paint crosshairPaint			= null;
	private Paint labelTextPaint			= null;
	private Paint distanceTextPaint		= null;
	private Paint labelBackgroundPaint	= null;
	private Paint labelBorderPaint		= null;
	private Paint labelShadowPaint		= null;
	private Paint greenPaint				= null;
	private Paint helpBackgroundPaint	= null;

	/**
	 * Uptime at the last setPosition, compared with staleTimeoutMs on each frame.
	 */
	private long lastUpdateMillis			= 0;	
	private MapHolder mapHolder		= null;
	private Waypoint position				= null;
	private Waypoint targetPoint			= null;
	private double targetDistance			= 0.0;
	private DistanceUnits distanceUnits	= DistanceUnits.METERS;
	private LabelSize labelSize			= LabelSize.NORMAL;

	private PointListener pointListener			= null;
	private PositionListener positionListener	= null;
	private TapListener tapListener				= null;
	private SwipeGestureListener gestureListener = null;
	private Vibrator	vibrator;
		
	/**
	 * Refreshes the averaged half-width at most every 5 seconds, so the slice width does not jump
	 * with each accuracy report.
	 */
	private AngleSmoother headingSmoother = new AngleSmoother(5000);
	/**
	 * Tip offsets of the two slice edges from the position, in pixels with y pointing up; index 0
	 * is the left edge and 1 the right. init() creates them and updateArrows() rewrites them.
	 */
	private PointF[] arrowVectors			= null;
	private Rect viewBounds					= new Rect();
	/**
	 * Screen rectangle of the distance label from the last frame, or empty when no label was
	 * drawn; onSingleTap tests taps against it.
	 */
	private Rect labelBounds				= new Rect();
	/**
	 * init() replaces this with a length based on the visible frame.
	 */
	private float arrowLength				= 40.0f;
	
	private boolean hasPosition 			= false;
	private boolean hasTarget				= false;
	private boolean targetVisible			= true;
	private boolean selectionMode 		= false;
	private boolean distanceViewEnabled	= true;
	
	private MotionEvent pendingTouch = null;
	
	private void resetSelectionFlags() {
		setTargetVisible(true);
		selectionMode = false;	
	}	
	
	/**
	 * Converts metres into a short string in the given unit. Feet, yards and metres are cut to
	 * whole numbers by the long cast; the other units are rounded to one decimal by DecimalFormat,
	 * whose pattern ends in a literal unit suffix. For example, 100 m gives "328f" in feet, "109y"
	 * in yards and "0.1km" in kilometres.
	 */
	public String formatDistance(double d, DistanceUnits units) {
		String dist = "";
		switch (units) {
			case FEET:
				dist = Long.toString((long)(3.280839895013123 * d)) + "f";
				break;
			case YARDS:
				dist = Long.toString((long)(3.280839895013123 * d / 3.0)) + "y";
				break;				
			case METERS:
				dist = Long.toString((long)d) + "m";				
				break;
			case KILOMETERS:
				NumberFormat kilometersFormat = new DecimalFormat("##0.0km");
				dist = kilometersFormat.format(d / 1000);			
				break;
			case MILES:
				NumberFormat milesFormat = new DecimalFormat("##0.0mi");
				dist = milesFormat.format(d * 0.0006213711922373339);				
				break;
			case NAUTICAL_MILES:
				NumberFormat nauticalFormat = new DecimalFormat("##0.0nm");
				dist = nauticalFormat.format(d * 0.0005396654074473826);								
				break;
		}
		
		return dist;
	}	

	public BearingOverlay(Context context) {
		super(context);
	}

	public BearingOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}
	
	public BearingOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
		setWillNotDraw(false);
	}

	/**
	 * Clears the target without redrawing; the next invalidate shows the overlay without it.
	 */
	public void reset() {
		hasTarget		= false;
		targetPoint		= null;
		targetDistance	= 0.0;
	}	
	
	/**
	 * Paints one frame in this order: the position dot and ring; then, if a target is set and
	 * visible, the target, the line and the label; then either the selection-mode prompts and
	 * crosshair or the bearing slice. Nothing is drawn until a position has been set.
	 */
	public void drawOverlay(Canvas canvas, MapHolder state) {
		if (position == null) return;
		long uptimeMillis = SystemClock.uptimeMillis();

		boolean isStalePosition = (uptimeMillis - lastUpdateMillis) > staleTimeoutMs;

		float density = this.getContext().getResources().getDisplayMetrics().density;

		com.google.android.gms.maps.f cameraPos = state.getCameraPosition();

		Point positionPt = ProjectionUtils.toScreenPoint(cameraPos, position.getPosition(), null);		
		Paint paint = bearingPaint;

		int canvasHeight = canvas.getHeight();
		int canvasWidth	 = canvas.getWidth();
		
		// Sizes scale with the shorter canvas side: on a 1080 x 1920 canvas the dot radius is 7.2
		// px and the ring radius 14.4 px.
		int minDim = canvasWidth >= canvasHeight ? canvasHeight : canvasWidth;
		
		// position dot
		float circleRadius = minDim / 150.0f;
		centerPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(positionPt.x, positionPt.y, circleRadius, centerPaint);
		
		// position ring
		centerPaint.setStyle(Paint.Style.STROKE);
		centerPaint.setStrokeWidth(circleRadius * 0.5f);
		// While the position is stale, the ring is drawn only in even seconds of uptime, so across
		// frames it blinks in one-second steps.
		if (isStalePosition) {
			// animate position point if the position is stale
			if ((uptimeMillis / 1000) % 2 == 0) {
				canvas.drawCircle(positionPt.x, positionPt.y, circleRadius * 2.0f, centerPaint);			
			}
		} else {
			canvas.drawCircle(positionPt.x, positionPt.y, circleRadius * 2.0f, centerPaint);
		}

		// A frame without the label leaves no rectangle for onSingleTap to hit.
		labelBounds.setEmpty();
		if (hasTarget && targetVisible) {
			Point targetPt = ProjectionUtils.toScreenPoint(cameraPos, targetPoint.getPosition(), null);			
			
			// A target with an id is drawn with the purple selected paint; otherwise targetPaint
			// is used, recoloured each frame to suit the map type.
			Paint destPaint	= targetPaint;
			String targetId 	= targetPoint.getId();
			targetPaint.setColor(this.getResources().getColor(R.color.deep_red));
			if (state.isSatelliteOrHybrid()) {
				targetPaint.setColor(this.getResources().getColor(R.color.bright_green));
			}
			
			if (targetId != null) {
				destPaint = targetSelectedPaint;
			}
			destPaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(targetPt.x, targetPt.y, circleRadius, destPaint);
			destPaint.setStyle(Paint.Style.STROKE);			
			destPaint.setStrokeWidth(circleRadius * 0.50f);		
			canvas.drawCircle(targetPt.x, targetPt.y, circleRadius * 2.0f, destPaint);
		
			// draw position to target line
			linePaint.setStrokeWidth(circleRadius * 0.5f);
			linePaint.setColor(this.getResources().getColor(R.color.black));
			if (state.isSatelliteOrHybrid()) {
				linePaint.setColor(this.getResources().getColor(R.color.white));
			}
			
			canvas.drawLine(positionPt.x, positionPt.y, targetPt.x, targetPt.y, linePaint);
			
			// draw distance text
			if (distanceViewEnabled) {
				int bgMargin					= (int)(2.0f * density);
				float offset					= 12.0f * density;
				float oldTextSize				= labelTextPaint.getTextSize();
				float oldDistanceSize		= distanceTextPaint.getTextSize();
				float targetTextSize			= 16.0f * density + 0.5f;			
				if (labelSize == LabelSize.LARGE) {
					bgMargin				*= 2;
					offset				*= 2;
					targetTextSize		*= 2;
				}

				labelTextPaint.setTextSize(targetTextSize);
				String dvs = formatDistance(targetDistance, distanceUnits);
				// tsz aliases labelBounds, so the rectangle built below is the one onSingleTap
				// later checks.
				Rect tsz = labelBounds;
				labelTextPaint.getTextBounds(dvs, 0, dvs.length(), tsz);

				// Keeps the distance text's own bounds before tsz grows to hold the id line as
				// well.
				Rect savedBounds = new Rect(tsz);				

				Rect tszTarget = new Rect();
				if (targetId != null) {
					distanceTextPaint.setTextSize(targetTextSize);
					distanceTextPaint.getTextBounds(targetId, 0, targetId.length(), tszTarget);

					// Extends the box upward by the id text height plus a margin and widens it to
					// the wider of the two lines; the bounds are relative to the baseline, so top
					// is negative.
					tsz.top	= tsz.bottom - savedBounds.height() - tszTarget.height() - bgMargin;
					tsz.right	= tsz.right	> tszTarget.right ? tsz.right : tszTarget.right;
					tsz.left		= tsz.left	< tszTarget.left	? tsz.left	: tszTarget.left;
				}				
			
				// position text			
				float sx 				= targetPt.x + offset;
				// By default the label sits above and to the right of the target. It moves below
				// when the target is lower on screen than the position, and to the left when the
				// target is right of the position.
				float sy 				= (targetPt.y) - offset - tsz.bottom;
				if (targetPt.y > positionPt.y) {
					sy = targetPt.y + offset - tsz.top;
				}
				if (targetPt.x > positionPt.x) {
					sx = targetPt.x - offset - tsz.width();
				}
	
				// Turns the baseline-relative bounds into screen coordinates around the text
				// origin (sx, sy), padded by bgMargin.
				tsz.set((int)sx - bgMargin, (int)sy + tsz.top - bgMargin, (int)sx + tsz.right + bgMargin, (int)sy + tsz.bottom + bgMargin);

				// draw background to make text more visible
				float shadowOffset	= 5.0f * density;
				canvas.drawRect(tsz.left	+ shadowOffset, tsz.top	 + shadowOffset, tsz.right + shadowOffset, tsz.bottom + shadowOffset, labelShadowPaint); 			
				canvas.drawRect(tsz, labelBackgroundPaint);
				canvas.drawRect(tsz, labelBorderPaint);			

				// draw wpt title
				if (targetId != null) {
					// The id line sits above the distance line: its baseline is lifted by the
					// distance text's top, the margin and the id text's descent.
					canvas.drawText(targetId, sx, sy + savedBounds.top - bgMargin - tszTarget.bottom, distanceTextPaint);
				}	

				canvas.drawText(dvs, sx, sy, labelTextPaint);

				// The text paints are shared with the selection-mode drawing, so their sizes are
				// put back.
				labelTextPaint.setTextSize(oldTextSize);
				distanceTextPaint.setTextSize(oldDistanceSize);					
			}

			// compute bearing to target
			int xOffset					= targetPt.x - positionPt.x;
			int yOffset					= targetPt.y - positionPt.y; 					
			// Both bearings are degrees clockwise from screen up, in (-180, 180]. The target
			// offset has screen y pointing down and the arrow vectors have y pointing up, hence
			// the different sign on y. A target straight to the right of the position gives 90.
			double targetBearing		= -Math.atan2(-xOffset, -yOffset) / 0.017453292519943295;
			double leftArrowBearing = -Math.atan2(-arrowVectors[0].x, arrowVectors[0].y) / 0.017453292519943295;
			double rightArrowBearing= -Math.atan2(-arrowVectors[1].x, arrowVectors[1].y) / 0.017453292519943295;
			// When the slice straddles 180, the right edge comes out smaller than the left; adding
			// 360 makes the interval continuous.
			if (rightArrowBearing < leftArrowBearing) {
				rightArrowBearing += 360.0; // ensure wraparound
			}					
			
			// if the target is inside the bearing then show the arrow in a different color
			if ((leftArrowBearing < targetBearing && rightArrowBearing > targetBearing) || 
				(leftArrowBearing < (targetBearing + 360.0) && rightArrowBearing > (targetBearing + 360.0))) {
				// For heading 175 with a 20-degree half-width, the slice runs from 155 to 195
				// after the wrap. A target at 185 reads as -175, fails the first test and matches
				// through -175 + 360 = 185, which turns the slice green.
				paint = greenPaint;
			}
		}					

		// Selection mode replaces the slice with a top title, a bottom hint and a crosshair at the
		// map centre, which onLongPress then takes as the new target.
		if (selectionMode) { // we're in point selection mode
			// draw selection mode text			
			float selectionTextSize = 24.0f * density + 0.5f;			
			float oldTextSize = labelTextPaint.getTextSize();
			Rect tsz = new Rect();
			String mvs = this.getContext().getString(R.string.target_selection_mode_label);				
			labelTextPaint.setTextSize(selectionTextSize);
			labelTextPaint.getTextBounds(mvs, 0, mvs.length(), tsz);

			// Centres the title horizontally, with its baseline 40 dp plus the text height below
			// the top edge.
			int modeSx 		= (canvas.getWidth() - tsz.width()) / 2;
			int modeMargin	= (int)(40.0f * density);
			int modeSy 		= modeMargin + tsz.height();

			// draw text background rect
			float padding	= 4.0f * density;				
			int bbTmargin	= (int)padding;
			// tsz.top is the negative ascent, so adding the baseline gives the text's top edge on
			// screen.
			tsz.set(modeSx - bbTmargin, tsz.top + modeSy - bbTmargin, modeSx + tsz.right + bbTmargin, modeSy + bbTmargin);

			canvas.drawRect(tsz, helpBackgroundPaint);
			canvas.drawRect(tsz, labelBorderPaint);			

			canvas.drawText(mvs, modeSx, modeSy, labelTextPaint);

			// bottom message
			mvs = this.getContext().getString(R.string.target_selection_mode_hmsg);				
			labelTextPaint.setTextSize(selectionTextSize);
			labelTextPaint.getTextBounds(mvs, 0, mvs.length(), tsz);

			modeSx 	= (canvas.getWidth() - tsz.width()) / 2;
			// The hint's baseline sits 40 dp above the map holder's bottom.
			modeSy 	= state.getBottom() - modeMargin;

			// draw text background rect				
			tsz.set(modeSx - bbTmargin, tsz.top + modeSy - bbTmargin, modeSx + tsz.right + bbTmargin, modeSy + bbTmargin);

			canvas.drawRect(tsz, helpBackgroundPaint);
			canvas.drawRect(tsz, labelBorderPaint);				

			canvas.drawText(mvs, modeSx, modeSy, labelTextPaint);		

			labelTextPaint.setTextSize(oldTextSize);				

			// position selection crosshair				
			Point mapCenter = ProjectionUtils.toScreenPoint(cameraPos, state.getCenter(), null);								

			Paint p = crosshairPaint;
			float crossHairVerOffset = 3.0f * density;
			float crossHairHorOffset = 15.0f * density;
			crosshairPaint.setStrokeWidth(circleRadius * 0.5f);
			// Four diagonal strokes running from 3 dp to 15 dp off the centre leave the centre
			// point itself visible.
			canvas.drawLine(mapCenter.x - crossHairVerOffset, mapCenter.y	- crossHairVerOffset, mapCenter.x - crossHairHorOffset, mapCenter.y - crossHairHorOffset, p);					
			canvas.drawLine(mapCenter.x + crossHairVerOffset, mapCenter.y	- crossHairVerOffset, mapCenter.x + crossHairHorOffset, mapCenter.y - crossHairHorOffset, p);
			canvas.drawLine(mapCenter.x - crossHairVerOffset, mapCenter.y	+ crossHairVerOffset, mapCenter.x - crossHairHorOffset, mapCenter.y + crossHairHorOffset, p);					
			canvas.drawLine(mapCenter.x + crossHairVerOffset, mapCenter.y	+ crossHairVerOffset, mapCenter.x + crossHairHorOffset, mapCenter.y + crossHairHorOffset, p);
			canvas.drawPoint(mapCenter.x, mapCenter.y, p);

		} else { // draw the bearing slice					
			Path bearingPath = new Path();
			bearingPath.moveTo(positionPt.x, positionPt.y);
			// Screen y grows downward while the arrow vectors point up, hence the subtraction.
			bearingPath.lineTo(positionPt.x + arrowVectors[0].x, positionPt.y - arrowVectors[0].y);
			bearingPath.lineTo(positionPt.x + arrowVectors[1].x, positionPt.y - arrowVectors[1].y);
			bearingPath.lineTo(positionPt.x, positionPt.y);
			canvas.drawPath(bearingPath, paint);
		}
	}
	
	/**
	 * In selection mode, takes the map centre under the crosshair as a new target with no id,
	 * leaves selection mode and passes the point to the point listener. Otherwise it turns the
	 * pressed screen point into a geographic point for the position listener. Both paths rely on
	 * init() having set the listeners and the vibrator, and both end with a 50 ms vibration.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		if (selectionMode) { // select current map center as target point
			GeoPoint geoPt 	= mapHolder.getCenter();
			
			Waypoint pt		= new Waypoint(null, geoPt, 0);
			
			// The flags are reset before the callback, so a listener that calls setTargetPoint
			// finds selection mode already off.
			resetSelectionFlags();
			pointListener.onPoint(pt);
		} else {				
			com.google.android.gms.maps.f cameraPos = mapHolder.getCameraPosition();
			GeoPoint geoPt = ProjectionUtils.fromScreenPoint(cameraPos, (int) e.getX(), (int) e.getY());

			positionListener.onPosition(geoPt);
		}
		vibrator.vibrate(50);
	}	

	/**
	 * Must run before the first draw or invalidate: it stores the map holder and listeners,
	 * creates the arrow vectors and the paints, and fetches the vibrator.
	 */
	public void init(MapHolder state, PositionListener positionListener, PointListener pointListener, SwipeGestureListener.SwipeListener swipeListener, TapListener tapListener) {
		this.mapHolder		= state;
		this.positionListener	= positionListener;
		this.pointListener		= pointListener;
		this.gestureListener		= new SwipeGestureListener(swipeListener);
		
		position 			= null;
		targetPoint 		= null;
		arrowVectors		= new PointF[2]; 
		arrowVectors[0]	= new PointF(0, 0);
		arrowVectors[1]	= new PointF(0, 0);
		this.tapListener	= tapListener;
		
		state.fillVisibleFrame(viewBounds);
	
		int visibleWidth = viewBounds.width();
		int visibleHeight = viewBounds.height();
		int minDim = visibleWidth > visibleHeight ? visibleHeight : visibleWidth;	
		// The slice edges are 20 percent of the shorter visible side, for example 216 px on a
		// frame 1080 px wide.
		arrowLength = minDim * 0.20f;

		bearingPaint = new Paint();
		bearingPaint.setARGB(120, 255, 0, 0);
		bearingPaint.setStrokeWidth(1);		
		bearingPaint.setDither(true);
		bearingPaint.setStyle(Paint.Style.FILL);		
		bearingPaint.setAntiAlias(true);		
		bearingPaint.setStrokeJoin(Paint.Join.MITER);
		bearingPaint.setStrokeCap(Paint.Cap.ROUND);		
		
		centerPaint = new Paint();
		centerPaint.setARGB(255, 0, 0, 255);
		centerPaint.setStrokeWidth(1);		
		centerPaint.setDither(true);
		centerPaint.setStyle(Paint.Style.FILL);		
		centerPaint.setAntiAlias(true);		
		centerPaint.setStrokeJoin(Paint.Join.ROUND);
		centerPaint.setStrokeCap(Paint.Cap.ROUND);
		
		
		targetPaint = new Paint();
		targetPaint.setARGB(255, 0, 0, 0);
		targetPaint.setStrokeWidth(2);		
		targetPaint.setDither(true);
		targetPaint.setStyle(Paint.Style.FILL);		
		targetPaint.setAntiAlias(true);		
		targetPaint.setStrokeJoin(Paint.Join.ROUND);
		targetPaint.setStrokeCap(Paint.Cap.ROUND);			
		
		// The derived paints copy targetPaint's stroke, join and cap settings and change only the
		// colour or the style.
		targetSelectedPaint	= new Paint(targetPaint);
		targetSelectedPaint.setARGB(255, 160, 0, 160);		

		crosshairPaint			= new Paint(targetPaint);
		crosshairPaint.setARGB(255, 250, 0, 0);		
		
		helpBackgroundPaint	= new Paint(targetPaint);
		helpBackgroundPaint.setStyle(Paint.Style.FILL);
		helpBackgroundPaint.setARGB(255, 200, 70, 70);
		
		linePaint	= new Paint(targetPaint);
		linePaint.setColor(this.getResources().getColor(R.color.black));
		
		labelTextPaint = new Paint();
		labelTextPaint.setARGB(255, 0, 0, 0);
		labelTextPaint.setStrokeWidth(1);		
		labelTextPaint.setDither(true);
		labelTextPaint.setStyle(Paint.Style.FILL);		
		labelTextPaint.setAntiAlias(true);		
		labelTextPaint.setStrokeJoin(Paint.Join.ROUND);
		labelTextPaint.setStrokeCap(Paint.Cap.ROUND);
		labelTextPaint.setTextSize(24);
		
		distanceTextPaint = new Paint(labelTextPaint);
		distanceTextPaint.setARGB(255, 160, 0, 160);		
		
		labelBackgroundPaint = new Paint();
		labelBackgroundPaint.setARGB(255, 255, 255, 255);
		labelBackgroundPaint.setStrokeWidth(1);		
		labelBackgroundPaint.setDither(true);
		labelBackgroundPaint.setStyle(Paint.Style.FILL);		
		labelBackgroundPaint.setAntiAlias(true);		
		labelBackgroundPaint.setStrokeJoin(Paint.Join.ROUND);
		labelBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);					
		
		labelBorderPaint = new Paint();
		labelBorderPaint.setARGB(255, 0, 0, 0);
		labelBorderPaint.setStyle(Paint.Style.STROKE);
		labelBorderPaint.setStrokeWidth(2.0f);		
		
		labelShadowPaint = new Paint();		
		labelShadowPaint.setARGB(40, 0, 0, 0);
		
		// Same as the slice paint but green at the same alpha; drawOverlay uses it when the target
		// lies inside the slice.
		greenPaint = new Paint(bearingPaint);
		greenPaint.setARGB(120, 0, 200, 0);
		
		vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
	}

	public boolean hasTarget() {
		return hasTarget;
	}

	public DistanceUnits getDistanceUnits() {
		return distanceUnits;
	}	

	/**
	 * Returns a new Waypoint built from the stored position, or null before setPosition;
	 * TrueBearing.hasPosition relies on that null.
	 */
	public Waypoint getPosition() {
		return position != null ? new Waypoint(position) : null;
	}

	/**
	 * Returns the stored target instance itself, which may be null.
	 */
	public Waypoint getTargetPoint() {
		return targetPoint;
	}

	/**
	 * Enter target selection mode 
	 * 
	 */	
	public void enterSelectionMode() {
		// Hides the target and its label, so only the crosshair prompts show until a point is
		// picked or exitSelectionMode runs.
		setTargetVisible(false);
		selectionMode = true;
		invalidate();
	}

	public boolean isSelectionMode() {
		return selectionMode;
	}

	public void exitSelectionMode() {
		selectionMode = false;
		setTargetVisible(true);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
        // Never consumes touches itself; gestures arrive through the LongPressListener callbacks
        // from the enclosing container's detector.
        return false;
	}	

	@Override
	public boolean onSingleTap(MotionEvent e) {
		final float x = e.getX();
		final float y = e.getY();
		
		// check for label background touch
		if (labelBounds.contains((int)x, (int)y)) {
			if (tapListener != null) {
			 	tapListener.onTap();
			}
			
			// Returning true tells BearingContainerView to keep this tap from its children.
			return true;
		} else {
			// A miss is kept in pendingTouch and returns false, so the tap goes on to the
			// children.
			pendingTouch = e;
			return false;
		}		
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);		
		// The overlay content is painted after the view's own drawing.
		drawOverlay(canvas, mapHolder);
	}

	@Override
	public void invalidate() {
		super.invalidate();
		// The map redraws as well, so mapHolder from init() must be set.
		mapHolder.invalidateMap();
	}	
	
	/**
	 * Sets the current distance units
	 * 
	 * @param units the units
	 * 
	 */	
	public void setDistanceUnits(DistanceUnits units) {
		distanceUnits = units;
	}

	public void setDistanceViewEnabled(boolean b) {
		distanceViewEnabled = b;
	}	

	public void setLabelSize(LabelSize size) {
		labelSize = size;
	}
	
	/**
	 * Sets the current target point
	 * 
	 * @param pt the point
	 */
	public void setTargetPoint(Waypoint pt) {
		// The assert runs only when assertions are enabled; the null check keeps a null point from
		// changing anything.
		assert(pt != null);
		if (pt != null) {
			targetPoint	= pt;			
			// Without a position, the previous distance stays until setPosition recomputes it.
			if (position != null) {
				targetDistance	= GeoUtils.distanceMeters(position.getPosition(), targetPoint.getPosition());
			}
			
			hasTarget	= true;
			// A new target is shown again even if selection mode had hidden it.
			targetVisible = true;
			invalidate();
	    	// Shows the new target's latitude and longitude in a long toast.
	    	String coordsMessage = this.getContext().getString(R.string.new_coords_msg) + " " + 
    							GeoUtils.formatLatitude(pt.getPosition()) + " / " + 
    							GeoUtils.formatLongitude(pt.getPosition());	    			    
	    	Toast.makeText(this.getContext(), coordsMessage, Toast.LENGTH_LONG).show();
		}		
	}
	
	public void setTargetVisible(boolean visible) {
		targetVisible = visible;
	}

	public void updateArrows(final float[] orientation, int accuracy) {			
		// Low, medium and high accuracy give slice half-widths of 30, 20 and 10 degrees. Other
		// values add no sample and keep the current width.
		switch (accuracy) { // make rough estimate of compass accuracy and adjust the slice accordingly
			case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
				headingSmoother.addSample(30, System.currentTimeMillis());									
				break;
			case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
				headingSmoother.addSample(20, System.currentTimeMillis());									
				break;
			case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
				headingSmoother.addSample(10, System.currentTimeMillis());									
				break;								
		}
		
		// orientation[0] is treated as a heading in degrees, and the edges sit the averaged
		// half-width to either side. With heading 90 and half-width 20, the edges are at 70 and
		// 110 degrees.
		final double leftAngle	= (orientation[0] - headingSmoother.getAverage()) * 0.017453292519943295;
		final double rightAngle	= (orientation[0] + headingSmoother.getAverage()) * 0.017453292519943295;

		// sin gives the x part and cos the y part, so 0 degrees points straight up and angles grow
		// clockwise.
		arrowVectors[0].x = (float) Math.sin(leftAngle) * arrowLength;
		arrowVectors[0].y = (float) Math.cos(leftAngle) * arrowLength;

		arrowVectors[1].x = (float) Math.sin(rightAngle) * arrowLength;
		arrowVectors[1].y = (float) Math.cos(rightAngle) * arrowLength;
		
		invalidate();
	}	
	
	public void setPosition(Waypoint pt) {
		assert(pt != null);
		
		if (pt != null) {
			position = pt;
			// Restarts the stale timer that drawOverlay reads.
			lastUpdateMillis = SystemClock.uptimeMillis();

			if (hasTarget) {
				// Distance in metres, formatted by formatDistance at draw time.
				targetDistance	= GeoUtils.distanceMeters(position.getPosition(), targetPoint.getPosition());					
			}
			
			if (!hasPosition) {
				hasPosition = true;
			}
			
			invalidate();
		}
	}
}
