/*
 * Loads an event's tent layout from the content provider as JSON and draws each tent as a filled
 * outline on a MapView with its name and booth numbers. refresh must run before draw or
 * getBoothPosition. It resets the tent list and the bounding box, queries the map row and passes
 * the parsed JSON to loadTents, which fills tents and widens the box that minPoint and maxPoint
 * report. Tent turns booth numbers into positions along two opposite polygon sides, and draw lays
 * out the booth labels along the same sides in pixels through the map projection.
 */
package com.dradera.core;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A map overlay that draws the tents of an event map with their booth numbers.
 * 
 * The map is read as JSON from the content provider: an object whose "tents"
 * array holds entries with a "name", optional "start" and "count" booth numbers
 * and a "polygon" of four points given as "lat" and "lon".
 */
public class EventMapOverlay extends Overlay {
    /**
     * tents of the current map.
     */
    private ArrayList<Tent> tents = null;
    /**
     * Bounding box of every polygon point in microdegrees; refresh sets each bound to the opposite
     * extreme so the first point replaces it, and with no points the bounds stay at those
     * extremes.
     */
    private int minLat, minLon, maxLat, maxLon;
    
    /*
     * supporting static functions to compute interpolations.
     */
    public static GeoPoint interpolate(GeoPoint p1, GeoPoint p2, float ratio) {
    	// Linear interpolation with the offset truncated to int: from latitude 0 to 10, ratio 0.5
    	// gives 5 and ratio 0.55 also gives 5.
    	int lat = p1.getLatitudeE6() + (int)((p2.getLatitudeE6()-p1.getLatitudeE6())*ratio);
    	int lon = p1.getLongitudeE6() + (int)((p2.getLongitudeE6()-p1.getLongitudeE6())*ratio);
    	return new GeoPoint(lat,lon);
    }

    public static Point interpolate(Point p1, Point p2, float ratio) {
    	// Same interpolation in pixels.
    	int x = p1.x + (int)((p2.x-p1.x)*ratio);
    	int y = p1.y + (int)((p2.y-p1.y)*ratio);
    	return new Point(x,y);
    }
    
    /**
     * Pixel distance between points; draw uses it for a tent's width (side 0→1) and length (side
     * 0→3).
     */
    public static float distance(Point p1, Point p2) {
    	return (float)Math.hypot(p2.x-p1.x, p2.y-p1.y);
    }
    
    /**
     * Direction of p1→p2 in radians, from -π to π, with y growing downward as on screen.
     */
    public static float angle(Point p1, Point p2) {
    	return (float)Math.atan2(p2.y-p1.y, p2.x-p1.x);
    }
    
    /**
     * Loads the tents from the json map.
     */
    private void loadTents(JSONObject map) {
        try {
			// A missing key or a wrong type throws and ends the loop; tents added before that stay
			// in the list.
			JSONArray map_tents = map.getJSONArray("tents");
	        for ( int i = 0; i < map_tents.length(); i++ ) {
		    	JSONObject tent_object = map_tents.getJSONObject(i);
		    	Tent tent = new Tent();
		    	tent.name = tent_object.getString("name");
		    	// Without start, a tent keeps start 0 and count 0 and so contains no booth.
		    	if ( tent_object.has("start") ) {
			    	tent.start = tent_object.getInt("start");
			    	tent.count = tent_object.getInt("count");
		    	}
		    	JSONArray poly = tent_object.getJSONArray("polygon");
		    	for ( int p = 0; p < poly.length(); p++ ) {
			    	JSONObject pt_object = poly.getJSONObject(p);
		    		double lat = pt_object.getDouble("lat");
		    		double lon = pt_object.getDouble("lon");
		    		// Degrees are scaled to the microdegrees GeoPoint takes, truncated toward
		    		// zero.
		    		int latE6 = (int)(lat*1e6);
		    		int lonE6 = (int)(lon*1e6);
		    		GeoPoint pt = new GeoPoint(latE6, lonE6);
		    		tent.polygon.add(pt);
		    		
		    		minLat = Math.min(minLat, latE6);
		    		minLon = Math.min(minLon, lonE6);
		    		maxLat = Math.max(maxLat, latE6);
		    		maxLon = Math.max(maxLon, lonE6);
		    	}
		    	
		        tents.add(tent);
        	}
        }
        catch ( Exception e ) {
        }
       
    }

