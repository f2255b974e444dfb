/*
 * Base detail page for one item, shown inside the activity's pager through its subclasses. A
 * subclass builds its view with createLayout, which inflates the layout, stores it in root and
 * wires the vendor, tag, alarm and notes buttons. onActivityCreated then opens the alarm
 * preferences, reads the event and item ids from the fragment arguments, and fills in item and
 * vendor details. The share and map actions read root, the vendor fields and the arguments, so
 * they rely on onActivityCreated having run. Alarm state is a per-item boolean in the "fb_alarms"
 * preferences, keyed by the item id as text.
 */
package com.dradera.core;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Date;

public class ItemDetailFragment extends Fragment {
  /**
   * Taken from the "vendor_id" argument in onActivityCreated and stays 0 when the arguments carry
   * none.
   */
  public long vendor_id = 0;
  public View root;
  /**
   * Filled by updateVendorInfo and left null if the vendor query finds no row; share reads both
   * vendor fields.
   */
  public String vendor_booth;
  public String vendor_twitter;
  /**
   * Opened in onActivityCreated; the alarm methods read it, so they need that callback to have run
   * first.
   */
  private SharedPreferences alarms;
  public Date tapDate = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Returns no view; onActivityCreated reads root, which only createLayout sets, so a page needs
    // a subclass that calls createLayout.
    return null;
  }

  /**
   * Both vendorName and vendorDisclosure open the vendor screen; the notes view is optional in the
   * layout and gets a listener only when present.
   */
  public View createLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layout) {
    root = inflater.inflate(layout, container, false);

    View.OnClickListener vendorListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onShowVendor(v);
      }
    };

    root.findViewById(R.id.vendorName).setOnClickListener(vendorListener);
    root.findViewById(R.id.vendorDisclosure).setOnClickListener(vendorListener);
    root.findViewById(R.id.tagged).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onTag(v);
      }
    });

    View.OnClickListener alarmListeners = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onToggleAlarm(v);
      }
    };
    root.findViewById(R.id.addAlarm).setOnClickListener(alarmListeners);
    root.findViewById(R.id.editAlarm).setOnClickListener(alarmListeners);

    View notesView = root.findViewById(R.id.notes);
    if (notesView != null) {
      View.OnClickListener notesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(getActivity(), NotesActivity.class);
          // The notes screen receives the hosting activity's launch extras rather than this
          // fragment's arguments.
          intent.putExtras(getActivity().getIntent());
          startActivity(intent);
        }
      };

      notesView.setOnClickListener(notesListener);
    }
    return root;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    alarms = getActivity().getSharedPreferences("fb_alarms", Context.MODE_PRIVATE);

    View view = root;

    Bundle bundle = getArguments();

    long event_id = bundle.getLong("event_id");
    long item_id = bundle.getLong("item_id");
    boolean alarm = bundle.getBoolean("alarm");

    // An "alarm" argument set to true clears this item's stored alarm and cancels its pending
    // intent as the page opens.
    if (alarm) {
      removeAlarm();
    }

    if (item_id != 0) {
      assert(event_id != 0);
      vendor_id = bundle.getLong("vendor_id");
      // The disclosure view is hidden when a vendor id is known and shown when it is 0.
      view.findViewById(R.id.vendorDisclosure).setVisibility(vendor_id != 0 ? View.GONE : View.VISIBLE);

      updateItemInfo(root, event_id, item_id);
      updateVendorInfo(root, vendor_id);
    }
  }

  public void updateItemInfo(View view, long event_id, long item_id) {
  }

  /**
   * Queries vendors/<id> for name, booth and twitter; with no cursor or no row, the name view and
   * both fields keep their previous values.
   */
  public void updateVendorInfo(View view, long vendor_id) {
    String provider_name = getString(R.string.provider_authority);
    Uri uri = Uri.parse("content://" + provider_name + "/vendors/" + Long.toString(vendor_id));
    String[] fields = { "name", "booth", "twitter" };
    Cursor cursor = getActivity().getContentResolver().query(uri, fields, null, null, null);

    if (cursor != null) {
      if (cursor.moveToNext()) {
        String vendor_name = cursor.getString(1);
        TextView textView = (TextView)root.findViewById(R.id.vendorName);
        textView.setText(vendor_name);

        vendor_booth = cursor.getString(2);
        vendor_twitter = cursor.getString(3);
      }
      cursor.close();
    }
  }

  public void onShowVendor(View v) {
    Bundle bundle = getArguments();
    Intent intent = new Intent(getActivity(), VendorDetailActivity.class);
    // The vendor screen gets this page's arguments plus the vendor id and a "caller" marker of
    // "item-detail".
    intent.putExtras(bundle);
    intent.putExtra("vendor_id", vendor_id);
    intent.putExtra("caller", "item-detail");
    startActivity(intent);
  }

  public void onTag(View v) {
    Button button = (Button)v;
    // The button's selected state is the tag flag: it flips first, then the new value is written
    // through insert on this item's URI.
    boolean new_state = !button.isSelected();
    button.setSelected(new_state);

    Bundle bundle = getArguments();
    long item_id = bundle.getLong("item_id");

    String provider_name = getString(R.string.provider_authority);
    Uri uri = Uri.parse("content://" + provider_name + "/items/" + Long.toString(item_id));
    ContentValues values = new ContentValues();
    values.put("tagged", new_state);

    getActivity().getContentResolver().insert(uri, values);
  }

  public void showOnMap() {
    String mapType = getString(R.string.map_type);

    Intent intent = null;
    // Only the "png" map type has a target activity; any other type opens nothing.
    if (mapType.compareTo("png") == 0) {
      intent = new Intent(getActivity(), ImageMapActivity.class);
    }

    if (intent != null) {
      // Forwards the activity's launch extras plus this page's vendor id.
      intent.putExtras(getActivity().getIntent());
      intent.putExtra("vendor_id", vendor_id);
      startActivity(intent);
    }
  }

  public void share() {
    Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    String booth = String.format(getString(R.string.label_booth), vendor_booth);

    TextView nameView = (TextView)root.findViewById(R.id.name);
    TextView vendorNameView = (TextView)root.findViewById(R.id.vendorName);
    String name = nameView.getText() + " (" + booth + ")";
    TextView abvView = (TextView)root.findViewById(R.id.abv);
    TextView ibuView = (TextView)root.findViewById(R.id.ibu);
    RatingView ratingView = (RatingView)root.findViewById(R.id.rating);
    float rating = ratingView.getRating();

    long event_id = getArguments().getLong("event_id");
    assert(event_id != 0);

    String twitter = FBApplication.getEventData(getActivity(), event_id, "twitter");
    String hashtag = FBApplication.getEventData(getActivity(), event_id, "hashtag");

    String text = getString(R.string.shareText);
    // The shareText resource is formatted with the item name, vendor name and booth, in that
    // order.
    text = String.format(text, nameView.getText(), vendorNameView.getText(), vendor_booth);
    String subject = null;

    // Event twitter, event hashtag and vendor twitter are appended in that order, each after a
    // space and only when not null; for example, an event handle and hashtag with no vendor handle
    // gives "<text> <twitter> <hashtag>".
    if (twitter != null) {
      text += " " + twitter;
    }

    if (hashtag != null) {
      text += " " + hashtag;
    }

    if (vendor_twitter != null) {
      text += " " + vendor_twitter;
    }

    if (subject != null) {
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    }

    if (text != null) {
      shareIntent.putExtra(Intent.EXTRA_TEXT, text);
    }

    // Wraps the send intent in a chooser titled "Share via" so the user picks the receiving app.
    startActivity(Intent.createChooser(shareIntent, "Share via"));
  }

  public void updateAlarm() {
    long item_id = getArguments().getLong("item_id");
    // The flag is read from the item id's key in the alarm preferences and defaults to false.
    boolean alarm = alarms.getBoolean(Long.toString(item_id), false);

    boolean hidden = true;
    if (hidden) {
      root.findViewById(R.id.addAlarm).setVisibility(View.GONE);
      root.findViewById(R.id.editAlarm).setVisibility(View.GONE);
    } else {
      root.findViewById(R.id.addAlarm).setVisibility(alarm ? View.GONE : View.VISIBLE);
      root.findViewById(R.id.editAlarm).setVisibility(alarm ? View.VISIBLE : View.GONE);
    }
  }

  public void addAlarm() {
  }

  public void removeAlarm() {
    Bundle bundle = getArguments();

    long item_id = bundle.getLong("item_id");
    long event_id = bundle.getLong("event_id");

    // commit writes the removal synchronously before the alarm is cancelled.
    alarms.edit().remove(Long.toString(item_id)).commit();

    Intent intent = new Intent(getActivity(), ItemDetailActivity.class);
    intent.putExtras(bundle);
    // AlarmManager.cancel only matches a pending intent with the same request code and an equal
    // intent, so this rebuilds it with the same target and the item id cast to int; ids beyond int
    // range are truncated by the cast.
    PendingIntent pi = PendingIntent.getActivity(getActivity(), (int)item_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
    am.cancel(pi);

    // Refreshes the add and edit alarm buttons once the flag is gone.
    updateAlarm();
  }

  public void onToggleAlarm(View v) {
    long item_id = getArguments().getLong("item_id");
    // With no stored alarm the toggle calls addAlarm; with one, it asks for confirmation before
    // removing it.
    boolean alarm = alarms.getBoolean(Long.toString(item_id), false);
    boolean newState = !alarm;

    if (newState) {
      addAlarm();
    } else {
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Both dialog buttons share this listener: only the positive one removes the alarm, and
          // either one dismisses the dialog.
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              removeAlarm();
              break;
          }
          dialog.dismiss();
        }
      };
      
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage("Remove the alarm?")
             .setPositiveButton("Yes", listener)
             .setNegativeButton("No", listener)
             .show();
    }
  }

}

/* vim: set sts=2 ts=2 sw=2 et: */
