/*
 * Shows an event's website in an embedded WebView, and opens a fixed site in the external browser
 * when the logo button is tapped. onCreateView reads "event_id" from the fragment arguments, looks
 * up that event's "web" value through FBApplication.getEventData, adds a scheme if it lacks one
 * and loads the page.
 */
package com.dradera.core;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

public class AboutFragment extends Fragment implements View.OnClickListener {
	
	public AboutFragment() {	
    }
	
    public static AboutFragment newInstance() {
    	AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
    	View view = inflater.inflate(R.layout.fragment_about, container, false); 
    	
    	ImageButton logo;
    	WebView about;
    	String website;
    	
    	logo = (ImageButton) view.findViewById(R.id.dradera);
    	logo.setOnClickListener(this);
    	
    	about = (WebView) view.findViewById(R.id.webView);
    	// With a WebViewClient set, links followed inside the page load in this WebView instead of
    	// being handed to another app.
    	about.setWebViewClient(new WebViewClient());
    	
    	// Arguments must be set before the view is created; Bundle.getLong returns 0 for a missing
    	// key, as with the empty bundle from newInstance.
    	long event_id = getArguments().getLong("event_id");
    	
    	website = FBApplication.getEventData(getActivity(), event_id, "web");    	
    	// The literal text "null" is treated the same as no value, so nothing is loaded.
    	if (website != null && !website.equals("null")) {
    		if (!website.startsWith("http"))
    			website = "http://" + website;    		
    		about.loadUrl(website);
    	}
    	
    	return view;
    }

    @Override
    public void onClick(View v) {
    	String url;
    	Intent browserIntent;    	
    	
    	// This fragment is the click listener, so the view id selects the action; only the logo is
    	// registered here.
    	if (v.getId() == R.id.dradera) {
    	    url = getString(R.string.draderaWebSite);
    	    browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	    startActivity(browserIntent);
    	}
    }

}
