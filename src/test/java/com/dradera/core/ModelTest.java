/*
 * Asserts the model layer's parsing rules under Robolectric by feeding Event, BeerItem,
 * SpiritItem, DradeRa and Contest literal JSON and checking their getters, then checks Filter's
 * SQL clause and its Parcel round trip. Every test runs with the default time zone forced to UTC
 * and restored afterwards, so the millisecond values below hold on any machine. Dates that cannot
 * be parsed come back as null or as an inactive contest, and parsing still completes.
 */
package com.dradera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The model's rules: the parsers' dates, defaults and all-week rule, and Filter's clauses. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void utc() {
        // With UTC as the default, local results such as a midnight start read the same as the Z
        // times in the JSON.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static Event event(String json) throws Exception {
        Event event = new Event();
        event.parseJSON(new JSONObject(json), new DradeRa());
        return event;
    }

    @Test
    public void eventDatesAllDayAndAllWeekRules() throws Exception {
        Event parent = event("{id:1,name:' Fest ',data_version:3,start:'2027-06-10T00:00:00.000Z',end:'2027-06-12T23:00:00.000Z',events:["
                + "{event:{id:2,name:'Tent',data_version:3,start:'2027-06-10T09:00:00.000Z',end:'2027-06-12T20:00:00.000Z'}},"
                + "{event:{id:3,name:'Toast',data_version:3,start:'2027-06-11T18:00:00.000+0200',end:'2027-06-11T20:00:00.000Z'}},"
                + "{event:{id:4,name:'Brunch',data_version:3,start:'2027-06-11T00:00:00.000Z',end:'2027-06-11T04:00:00.000Z'}},"
                + "{event:{id:5,name:'Late',data_version:3,start:'soon'}}]}");
        assertEquals("Fest", parent.getName());
        // 1812585600000 is 20979 days times 86400000 ms after the epoch, that is
        // 2027-06-10T00:00Z, the parent's start.
        assertEquals(1812585600000L, parent.getStart().getTime());
        List<Event> events = new ArrayList<Event>(parent.getEvents());
        // Same days as the parent make an all-week event; a midnight start on a one-day event an all-day one.
        assertTrue(events.get(0).isAllWeek());
        assertFalse(events.get(1).isAllWeek());
        // Toast's 18:00 at +0200 is 16:00 UTC, and the parent's start plus 40 hours gives
        // 1812729600000, so the offset is applied, not dropped.
        assertEquals(1812729600000L, events.get(1).getStart().getTime());
        assertTrue(events.get(2).isAllDay());
        assertFalse(events.get(1).isAllDay());
        assertNull(events.get(3).getStart());
        events.remove(3);
        Collections.shuffle(events);
        // After the shuffle only the comparator decides the order: Tent starts 10 June 09:00Z,
        // Brunch 11 June 00:00Z and Toast 11 June 16:00Z.
        Collections.sort(events);
        assertEquals("Tent", events.get(0).getName());
        assertEquals("Brunch", events.get(1).getName());
        assertEquals(parent.getEvents().get(2), parent.getEventById(4));
        // An empty events array gives null, not an empty list.
        assertNull(event("{id:9,name:'Solo',data_version:1,events:[]}").getEvents());
    }

    @Test
    public void itemTagsDescriptionTimeAndUnknownMeasures() throws Exception {
        BeerItem beer = new BeerItem();
        // Tags come back lower-cased and comma-joined, the newline in the description becomes a
        // space, and an ibu given as null reads as unknown, like the absent og and srm.
        beer.parseJSON(new JSONObject("{id:7,name:'Pils',item_type:'Beer',description:'Crisp\\nand dry',tag_list:['Cask','Gluten_Free'],"
                + "release_time:'2027-06-10T18:30:00.000Z',abv:4.9,ibu:null}"));
        assertEquals("cask,gluten_free", beer.getTags());
        assertEquals("Crisp and dry", beer.getDescription());
        // 1812652200000 is the 10 June midnight value plus 18.5 hours, that is 18:30Z.
        assertEquals(1812652200000L, beer.getReleaseTime().getTime());
        assertEquals(0, beer.getStyleID());
        assertEquals(4.9, beer.getABV(), 0);
        assertTrue(beer.getIBUs() < 0 && beer.getOG() < 0 && beer.getSRM() < 0);
        SpiritItem spirit = new SpiritItem();
        spirit.parseJSON(new JSONObject("{id:8,name:'Rye',item_type:'Spirit',tag_list:[],release_time:'soon'}"));
        assertEquals(0, spirit.getProof());
        assertNull(spirit.getReleaseTime());
    }

    @Test
    public void vendorDefaultTypeAndLocationAddress() throws Exception {
        DradeRa festival = new DradeRa();
        festival.parse("{locations:[{id:3,name:'Depot',address:'5 Rue',address2:'null',city:'Brussels',state:'',zip:'1000',country:'Belgium'},"
                + "{id:4,name:'Field',state:'OR',country:'USA',longitude:-122.6},{id:5,name:'Line',city:'Quito',latitude:0,longitude:-78.5}],"
                + "vendors:[{id:1,name:'Still',classification:'Distillery',location_id:3,booth:'20',item_types:[],contact_methods:[],items:[]},"
                + "{id:2,name:'Brew',location_id:3,booth:'21',item_types:[],contact_methods:[],items:[{id:5,name:'Mead',item_type:'Mead',tag_list:[]}]},"
                + "{id:3,name:'Cart',location_id:3,item_types:[],contact_methods:[],items:[]}],"
                + "event:{id:1,name:'Fest',data_version:1}}");
        assertEquals(Arrays.asList("Spirit"), festival.getVendorById(1).getItemTypes());
        // Vendor 2 has no classification and gets Beer; vendor 3, which also lacks a booth, gets
        // no type at all.
        assertEquals(Arrays.asList("Beer"), festival.getVendorById(2).getItemTypes());
        assertTrue(festival.getVendorById(2).getItems().isEmpty());
        assertTrue(festival.getVendorById(3).getItemTypes().isEmpty());
        Location depot = festival.getVenueById(3);
        // The literal string 'null' in address2 and the empty state are both skipped along with
        // their separators.
        assertEquals("5 Rue, Brussels 1000, Belgium", depot.getAddress());
        assertEquals("Brussels, Belgium", depot.getPlace());
        // Missing parts are left out, and only a missing coordinate drops the geo point.
        Location field = festival.getVenueById(4);
        assertEquals("OR, USA", field.getAddress());
        assertEquals("OR, USA", field.getPlace());
        assertNull(field.geoPoint());
        // A latitude of 0 is a value, kept as 0 microdegrees, not treated as missing.
        assertEquals(0, festival.getVenueById(5).getLatitudeE6());
        assertEquals(festival.getEvents().get(0), festival.getEventById(0));
    }

    @Test
    public void contestIsActiveOnlyInsideItsWindow() throws Exception {
        Contest open = new Contest();
        open.parseJSON(new JSONObject("{id:1,title:' Best ',candidate_type:'Vendor',voting_starts_at:'2020-01-01T00:00:00.000Z',voting_ends_at:'2099-01-01T00:00:00.000Z'}"), null);
        Contest closed = new Contest();
        closed.parseJSON(new JSONObject("{id:2,title:'Old',candidate_type:'Vendor',voting_starts_at:'2020-01-01T00:00:00.000Z',voting_ends_at:'2021-01-01T00:00:00.000Z'}"), null);
        assertEquals("Best", open.getTitle());
        assertTrue(open.isActive());
        assertFalse(closed.isActive());
        Contest unparsed = new Contest();
        // These dates lack milliseconds, unlike the '.000Z' form above, and the contest then reads
        // as inactive although a 2020 to 2099 window would contain now.
        unparsed.parseJSON(new JSONObject("{id:3,title:'New',candidate_type:'Vendor',voting_starts_at:'2020-01-01T00:00:00Z',voting_ends_at:'2099-01-01T00:00:00Z'}"), null);
        assertFalse(unparsed.isActive());
    }

    @Test
    public void filterClausesAndParcel() {
        Filter abv = new Filter(R.id.abv, "abv", Filter.OPERATOR_GREATER, "5.5");
        assertNull(abv.getQueryString());
        abv.enabled = true;
        // The clause holds a ? placeholder, not the 5.5 value itself.
        assertEquals("abv>?", abv.getQueryString());
        abv.op = Filter.OPERATOR_LESS;
        assertEquals("abv<?", abv.getQueryString());
        Filter cask = new Filter(R.id.real_ale, "real_ale");
        cask.enabled = true;
        assertEquals("real_ale=?", cask.getQueryString());

        // One parcel, as the filter list travels: a filter without arg, then one with.
        Parcel parcel = Parcel.obtain();
        cask.writeToParcel(parcel, 0);
        abv.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        for (Filter filter : new Filter[] { cask, abv }) {
            // Each createFromParcel must consume exactly what one writeToParcel wrote; if cask's
            // absent arg took a different amount, abv would be read from the wrong place.
            Filter copy = Filter.CREATOR.createFromParcel(parcel);
            assertEquals(filter.getQueryString() + filter.arg + filter.id, copy.getQueryString() + copy.arg + copy.id);
        }
        parcel.recycle();
    }
}
