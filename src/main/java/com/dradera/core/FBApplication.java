package com.dradera.core;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: sets up the image loader that shows logos and the booth map.
 */
public class FBApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * One column of the event's row in the provider, or null when the event is not loaded.
     */
    public static String getEventData(Context context, long event_id, String column) {
        String value = null;
        String provider_name = context.getString(R.string.provider_authority);
        Uri uri = Uri.parse("content://" + provider_name + "/events/" + Long.toString(event_id));
        Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                value = cursor.getString(1);
            }
            cursor.close();
        }
        return value;
    }
}
