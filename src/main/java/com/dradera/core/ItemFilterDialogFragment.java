/*
 * Lets the user edit a list of item filters in a dialog and sends the edited list back to the
 * target fragment when the dialog closes. The filters array comes from the arguments, and each
 * Filter is paired with the row in filters_layout whose view id equals its id. Widgets are tagged
 * with that id, so the shared listeners can find the Filter with getFilter, change its op, arg or
 * enabled flag in place, and call updateFilter to redraw the row from the stored values. A master
 * checkbox shows or hides every matched row, and onDismiss bundles the same array and that
 * checkbox state for ItemListFragment.setFilter.
 */
package com.dradera.core;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class ItemFilterDialogFragment extends DialogFragment {
	private CheckBox enable_filters = null;
	private LinearLayout filters_layout = null;
	/**
	 * Holds the array passed in the arguments; listeners change its Filter elements in place, and
	 * onDismiss hands this same array back.
	 */
	private Parcelable[] filters;

	private ArrayAdapter<CharSequence> regions_adapter;
	private ArrayAdapter<String> styles_adapter;
	private View.OnClickListener less_more_listener;
	private SeekBar.OnSeekBarChangeListener slider_listener;
	private AdapterView.OnItemSelectedListener spinner_listener;

	/**
	 * Searches the array one by one and returns the first Filter with a matching id, or null. Tags
	 * are set to row view ids, so a tag value can be passed here directly.
	 */
	private Filter getFilter(int id) {
		for (Parcelable p : filters) {
			Filter f = (Filter)p;
			if (f.id == id)
				return f;
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.item_filter_dialog, container);

		getDialog().setTitle(getString(R.string.filter_items));

		enable_filters = (CheckBox) view.findViewById(R.id.enable_filters);
		// Both argument keys are expected. The loops below read filters.length, so a missing array
		// would throw a NullPointerException.
		boolean filters_enabled = getArguments().getBoolean("enable_item_filters");
		filters = getArguments().getParcelableArray("item_filters");

		enable_filters.setChecked(filters_enabled);
		// Turning the master switch on or off only changes which rows are visible. Each filter's
		// own enabled flag and values stay as they are.
		enable_filters.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateFilters();
			}
		});

		// One listener serves the less and more buttons of all three slider rows. The clicked
		// button's own id chooses the operator, and its tag chooses the filter.
		less_more_listener = new View.OnClickListener() {
			public void onClick(View v) {
				// Tags hold the filter id, set in onCreateView.
				int fid = (Integer)v.getTag();
				Filter filter = getFilter(fid);
				assert filter != null;
				if (v.getId() == R.id.less)
					filter.op = Filter.OPERATOR_LESS;
				else
					filter.op = Filter.OPERATOR_GREATER;
				updateFilter(filter);
			}
		};

		slider_listener = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int fid = (Integer)seekBar.getTag();
				Filter filter = getFilter(fid);
				assert filter != null;
				updateFilter(filter);
				// ABV sliders work in tenths. Progress 57 gives "5.700000", formatted with
				// Locale.US so the decimal point stays a dot for the Float.parseFloat call in
				// updateFilter. The other sliders store the progress as a whole number.
				if (fid == R.id.abv)
					filter.arg = String.format(Locale.US, "%f", progress/10.f);
				else
					filter.arg = String.format("%d", progress);
				updateFilter(filter);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		};

		// Any selection makes the filter an equality test against the text of the chosen item.
		spinner_listener = new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				int fid = (Integer)parent.getTag();
				Filter filter = getFilter(fid);
				assert filter != null;
				filter.op = Filter.OPERATOR_EQUAL;
				filter.arg = parent.getItemAtPosition(pos).toString();
				updateFilter(filter);
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		};

		filters_layout = (LinearLayout) view.findViewById(R.id.filters);

		{ /* get styles list from database */
			final String[] projection = {"name", "region"};
			final String provider_name = getString(R.string.provider_authority);
			Uri uri = Uri.parse("content://" + provider_name + "/styles/beer");
			// If the query returns no cursor, neither adapter is created and the spinners are
			// given no adapter or listener.
			Cursor c = getActivity().getContentResolver().query(uri, projection, null, null, null);
			if (c != null) {
				ArrayList<String> styles = new ArrayList<String>();
				while (c.moveToNext()) {
					String name = c.getString(1);
					styles.add(name);
				}
				c.close();
				// The list is sorted alphabetically for the spinner. updateFilter later finds
				// entries by value through getPosition, so the order does not affect lookups.
				Collections.sort(styles);

				styles_adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, styles);
				regions_adapter = ArrayAdapter.createFromResource(getActivity(), R.array.regions_array,  
						android.R.layout.simple_spinner_item);

				Spinner styles_spinner = (Spinner) view.findViewById(R.id.style_spinner);
				Spinner regions_spinner = (Spinner) view.findViewById(R.id.region_spinner);
				styles_spinner.setOnItemSelectedListener(spinner_listener);
				regions_spinner.setOnItemSelectedListener(spinner_listener);
				// Spinner tags are the filter ids of the style and region rows, not the spinner
				// view ids, so getFilter can find the Filter from the tag.
				styles_spinner.setTag(R.id.style);
				regions_spinner.setTag(R.id.region);

				styles_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				regions_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				styles_spinner.setAdapter(styles_adapter);
				regions_spinner.setAdapter(regions_adapter);
				styles_spinner.setPrompt(getString(R.string.style_filter_prompt));
				regions_spinner.setPrompt(getString(R.string.region_filter_prompt));
			}
		}

		// A filter counts as supported when its name appears anywhere in this resource string,
		// because the test is a substring match with indexOf.
		String supported_filters = getString(R.string.filters);
		int n_filters = filters_layout.getChildCount();
		// The row's view id links it to its Filter. Rows with no matching, supported filter are
		// hidden.
		for (int i = 0; i < n_filters; ++i) {
			View child = filters_layout.getChildAt(i);
			int child_id = child.getId();
			Filter filter = null;

			for (int f = 0; f < filters.length; ++f) {
				Filter ff = (Filter)filters[f];
				if (ff.id == child_id && supported_filters.indexOf(ff.name) >= 0) {
					filter = ff;
					break;
				}
			}

			if (filter != null) {
				child.setVisibility(filters_enabled ? View.VISIBLE : View.GONE);
				CheckBox enable = (CheckBox)child.findViewById(R.id.enable);
				// The tag lets the shared checked-change listener below find this row's Filter.
				enable.setTag(child_id);
				enable.setChecked(filter.enabled);

				if (enable != null) {
					View options = child.findViewById(R.id.options);
					if (options != null) {
						if (child_id == R.id.favorites) {
							RatingView rating = (RatingView)options.findViewById(R.id.user_rating);
							rating.setTag(child_id);
							rating.setOnRatingChangeListener(new RatingView.OnRatingChangeListener() {
								public void onRatingChanged(View rating_view, int rating) {
									int fid = (Integer)rating_view.getTag();
									Filter filter = getFilter(fid);
									assert filter != null;
									filter.op = Filter.OPERATOR_GREATER;
									// The stored rating is one less than the stars shown. Four stars
									// store "3", which keeps ratings above 3.
									filter.arg = String.format("%d", rating-1);
								}
							});
						}
						else if (child_id == R.id.ibus || child_id == R.id.abv || child_id == R.id.srm) {
							SeekBar slider = (SeekBar)options.findViewById(R.id.slider);
							RadioButton less = (RadioButton)options.findViewById(R.id.less);
							RadioButton more = (RadioButton)options.findViewById(R.id.more);

							// The id is boxed once, and the same tag goes on both radio buttons
							// and the slider.
							Integer tag = child_id;
							less.setTag(tag);
							more.setTag(tag);
							slider.setTag(tag);
							less.setOnClickListener(less_more_listener);
							more.setOnClickListener(less_more_listener);
							slider.setOnSeekBarChangeListener(slider_listener);
						}

						// A row's options are shown only while its enable checkbox is checked.
						options.setVisibility(enable.isChecked() ? View.VISIBLE : View.GONE);

						// Copies the stored op and arg into the row's widgets before the user
						// changes anything.
						updateFilter(filter); /* set initial state according to filter */
					}

					enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
							int fid = (Integer)buttonView.getTag();
							Filter filter = getFilter(fid);
							assert filter != null;
							filter.enabled = isChecked;
							// The checkbox and the options view are in the same row, so the
							// options are found by going up through the checkbox's parent.
							View parent = (View)buttonView.getParent();
							View options = parent.findViewById(R.id.options);
							if (options != null)
								options.setVisibility(isChecked ? View.VISIBLE : View.GONE);
						}
					});
				}
			}
			else
				child.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Returns the options view of the row with this id. It returns null if there is no such row or
	 * the row has no options view.
	 */
	private ViewGroup findFilterOptions(int child_id) {
		int n_filters = filters_layout.getChildCount();
		for (int i = 0; i < n_filters; ++i) {
			View child = filters_layout.getChildAt(i);
			if (child.getId() == child_id)
				return (ViewGroup) child.findViewById(R.id.options);
		}
		return null;
	}

	/**
	 * Repeats the row-to-filter matching from onCreateView, but only sets each row's visibility
	 * from the master checkbox.
	 */
	private void updateFilters() {
		String supported_filters = getString(R.string.filters);
		boolean filters_enabled = enable_filters.isChecked();
		int n_filters = filters_layout.getChildCount();
		for (int i = 0; i < n_filters; ++i) {
			View child = filters_layout.getChildAt(i);
			int child_id = child.getId();
			Filter filter = null;

			for (int f = 0; f < filters.length; ++f) {
				Filter ff = (Filter)filters[f];
				if (ff.id == child_id && supported_filters.indexOf(ff.name) >= 0) {
					filter = ff;
					break;
				}
			}

			if (filter != null) {
				child.setVisibility(filters_enabled ? View.VISIBLE : View.GONE);
			}
			else
				child.setVisibility(View.GONE);
		}
	}

	private final DecimalFormat abv_formatter = new DecimalFormat("#.#");

	@SuppressLint("DefaultLocale")
	private void updateFilter(Filter filter) {
		int child_id = filter.id;
		String arg = filter.arg;
		int op = filter.op;
		ViewGroup options = findFilterOptions(child_id);
		if (options != null) {
			if (child_id == R.id.favorites) {
				RatingView view = (RatingView)options.findViewById(R.id.user_rating);
				assert view != null;
				assert op != Filter.OPERATOR_NONE;
				// An arg of "3" is shown as four stars.
				int rating = Integer.parseInt(arg);
				view.setRating(rating + 1); /* stored rating is one less than shown */
			}
			else if (child_id == R.id.style) {
				Spinner spinner = (Spinner)options.findViewById(R.id.style_spinner);
				if (arg != null) {
					assert op != Filter.OPERATOR_NONE;
					// getPosition compares adapter items by equals and gives -1 if the value is
					// not in the list.
					int pos = styles_adapter.getPosition(arg);
					assert pos >= 0;
					spinner.setSelection(pos);
				}
			}
			else if (child_id == R.id.region) {
				Spinner spinner = (Spinner)options.findViewById(R.id.region_spinner);
				if (arg != null) {
					assert op != Filter.OPERATOR_NONE;
					int pos = regions_adapter.getPosition(arg);
					assert pos >= 0;
					spinner.setSelection(pos);
				}
			}
			else if (child_id == R.id.ibus || child_id == R.id.abv || child_id == R.id.srm) {
				SeekBar slider = (SeekBar)options.findViewById(R.id.slider);
				TextView text = (TextView)options.findViewById(R.id.number);
				RadioButton less = (RadioButton)options.findViewById(R.id.less);
				RadioButton more = (RadioButton)options.findViewById(R.id.more);

				// Slider rows expect a less or greater operator. The prefix text and the radio
				// buttons both follow that operator.
				assert op == Filter.OPERATOR_LESS || op == Filter.OPERATOR_GREATER;
				String t = (op == Filter.OPERATOR_LESS ? "<" : ">");
				less.setChecked(op == Filter.OPERATOR_LESS);
				more.setChecked(op == Filter.OPERATOR_GREATER);

				// Example: an arg of "5.700000" with OPERATOR_GREATER parses to 5.7, sets the
				// slider progress to 57, and shows ">5.7".
				if (child_id == R.id.abv) {
					float v = Float.parseFloat(arg);
					slider.setProgress((int)(v*10.f));
					t += String.format("%.1f", v);
				}
				else {
					// For IBU and SRM, an arg of "40" with OPERATOR_LESS sets the progress to 40
					// and shows "<40".
					int v = Integer.parseInt(arg);
					slider.setProgress(v);
					t += String.format("%d", v);
				}
				text.setText(t);
			}
		}
	};

	@Override
	public void onDismiss(DialogInterface dialog) {
		Bundle bundle = new Bundle();
		// These keys match the argument keys read in onCreateView, so the returned bundle has the
		// same shape as the input.
		bundle.putParcelableArray("item_filters", filters);
		bundle.putBoolean("enable_item_filters", enable_filters.isChecked());

		// The target fragment must be an ItemListFragment; any other type makes this cast throw.
		ItemListFragment fragment = (ItemListFragment)getTargetFragment();
		fragment.setFilter(bundle);

		super.onDismiss(dialog);
	}
}