    public GeoPoint minPoint() {
    	return new GeoPoint(minLat, minLon);
    }

    public GeoPoint maxPoint() {
    	return new GeoPoint(maxLat, maxLon);
    }

    /**
     * Returns the position of the given booth.
     * If no tent holds the booth null is returned.
     */
    public GeoPoint getBoothPosition(long booth) {
    	GeoPoint boothPos = null;
    	// Returns the position in the first tent, in file order, whose range holds the booth.
    	for ( int i = 0; i < tents.size(); i++ ) {
    		Tent tent = tents.get(i);
    		if ( tent.contains(booth) ) {
    			boothPos = tent.getBoothPos(booth);
    			break;
    		}
    	}
    	return boothPos;
    }
    
    /**
     * A tent polygon with its range of booth numbers.
     */
    private class Tent {
    	String name;
    	/**
    	 * Corners in map order; center, getBoothPos and draw read indices 0 to 3, so at least four
    	 * points are expected.
    	 */
    	ArrayList<GeoPoint> polygon;
    	long start;
    	long count;

    	public Tent() {
    		polygon = new ArrayList<GeoPoint>();
    		start = 0;
    		count = 0;
    	}

        /**
         * Midpoint of the midpoints of sides 0→3 and 1→2, which for four corners is their average,
         * apart from integer truncation.
         */
        public final GeoPoint center() {
	    	GeoPoint p0 = polygon.get(0);
	    	GeoPoint p1 = polygon.get(1);
	    	GeoPoint p2 = polygon.get(2);
	    	GeoPoint p3 = polygon.get(3);
	    	
	    	GeoPoint lc1 = interpolate(p0,p3,0.5f);
	    	GeoPoint lc2 = interpolate(p1,p2,0.5f);
	    	
	    	return interpolate(lc1, lc2, 0.5f);
        }

        public final boolean contains(long booth) {
        	// Half-open range: start 10 with count 6 holds booths 10 through 15.
        	return booth >= start && booth < start + count;
        }
        
        public final GeoPoint getBoothPos(long booth) {
        	assert(contains(booth));
        	GeoPoint point;
        	
        	// A single booth sits at the tent's center.
        	if ( count == 1 ) {
        		assert(booth == start);
        		point = center();
        	}
        	else {
        		// The first half runs along side 0→3, the rest along 2→1; start 10, count 6: booth
        		// 11 is at ratio 1/2 on 0→3, booth 14 at (14-10-3)/2 = 0.5 on 2→1. With an odd
        		// count the second half holds one booth more and is spaced by its own length.
        		long count0 = count / 2;
        		if ( booth >= start && booth < start + count0 ) {
        			GeoPoint p0 = polygon.get(0);
        			GeoPoint p3 = polygon.get(3);
        			float ratio = (float)(booth - start) / (float)(count0-1);
        			point = interpolate(p0, p3, ratio);
        		}
        		else {
        			GeoPoint p2 = polygon.get(2);
        			GeoPoint p1 = polygon.get(1);
        			float ratio = (float)(booth - start - count0) / (float)(count - count0 - 1);
        			point = interpolate(p2, p1, ratio);
        		}
        	}

        	return point;
        }
    }

