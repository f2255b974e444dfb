/*
 * Shows one event's details, read from the content provider by the event_id in its arguments, and
 * offers actions on that event. onCreateView inflates the layout and wires the venue, disclosure
 * and tag views. onActivityCreated runs afterwards, queries the event row, and fills those views
 * and venue_id. A venue click opens VenueDetailActivity, and the tag button writes the new tagged
 * state back through the provider. share and addToCalendar, called from the hosting activity's
 * menu, query the event again and launch a share chooser or the calendar editor.
 */
package com.dradera.core;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class EventDetailFragment extends Fragment
  {
  private View root;
  /**
   * Starts from the arguments in onActivityCreated, is then replaced by the value from the event
   * row, and is passed on by onShowVenue.
   */
  private long venue_id;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    root = inflater.inflate(R.layout.event_detail, container, false);
    
    // One listener serves both the venue name and its disclosure view, so either one opens the
    // venue.
    View.OnClickListener venueListener = new View.OnClickListener()
      {
      public void onClick(View view) 
        {
        onShowVenue(view);
        }
      };
    View venue = root.findViewById(R.id.eventVenue);
    venue.setOnClickListener(venueListener);
    venue = root.findViewById(R.id.eventVenueDisclosure);
    venue.setOnClickListener(venueListener);

    View tagged = root.findViewById(R.id.tagged);
    tagged.setOnClickListener(new View.OnClickListener()
      {
      public void onClick(View view)
        {
        onTag(view);
        }
      });

    View.OnClickListener integrationListener = new View.OnClickListener()
      {
      public void onClick(View view) 
        {
        }
      };
    
    return root;
    }
  
  /**
   * Forwards all of this fragment's arguments to VenueDetailActivity, plus venue_id and a caller
   * tag.
   */
  public void onShowVenue(View view)
    {
    Bundle bundle = getArguments();
    Intent intent = new Intent(getActivity(), VenueDetailActivity.class);
    intent.putExtras(bundle);
    intent.putExtra("venue_id", venue_id);
    intent.putExtra("caller", "event-detail");
    startActivity(intent);
    }
  
  /**
   * Flips the button's selected state and stores the new value as the event's tagged flag, through
   * a provider insert on the event URI. The view passed in must be a Button.
   */
  public void onTag(View view)
    {
    Button button = (Button)view;
    boolean selected = !button.isSelected();
    button.setSelected(selected);
    long event_id = getArguments().getLong("event_id");
    String provider_name = getString(R.string.provider_authority);
    Uri uri = Uri.parse("content://" + provider_name + "/events/" + Long.toString(event_id));
    ContentValues values = new ContentValues();
    values.put("tagged", selected);
    ContentResolver resolver = getActivity().getContentResolver();
    resolver.insert(uri, values);
    }

  public void showOnMap()
    {
    
    }
  
  /**
   * Does nothing when there is no event_id or no row. The subject reads name - venue @ time, and
   * for all-day events the time is reformatted as a date only, dropping the clock time.
   */
  public void share()
    {
    long event_id = getArguments().getLong("event_id");
    if (event_id != 0)
      {
      String provider_name = getString(R.string.provider_authority);
      String[] fields = {"name", "start", "venue", "description", "allDay"};
      Uri uri = Uri.parse("content://" + provider_name + "/events/" + Long.toString(event_id));
      Cursor cursor = getActivity().getContentResolver().query(uri, fields, null, null, null);
      if (cursor != null)
        {
        if (cursor.moveToNext())
          {
          String name = cursor.getString(1);
          String desc = cursor.getString(4);
          String venue = cursor.getString(3);
          long start_time = cursor.getLong(2);
          int all_day = cursor.getInt(5);
          int datetime_flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
          String time = DateUtils.formatDateTime(getActivity(), start_time, datetime_flags);
          if (all_day != 0)
            {
            datetime_flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
            time = DateUtils.formatDateTime(getActivity(), start_time, datetime_flags);
            }
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_SUBJECT, name + " - " + venue + " @ " + time);
          intent.putExtra(Intent.EXTRA_TEXT, desc);
          Intent chooser_intent = Intent.createChooser(intent, getString(R.string.share_title));
          startActivity(chooser_intent);
          }
        cursor.close();
        }    
      }  
    }

  /**
   * Opens the system calendar editor prefilled from the event row, without writing to the calendar
   * itself. The location is the venue and the address joined by a comma.
   */
  public void addToCalendar()
    {
    long event_id = getArguments().getLong("event_id");
    if (event_id != 0)
      {
      String provider_name = getString(R.string.provider_authority);
      String[] fields = {"name", "start", "end", "venue", "venue_address", "description", "allDay", "allWeek"};
      Uri uri = Uri.parse("content://" + provider_name + "/events/" + Long.toString(event_id));
      Cursor cursor = getActivity().getContentResolver().query(uri, fields, null, null, null);
      if (cursor != null)
        {
        if (cursor.moveToNext())
          {
          String name = cursor.getString(1);
          String desc = cursor.getString(6);
          String venue = cursor.getString(4);
          String addr = cursor.getString(5);
          long start_time = cursor.getLong(2);
          long end_time = cursor.getLong(3);
          boolean all_day = cursor.getInt(7) != 0, all_week = cursor.getInt(8) != 0;
          String location = venue + ", " + addr;
          Intent cal_intent = new Intent(Intent.ACTION_EDIT);
          cal_intent.setType("vnd.android.cursor.item/event");
          cal_intent.putExtra(Events.TITLE, name);
          cal_intent.putExtra(Events.EVENT_LOCATION, location);
          cal_intent.putExtra(Events.DESCRIPTION, desc);
          // Week-long events are also entered as all-day.
          cal_intent.putExtra(Events.ALL_DAY, all_day || all_week);
          cal_intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start_time);
          // The end time is passed only when it is known (nonzero) and the event is not all-day,
          // so an all-day event gets only a begin time. A week-long event that is not all-day
          // keeps its end.
          if (end_time != 0 && !all_day) cal_intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end_time);
          startActivity(cal_intent);
          }
        cursor.close();
        }    
      }
    }
  
  /**
   * Runs after onCreateView, so root is already inflated.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
    {
    super.onActivityCreated(savedInstanceState);
    View v = root;
    
    Bundle bundle = getArguments();
    long event_id = bundle.getLong("event_id");
    venue_id = bundle.getLong("venue_id");
    
    View venue_disclosure = v.findViewById(R.id.eventVenueDisclosure);
    // The disclosure view is hidden when the arguments already carry a venue id and shown
    // otherwise.
    venue_disclosure.setVisibility(venue_id != 0 ? View.GONE : View.VISIBLE);
    
    String provider_name = getString(R.string.provider_authority);
    String[] fields = {"name", "time", "venue", "venue_id", "description", "tagged"};
    Uri uri = Uri.parse("content://" + provider_name + "/events/" + Long.toString(event_id));
    // The row's time column is shown as the text the provider returns, not formatted here.
    Cursor cursor = getActivity().getContentResolver().query(uri, fields, null, null, null);
    if (cursor != null)
      {
      if (cursor.moveToNext())
        {
        String name = cursor.getString(1);
        String time = cursor.getString(2);
        String venue = cursor.getString(3);
        // The venue_id from the row replaces the argument value, and onShowVenue passes this one
        // on.
        venue_id = cursor.getLong(4);
        String description = cursor.getString(5);
        boolean tagged = cursor.getInt(6) != 0;
        
        TextView name_field = (TextView)v.findViewById(R.id.eventName);
        name_field.setText(name);

        TextView time_field = (TextView)v.findViewById(R.id.eventTime);
        time_field.setText(time);

        TextView venue_field = (TextView)v.findViewById(R.id.eventVenue);
        venue_field.setText(venue);

        TextView description_field = (TextView)v.findViewById(R.id.eventDescription);
        description_field.setText(description);
        
        Button button = (Button)v.findViewById(R.id.tagged);
        // Sets the tag button to the stored tagged state.
        button.setSelected(tagged);
        }
      cursor.close();
      }    
    }

  }
