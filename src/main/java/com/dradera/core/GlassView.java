/*
 * Draws a drink glass scaled to fill the view, tinted with a beer color taken from an SRM number,
 * with up to four tag badges in its corners. The first constructor call fills static maps of glass
 * bitmaps, alpha masks and badges, plus the SRM color table, and every instance then shares them.
 * setGlass picks the bitmap and mask for a glass key, updates this instance's color filter and
 * tags, and posts a redraw. onDraw then paints the mask, the glass and the badges, in that order.
 */
package com.dradera.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public class GlassView extends View {
    private String glass;
    private int srm = 0;
	
	/**
	 * Keyed by glass name and shared by all instances; it is filled only in the first constructor
	 * call, so later instances reuse the same Bitmap objects.
	 */
	private static HashMap<String, Bitmap> bitmap_map;
	/**
	 * Holds masks only for beer glasses; spirit glasses such as "vodka" have no entry, so the
	 * lookup returns null and no tint layer is drawn.
	 */
	private static HashMap<String, Bitmap> alpha_map;
    /**
     * Besides the preset tags, onDraw adds badges it finds as drawables named after a tag, so this
     * map grows while the app runs.
     */
    private static HashMap<String, Bitmap> badge_map;
    /**
     * Sorted by ascending srm; setGlass relies on that order and takes the first entry whose srm
     * is at least the requested value.
     */
    private static ArrayList<SRMColor> colors;
	private static Paint bitmap_paint;     // Paint for opaque beer glass bitmap
	private Paint alpha_paint;             // Paint with transparent alpha mask
	private Bitmap bitmap;                 // Opaque beer glass bitmap
    private Bitmap alpha;                  // Beer glass internal intensity (alpha) mask
    private Matrix matrix = new Matrix();  // In-memory scaling matrix
    private String tags;                   // Event-specific tags

    /**
     * Pairs an SRM threshold with its packed RGB color, which is computed once here so drawing
     * needs no conversion.
     */
    private class SRMColor 
    {
        public int srm;
        public int color;
        
        public SRMColor(int srm, int r, int g, int b)
        {
            this.srm = srm;
            this.color = Color.rgb(r,g,b);
        }
    }
    
    public GlassView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Shared bitmaps, colors and paint are loaded once for all instances
		if (bitmap_map==null)
		{
			bitmap_map = new HashMap<String, Bitmap>();
			alpha_map = new HashMap<String, Bitmap>();
			
			BitmapFactory.Options alpha_options = new BitmapFactory.Options();
			BitmapFactory.Options bitmap_options = new BitmapFactory.Options();
			
            bitmap_options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Masks are decoded with only an alpha channel; when drawn, their color comes from
            // alpha_paint's filter.
            alpha_options.inPreferredConfig  = Bitmap.Config.ALPHA_8;
			
			bitmap_map.put("Weizen",       BitmapFactory.decodeResource(getResources(), R.drawable.weizen, bitmap_options));
			alpha_map.put("Weizen",        BitmapFactory.decodeResource(getResources(), R.drawable.weizen_mask, alpha_options));
			
			bitmap_map.put("apint",        BitmapFactory.decodeResource(getResources(), R.drawable.american_pint, bitmap_options));
			alpha_map.put("apint",         BitmapFactory.decodeResource(getResources(), R.drawable.american_pint_mask, alpha_options));

			bitmap_map.put("pint",         BitmapFactory.decodeResource(getResources(), R.drawable.british_pint, bitmap_options));
			alpha_map.put("pint",          BitmapFactory.decodeResource(getResources(), R.drawable.british_pint_mask, alpha_options));

            // "bpint" shares the same bitmap and mask objects as "pint" instead of decoding them
            // again.
            bitmap_map.put("bpint",        bitmap_map.get("pint"));
            alpha_map.put("bpint",         alpha_map.get("pint"));

			bitmap_map.put("mug",          BitmapFactory.decodeResource(getResources(), R.drawable.mug, bitmap_options));
			alpha_map.put("mug",           BitmapFactory.decodeResource(getResources(), R.drawable.mug_mask, alpha_options));

			bitmap_map.put("goblet",       BitmapFactory.decodeResource(getResources(), R.drawable.goblet, bitmap_options));
			alpha_map.put("goblet",        BitmapFactory.decodeResource(getResources(), R.drawable.goblet_mask, alpha_options));
			
			bitmap_map.put("stange",       BitmapFactory.decodeResource(getResources(), R.drawable.stange, bitmap_options));
			alpha_map.put("stange",        BitmapFactory.decodeResource(getResources(), R.drawable.stange_mask, alpha_options));
			
			bitmap_map.put("pilsner",      BitmapFactory.decodeResource(getResources(), R.drawable.pilsner, bitmap_options));
			alpha_map.put("pilsner",       BitmapFactory.decodeResource(getResources(), R.drawable.pilsner_mask, alpha_options));

			bitmap_map.put("vodka",        BitmapFactory.decodeResource(getResources(), R.drawable.vodka, bitmap_options));
		    bitmap_map.put("absinthe",     BitmapFactory.decodeResource(getResources(), R.drawable.absinthe, bitmap_options));
            bitmap_map.put("cordial",      BitmapFactory.decodeResource(getResources(), R.drawable.cordial, bitmap_options));
            bitmap_map.put("grappa",       BitmapFactory.decodeResource(getResources(), R.drawable.grappa, bitmap_options));
            bitmap_map.put("shot",         BitmapFactory.decodeResource(getResources(), R.drawable.shot, bitmap_options));
            bitmap_map.put("snifter",      BitmapFactory.decodeResource(getResources(), R.drawable.snifter, bitmap_options));
			bitmap_map.put("whiskey",      BitmapFactory.decodeResource(getResources(), R.drawable.whiskey, bitmap_options));
			bitmap_map.put("cocktail",     BitmapFactory.decodeResource(getResources(), R.drawable.cocktail, bitmap_options));
            
            // Badge tiles drawn over the glass for known tags
            badge_map = new HashMap<String, Bitmap>();
            // The four cask-style keys each decode the same drawable into their own Bitmap.
            badge_map.put("cask",          BitmapFactory.decodeResource(getResources(), R.drawable.cask, bitmap_options));
            badge_map.put("real_ale",      BitmapFactory.decodeResource(getResources(), R.drawable.cask, bitmap_options));
            badge_map.put("real_ale_tent", BitmapFactory.decodeResource(getResources(), R.drawable.cask, bitmap_options));
            badge_map.put("firkin",        BitmapFactory.decodeResource(getResources(), R.drawable.cask, bitmap_options));
            badge_map.put("gluten_free",   BitmapFactory.decodeResource(getResources(), R.drawable.gluten_free, bitmap_options));

			// Hardcoded SRM to color map for improved run-time speeds
			colors = new ArrayList<SRMColor>();
			colors.add(new SRMColor( 2, 245, 255, 53));
			colors.add(new SRMColor( 3, 243, 255,  0));
			colors.add(new SRMColor( 4, 234, 240,  0));
			colors.add(new SRMColor( 6, 215, 194,  0));
			colors.add(new SRMColor( 8, 196, 148, 44));
			colors.add(new SRMColor(10, 199, 128, 45));
			colors.add(new SRMColor(13, 198,  98, 40));
			colors.add(new SRMColor(17, 149,  71, 45));
			colors.add(new SRMColor(20,  98,  50, 20));
			colors.add(new SRMColor(24,  39,  21, 21));
			colors.add(new SRMColor(29,  14,   9,  8));
			colors.add(new SRMColor(35,   6,   5,  5));
			colors.add(new SRMColor(40,   1,   2,  1));
			colors.add(new SRMColor(70,   0,   0,  0));

			bitmap_paint = new Paint(Paint.ANTI_ALIAS_FLAG); 
            bitmap_paint.setFilterBitmap(true);
		}
		
		alpha_paint = new Paint(Paint.ANTI_ALIAS_FLAG);           // Alpha paint must be unique for color filter
        alpha_paint.setFilterBitmap(true);
	}
	
	// Connect item properties with the view
	public void setGlass(String item_glass, int item_srm) {
        // With no tags, onDraw draws no badges.
        setGlass(item_glass, item_srm, null);
    }
    
    public void setGlass(String item_glass, int item_srm, String event_tags)
	{
		// Assigning same resource with the same SRM; no need changing, as the mask depends on both
		if (glass!=item_glass || item_glass==null || srm!=item_srm)
		{
            // srm still holds the previous value here, because it is reassigned only in the next
            // block. A null glass always enters this branch, so the bitmaps are cleared.
            glass = item_glass;
            // An unknown key yields a null bitmap and mask, which onDraw treats like a hidden
            // glass. A negative srm keeps the glass but drops the tint layer.
            if (glass!=null)
            {
                // Assign bitmap and alpha mask for display
                bitmap = bitmap_map.get(item_glass);
                
                // No alpha mask for negative SRM
                alpha = item_srm>=0 ? alpha_map.get(item_glass) : null;
            }
            else
            {
                // UI is hidden
                alpha = null;
                bitmap = null;
            }
		}

        // Assigning same beer type; no need changing, save the color filter
        if (srm!=item_srm || item_srm==0)
        {
            // An srm of 0 always recomputes the filter. A negative srm is stored but leaves the
            // previous filter on alpha_paint; that filter goes unused because the mask was cleared
            // above.
            srm = item_srm;
            if (item_srm>=0)
            {
                // Find an appropriate beer color based on SRM
                int color = Color.rgb(0,0,0);
                // Linear scan for the first entry whose srm is at least the requested value. For
                // example, srm 5 gives the srm-6 color (215,194,0), srm 0 or 1 gives the srm-2
                // color, and anything above 70 matches nothing and stays black.
                for (int i=0;i<colors.size();++i)
                {
                    SRMColor c = colors.get(i);
                    if (c.srm>=srm) {
                        color = c.color;
                        break;
                    }
                }
            
                // Assign a beer color filter to the beer drawing
                alpha_paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
            }
        }
        
        // Tags are replaced on every call, even when the glass and srm are unchanged.
        tags = event_tags;
        
        // Registers a new call to this.draw
		postInvalidate();
	}

    // Enqueued by UI thread as part of its paint cycle
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (bitmap!=null)
        {
            // Each axis is scaled on its own so the bitmap fills the view exactly. A 200x300 view
            // and a 100x100 bitmap give scales 2 and 3, which stretches the glass.
            float x_scale = ((float)width)/((float)bitmap.getWidth());
            float y_scale = ((float)height)/((float)bitmap.getHeight());
        
            matrix.setScale(x_scale, y_scale); 
        
            // The tinted mask goes down first, so the opaque glass bitmap is painted over it.
            if (alpha!=null) {
                canvas.drawBitmap(alpha, matrix, alpha_paint);
            }
            canvas.drawBitmap(bitmap, matrix, bitmap_paint);
        }
        
        if (tags!=null)
        {
            float badge_px = 2.0f;
            // Each badge spans 1/2.25 of the view width, e.g. 40 px in a 90 px view, and sits 2 px
            // (badge_px) in from the edges.
            float badge_width = width / 2.25f;
            int n = 0;

            // Tags are split on commas without trimming, so a tag must match a badge key exactly,
            // spaces included.
            String[] tag_list = tags.split(",");
            for (String tag : tag_list) {
                Bitmap badge = badge_map.get(tag);
                Context context = this.getContext();
                if (badge==null) {
                    // An unknown tag falls back to a drawable resource whose name equals the tag.
                    // A found resource is decoded and cached in the shared badge_map; an id of 0
                    // caches nothing, so that lookup repeats on every draw.
                    int id = context.getResources().getIdentifier(tag, "drawable", context.getApplicationInfo().packageName);
                    if (id!=0)
                    {
                        BitmapFactory.Options bitmap_options = new BitmapFactory.Options();
                        bitmap_options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        
                        badge_map.put(tag, BitmapFactory.decodeResource(getResources(), id, bitmap_options)); 
                        badge = badge_map.get(tag);
                    }
                }
                
                // Tags with no badge do not take a corner, and badges past the fourth are not drawn.
                if (badge!=null && n<4) {
                    // Height keeps the badge's aspect ratio: a 100x50 badge drawn 40 px wide
                    // becomes 20 px tall.
                    float badge_height = badge.getHeight()/(((float)badge.getWidth())/badge_width);
                    
                    // Badges fill the corners clockwise from top right
                    float x = 0, y = 0;
                    if (n==0) {
                        x = width - badge_width - badge_px;
                        y = badge_px;
                    }
                    else if (n==1)
                    {
                        x = width - badge_width - badge_px;
                        y = height - badge_height - badge_px;
                    }
                    else if (n==2)
                    {
                        x = badge_px;
                        y = height - badge_height - badge_px;
                    }
                    else if (n==3)
                    {
                        x = badge_px;
                        y = badge_px;
                    }
                    // The whole source bitmap is stretched into the computed corner rectangle with
                    // the shared filtered paint.
                    canvas.drawBitmap(badge, new Rect(0,0,badge.getWidth(),badge.getHeight()), new RectF(x,y,x+badge_width,y+badge_height), bitmap_paint);
                    y+=badge_height;
                    n++;
                }
            }
        }
    }
}