    /**
     * reload the tents of the event map from the content provider
     */
	public void refresh(Activity activity, long event_id) {
        // A fresh list and bounding box, so a reload never mixes the tents of two events.
        tents = new ArrayList<Tent>();
        minLat = minLon = Integer.MAX_VALUE; 
        maxLat = maxLon = Integer.MIN_VALUE; 

        String providerName = activity.getString(R.string.provider_authority);
        Uri uri = Uri.parse("content://" + providerName + "/events/" + Long.toString(event_id) + "/map");
        // Only the first column of the first row is read, as the JSON text.
        Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
        if ( cursor != null ) {
        	if ( cursor.moveToNext() ) {
        		String value = cursor.getString(0);
        		try {
        			JSONObject map = new JSONObject(value);
        			loadTents(map);
        		}
        		catch ( Exception e ) {
        		}
        	}
        	// The cursor is closed whether or not parsing succeeded, since the exception is caught
        	// inside.
        	cursor.close();
        }
    }
    
    /**
     * Draws each visible tent with its name and booth numbers.
     * The MapView's projection maps the tent coordinates to pixels.
     */
    @Override
    public void draw( Canvas canvas, MapView mapView, boolean shadow )  
    {
        super.draw(canvas, mapView, shadow);

        // Everything is drawn in the non-shadow pass only.
        if ( !shadow ) {
        	Paint text_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            text_paint.setColor(Color.BLACK); 
            text_paint.setStyle(Paint.Style.FILL);

            // draw tents
            Projection projection = mapView.getProjection();
            Point p_min = new Point();
            Point p_max = new Point();
            int view_width = mapView.getWidth();
            int view_height = mapView.getHeight();
            
            for ( int t = 0; t < tents.size(); t++ ) {
            	Tent tent = tents.get(t);
            	String name = tent.name;
                Point p = new Point();
                Path path = new Path();
                // Reset for each tent so the pixel bounding box covers only this polygon.
                p_min.x = p_min.y = Integer.MAX_VALUE;
                p_max.x = p_max.y = Integer.MIN_VALUE;

            	for ( int p_index = 0; p_index < tent.polygon.size(); p_index++ ) {
                    projection.toPixels(tent.polygon.get(p_index), p);
                    if ( p_index == 0 )
                        path.moveTo(p.x,p.y);
                    else
                        path.lineTo(p.x,p.y);
                    p_min.x = Math.min(p_min.x, p.x);
                    p_min.y = Math.min(p_min.y, p.y);
                    p_max.x = Math.max(p_max.x, p.x);
                    p_max.y = Math.max(p_max.y, p.y);
            	}
                path.close();
                
            	// Tents whose pixel bounding box lies fully outside the view are skipped before
            	// any drawing.
            	if ( p_min.x >= view_width ||
            		 p_max.x < 0 ||
            		 p_min.y >= view_height ||
            		 p_max.y < 0 )
            		continue;
                
            	// draw tent
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // A semi-transparent white fill, then a semi-transparent black outline over the
                // same path.
                paint.setColor(0xaaffffff); 
                paint.setStyle(Paint.Style.FILL_AND_STROKE);

                canvas.drawPath(path, paint);

                paint.setColor(0xaa000000); 
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(path, paint);
                
	        	// draw label		        	
            	GeoPoint tent_center_coord = tent.center();
	        	
            	Point p0 = new Point();
            	Point p1 = new Point();
            	Point p2 = new Point();
            	Point p3 = new Point();
	        	projection.toPixels(tent.polygon.get(0), p0);
	        	projection.toPixels(tent.polygon.get(1), p1);
	        	projection.toPixels(tent.polygon.get(2), p2);
	        	projection.toPixels(tent.polygon.get(3), p3);
	        	
	        	float tent_width = distance(p0, p1);
	        	float tent_length = distance(p0, p3);
	        	// Rotation of side 0→1 in degrees, used to turn the booth labels to the tent's
	        	// orientation.
	        	float angle = angle(p0, p1);
	        	float angle_deg = angle*180.0f/ (float)Math.PI;
	        	
	        	Rect textBounds = new Rect();        	
	        	Rect textBoundsBase = new Rect();
	        	// The name is measured at size 100 so later sizes can be scaled linearly from this
	        	// height.
	        	text_paint.setTextSize(100);
	        	text_paint.getTextBounds(name, 0, name.length(), textBoundsBase);
	        	
	        	// draw booth labels on visible tents
				if ( tent.count > 1 && 
					 tent_width > 20 ) {
		        	// Each booth gets an equal share of the tent length, and the text size is
		        	// scaled so the name's height would match that share: a 120 px length, 6
		        	// booths and a 70 px base height give 100 * 20 / 70, about 28.6.
		        	long count2 = tent.count / 2;
		        	float label_width = tent_length / (float)tent.count;
		    		float textSizeRatio = label_width / textBoundsBase.height();
		        	float text_size = 100 * textSizeRatio;
		        	text_paint.setTextSize(text_size);
		        	text_paint.getTextBounds(name, 0, name.length(), textBounds);

		        	text_paint.setColor(Color.GRAY);

	        		float y_off = label_width / 2.0f;

		        	for ( long booth = 0; booth < tent.count; booth++ ) {
		        		// save and restore keep each label's rotation and translation from
		        		// affecting the next label.
		        		canvas.save();
		        		String booth_text = Long.toString(tent.start + booth);

		        		Point label_pos;
		        		// The first half runs along 0→3, left-aligned 4 px inside; the rest runs
		        		// along 2→1, right-aligned. With count 6, count2 is 3, so booth 1 sits at
		        		// ratio 1/3 on 0→3 and booth 4 at ratio 1/3 on 2→1.
		        		if ( booth < count2 ) {
		        			float ratio = (float)booth / (float)count2;
		        			label_pos = interpolate(p0,p3,ratio);
		        			canvas.rotate(angle_deg, label_pos.x, label_pos.y);
			        		text_paint.setTextAlign(Paint.Align.LEFT);
		        			canvas.translate(label_pos.x+4, label_pos.y-y_off);
		        		}
		        		else {
		        			float ratio = (float)(booth-count2) / (float)count2;
		        			label_pos = interpolate(p2,p1,ratio);
		        			canvas.rotate(angle_deg, label_pos.x, label_pos.y);
		            		text_paint.setTextAlign(Paint.Align.RIGHT);
		        			canvas.translate(label_pos.x-4, label_pos.y + label_width + y_off);
		        		}
		        		canvas.drawText(booth_text, 0, 0, text_paint);
		        		canvas.restore();
		        	}
				}

	        	if ( tent_width > 10 )
		        {
	        		// The name is sized to a third of the tent's pixel width, with the same linear
	        		// scaling from size 100.
	        		float textSizeRatio = (tent_width/3.0f) / textBoundsBase.height();
		        	float text_size = 100 * textSizeRatio;
		        	text_paint.setTextSize(text_size);
		        	
		        	projection.toPixels(tent_center_coord, p);
		        	text_paint.getTextBounds(name, 0, name.length(), textBounds);

		        	canvas.save();
		        	// Turning 90 degrees from side 0→1 lays the name along the tent's length;
		        	// subtracting for positive angles and adding otherwise keeps the result
		        	// between -90 and 90, so the text is never upside down.
		        	if ( angle_deg > 0 )
			        	angle_deg -= 90;
		        	else
			        	angle_deg += 90;
		        	
		        	canvas.rotate(angle_deg, p.x, p.y);
			        text_paint.setColor(Color.BLACK);
			        text_paint.setTextAlign(Paint.Align.LEFT);
		        	// Subtracting the bounds' center puts the center of the text on the tent's
		        	// center.
		        	canvas.drawText(name, p.x-textBounds.exactCenterX(), p.y-textBounds.exactCenterY(), text_paint);
		        	canvas.restore();
		        }
	        	
	        	if ( tent.start != 0 ) {
	        	}
            }
        }
    }

 }
