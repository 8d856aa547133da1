/*
 * Shows team members and appointments as coloured pins on a hybrid Google map, with one team
 * filter and one member filter. When the activity is created, the fragment asks its
 * activity-scoped GPSViewModel to load from the gps resource and watches the reply. Each reply is
 * parsed into the pins list, the team list and the member adapter, and then redraw puts the pins
 * on the map. The map itself arrives separately, through getMapAsync in onResume. Either may come
 * first, so both onMapReady and the data observer call redraw, which does nothing until mMap is
 * set. The two floating buttons open a team picker or a member bottom sheet; each choice sets one
 * filter, clears the other and redraws.
 */
package com.solletra.solletra.admin.gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.solletra.solletra.GpsTrackingService;
import com.solletra.solletra.R;
import com.solletra.solletra.UtilFunc;
import com.solletra.solletra.admin.AdminActivity;
import com.solletra.solletra.admin.SolletraFragment;
import com.solletra.solletra.admin.SolletraViewModel;
import com.solletra.solletra.dialogs.TeamPickerDialogFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPSFragment extends SolletraFragment implements OnMapReadyCallback, View.OnClickListener, TeamPickerDialogFragment.OnCompleteListener {

    private static final String TAG = GPSFragment.class.getSimpleName();

    /**
     * One map pin, either a member's position or an appointment. id holds the teamid and title the
     * member name or subject; redraw matches these two fields against the filters.
     */
    private class Calpin {
        final static int TYPE_MEMBER = 0;
        final static int TYPE_APPOINTMENT = 1;

        /**
         * type is TYPE_MEMBER or TYPE_APPOINTMENT, and it picks both the icon and the filter rule
         * used in redraw.
         */
        public int type;
        public String id;
        public String title;
        public String snippet;
        /**
         * Boxed floats that redraw unboxes. Each path in parseGPSData that builds a pin sets both
         * of them before adding the pin.
         */
        private Float lat;
        private Float lng;
        /**
         * Set only when redraw draws this pin. mMap.clear on the next redraw removes that marker
         * from the map.
         */
        public Marker marker;
        public int color;
    }

    private SolletraViewModel gpsSolletraViewModel;

    SupportMapFragment mapFragment;
    private ProgressBar mThrobber;
    private MemberAdapter memberAdapter;
    /**
     * The last row clicked in the member sheet. As a field it outlives each dialog, but OK stays
     * disabled in a new sheet until a row is clicked there.
     */
    private HashMap<String,String> selectedMember;
    /**
     * Built by each successful parse. The list is handed to the team picker as it stands.
     */
    private ArrayList<TeamPickerDialogFragment.Team> teams;

    private GoogleMap mMap;
    /**
     * Recreated on every redraw, so the camera bounds cover only the pins drawn in that pass.
     */
    private LatLngBounds.Builder builder;

    /**
     * An empty string means no filter of that kind. teamPicked and the member callback each clear
     * the other filter, so at most one is set at a time.
     */
    private String team_filter = "";
    private String member_filter = "";

    /**
     * Filled only by parseGPSData and read by redraw. Both run on the main thread, through
     * LiveData delivery and map callbacks.
     */
    private final ArrayList<Calpin> pins = new ArrayList<>();

    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gps_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mThrobber = view.findViewById(R.id.gps_data_progress);
        // The map is a child fragment of this layout. Asking it for the GoogleMap is left to
        // onResume.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_fragment);

        FloatingActionButton fab;
        // The users button has no case of its own in onClick, so it opens the team picker; the
        // filter button opens the member sheet.
        fab = view.findViewById(R.id.floatingActionButtonUsers);
        fab.setOnClickListener(this);

        fab = view.findViewById(R.id.floatingActionButtonFilter);
        fab.setOnClickListener(this);
    }


    /**
     * Set up the ViewModel
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AdminActivity parent = (AdminActivity) getActivity();
        if (parent == null) {
            return;
        }
        // Scoping to the activity keeps the view model, and its last reply, alive when the
        // fragment's view is recreated.
        gpsSolletraViewModel = new ViewModelProvider(parent).get(GPSViewModel.class);

        setupViewModelObservers("");
    }

    private void setupViewModelObservers(String filter) {

        // The request starts before the observers attach. LiveData hands its current value to an
        // observer when that observer becomes active, so a reply that arrives first is still
        // delivered. The only call here passes an empty filter.
        gpsSolletraViewModel.setServer(getServer())
                .setResource("ios.gps.php")
                .setParam("function", "php_ios_admin_gps")
                .setParam("load", "true")
                .setParam("uid", getUID())
                .setParam("u_email", getEmail())
                .setParam("password", getPassword())
                .setParam("filter", filter)
                .refresh();

        // Tying the observer to the view lifecycle stops delivery once the view is destroyed, so
        // parsing and drawing only run while the map and throbber views exist.
        gpsSolletraViewModel.getData().observe(getViewLifecycleOwner(), json -> {
            parseGPSData(json);
            redraw();
        });

        // A null loading value is treated the same as false and hides the throbber.
        gpsSolletraViewModel.getLoading().observe(getViewLifecycleOwner(), loading -> {
            if (loading != null) {
                if (loading) {
                    mThrobber.setVisibility(View.VISIBLE);
                } else {
                    mThrobber.setVisibility(View.GONE);
                }
            } else {
                mThrobber.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Turns on the zoom buttons and hybrid tiles, and the my-location layer when location
        // permission is granted. redraw then draws whatever pins were parsed before the map was
        // ready.
        this.mMap = googleMap;
        this.mMap.getUiSettings().setZoomControlsEnabled(true);
        this.mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        if (GpsTrackingService.isLocationPermitted(getContext())) {
            this.mMap.setMyLocationEnabled(true);
        }

        this.redraw();
    }

    /**
     * Called by the member sheet with the chosen member's name.
     */
    interface OnMemberSelectedListener {
        void onMemberSelected(String member);
    }

    @Override
    public void onClick(View v) {

        // The filter button opens the member sheet. Every other id, which here means the users
        // button, opens the team picker with the teams list from the last parse.
        switch (v.getId()) {

            case R.id.floatingActionButtonFilter:
                findUser();
                break;

            default:
                TeamPickerDialogFragment teamDialog;
                teamDialog = TeamPickerDialogFragment.newInstance(teams,
                        getString(R.string.team_filter_title),
                        getString(R.string.team_filter_message));
                teamDialog.setOnCompleteListener(this);
                teamDialog.show(getParentFragmentManager(), "GPSTeamPicker");
                break;
        }

    }

    @Override
    public void teamPicked(String id) {
        // Picking the "All" entry passes its empty id, so both filters end up empty and every pin
        // is drawn.
        member_filter = "";
        team_filter = id;
        redraw();
    }

    /**
     * Turns server colour text into an ARGB int: "ff0000" gets a leading '#' and becomes
     * 0xFFFF0000, and "#ff0000" is parsed as it is. Empty or null text gives black. Text that
     * Color.parseColor rejects, such as "zz", is logged and also gives black.
     */
    public static int parseSolletraColor(String color) {

        int colorHex = Color.BLACK;

        if (TextUtils.isEmpty(color)) return Color.BLACK;

        try {
            if (color.charAt(0) != '#') {
                color = "#" + color;
            }
            colorHex = Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "parseSolletraColor: Color error: " + e.getMessage());
        }

        return colorHex;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapFragment != null) {
            // Asked on every resume, so onMapReady, and with it redraw, runs again each time the
            // fragment comes back.
            mapFragment.getMapAsync(this);
        } else {
            Toast.makeText(getContext(), "Map Unavailable", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Rebuilds the pins from the server reply. data.varTeams is required: if the reply is not an
     * object, has no data or has no varTeams, the catch below adds a single fallback pin instead.
     * Pins added before such a failure stay in the list.
     */
    private void parseGPSData(String json) {
        // Clearing first means each reply replaces the pins instead of adding to them.
        pins.clear();
        // Parse JSON
        try {
            JSONObject container = new JSONObject(json);
            JSONObject data = container.getJSONObject("data");
            JSONArray varTeams = data.getJSONArray("varTeams");
            Calpin pin;

            ArrayList<HashMap<String,String>> teamMaps = new ArrayList<>();
            for (int x=0; x < varTeams.length(); x++) {
                HashMap<String,String> teamMap = new HashMap<>();
                UtilFunc.mapSimpleJSONObject(varTeams.getJSONObject(x), teamMap);
                teamMaps.add(teamMap);
            }

            // teams is rebuilt from scratch. Index 0 is always "All" with an empty id, followed by
            // the teams in reply order. A team map without one of the four keys leaves that field
            // null.
            teams = new ArrayList<>();

            TeamPickerDialogFragment.Team team_all = new TeamPickerDialogFragment.Team();
            team_all.id = "";
            team_all.name = "All";
            team_all.bgcolor = "";
            team_all.textcolor = "";
            teams.add(team_all);

            for (HashMap<String,String> team : teamMaps) {
                TeamPickerDialogFragment.Team calTeam = new TeamPickerDialogFragment.Team();
                calTeam.id = team.get("teamid");
                calTeam.name = team.get("teamname");
                calTeam.bgcolor = team.get("bgcolor");
                calTeam.textcolor = team.get("textcolor");
                teams.add(calTeam);
            }

            // varTeamData maps each key to an array of members. A JSONException, or a latnum or
            // lngnum that is not a number, skips the rest of that key's array, but the other keys
            // are still read. Only members with both latnum and lngnum become pins and appear in
            // the member picker.
            if (!data.isNull("varTeamData")) {
                JSONObject varTeamData = data.getJSONObject("varTeamData");

                Iterator<String> keysItr = varTeamData.keys();
                JSONArray teamSegment;

                // Holds the raw member maps in the same order as their pins and becomes the data
                // of the new MemberAdapter.
                final ArrayList<HashMap<String,String>> members = new ArrayList<>();

                while (keysItr.hasNext()) {
                    try {
                        teamSegment = varTeamData.getJSONArray(keysItr.next());
                        for (int x = 0; x < teamSegment.length(); x++) {
                            JSONObject member = teamSegment.getJSONObject(x);
                            HashMap<String, String> mem = new HashMap<>();
                            UtilFunc.mapSimpleJSONObject(member, mem);

                            if (member.has("latnum") && member.has("lngnum")) {
                                pin = new Calpin();
                                pin.type = Calpin.TYPE_MEMBER;
                                // teamid, membername, teamname and bgcolour are all required. If
                                // one is missing, getString throws and ends the current key's
                                // array.
                                pin.id = member.getString("teamid");
                                pin.title = member.getString("membername");
                                pin.snippet = member.getString("teamname");
                                // latnum and lngnum are fetched as text and parsed, so "-33.86"
                                // becomes -33.86f. getString also turns a numeric JSON value into
                                // its text.
                                pin.lat = Float.valueOf(member.getString("latnum"));
                                pin.lng = Float.valueOf(member.getString("lngnum"));
                                pin.color = parseSolletraColor(member.getString("bgcolour"));
                                pins.add(pin);

                                members.add(mem);
                            }
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // Replaced only when varTeamData is present. Otherwise the adapter from an earlier
                // reply stays in place.
                memberAdapter = new MemberAdapter(getContext(), android.R.layout.simple_list_item_single_choice, members);

            }

            // Appointments are read one entry at a time, so a bad entry skips only itself.
            if (!data.isNull("varListTeams")) {
                JSONArray markers = data.getJSONArray("varListTeams");

                for (int i = 0; i < markers.length(); i++) {
                    try {
                        JSONObject jsonMarker = markers.getJSONObject(i);
                        if (jsonMarker.has("latnum") && jsonMarker.has("lngnum")) {
                            pin = new Calpin();
                            // The appointment keeps its teamid as id, which is the only field the
                            // team filter checks for appointments.
                            pin.type = Calpin.TYPE_APPOINTMENT;
                            pin.id = jsonMarker.getString("teamid");
                            pin.title = jsonMarker.getString("subject");
                            pin.snippet = jsonMarker.getString("address");
                            pin.lat = Float.valueOf(jsonMarker.getString("latnum"));
                            pin.lng = Float.valueOf(jsonMarker.getString("lngnum"));
                            pin.color = parseSolletraColor(jsonMarker.getString("bgcolour"));
                            pins.add(pin);
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        catch (JSONException e) {
            // No Team GPS data
            Calpin pin = new Calpin();

            pin.type = Calpin.TYPE_MEMBER;
            pin.title = "Current Location";

            // The fallback pin uses the last lat/lng saved in "SolletraPreferences", or 0,0 if none
            // was saved. Its id stays null, so any team filter hides it.
            SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("SolletraPreferences", Context.MODE_PRIVATE);
            float lat = prefs.getFloat("lat", 0.0f);
            float lng = prefs.getFloat("lng", 0.0f);
            pin.lat = lat;
            pin.lng = lng;
            // "000000" parses to opaque black.
            pin.color = parseSolletraColor("000000");

            pins.add(pin);

        }
    }

    /**
     * @see GPSFragment.MemberAdapter
     */
    private void findUser() {

        // Choosing a member clears the team filter, so redraw applies only the member filter.
        dialogSelectMember((member) -> {
            team_filter = "";
            member_filter = member;

            redraw();
        });

    }



    /**
     * Shows the bottom sheet dialogue with Ok and Cancel capability.
     */
    private void dialogSelectMember(OnMemberSelectedListener listener) {

        // Create the view and inflate its XML layout file
        View view = getLayoutInflater().inflate(R.layout.dialog_bottom_spinner, null);

        // Create the dialogue
        final BottomSheetDialog dialog = new BottomSheetDialog(getContext());
        dialog.setContentView(view);
        // Back presses and outside touches cannot close the sheet; only Cancel, or OK with a
        // usable selection, does.
        dialog.setCancelable(false);
        dialog.show();

        ((TextView)view.findViewById(R.id.dialog_notification_title)).setText("User Filter");
        ((TextView)view.findViewById(R.id.dialog_notification_message)).setText("Select a user to show on the map");
        TextView ok = view.findViewById(R.id.ok_btn);
        // OK starts disabled and is enabled once a row holding a member map is clicked.
        ok.setEnabled(false);

        // Spinner list view
        ListView spinnerListView = view.findViewById(R.id.spinner_list_view);
        spinnerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        spinnerListView.setOnItemClickListener((parent, itemView, position, id) -> {
            // The adapter's rows are the member HashMaps built in parseGPSData, so a clicked row
            // is read back as a name-to-value map.
            Object item = memberAdapter.getItem(position);
            if (item instanceof HashMap) {
                selectedMember = (HashMap<String,String>)item;
            }
            ok.setEnabled((selectedMember != null));
        });

        spinnerListView.setAdapter(memberAdapter);

        // design_bottom_sheet is the Material bottom sheet container. Clearing its background lets
        // the inflated layout's own background show.
        FrameLayout frameLayout = dialog.findViewById(R.id.design_bottom_sheet);
        if (frameLayout != null) frameLayout.setBackground(null);

        ok.setOnClickListener((v) -> {

            // A selection without a membername key closes the sheet without calling the listener.
            if (listener == null) return;

            if (selectedMember != null) {
                if (selectedMember.containsKey("membername"))
                    listener.onMemberSelected(selectedMember.get("membername"));
                dialog.dismiss();
            }

        });

        TextView cancel = view.findViewById(R.id.cancel_btn);
        cancel.setOnClickListener((v) -> dialog.cancel());
    }

    private void redraw() {

        // With no map yet there is nothing to draw; onMapReady calls redraw again once the map
        // arrives.
        if (mMap == null) return;

        // Removes every marker from the previous pass before the filtered set is drawn again.
        mMap.clear();

        builder = new LatLngBounds.Builder();

        // Counts the pins drawn in this pass. Only those pins go into builder, so the camera fits
        // the filtered set.
        int ptCount = 0;

        if (pins.size() > 0) {

            for (Calpin calpin : pins) {

                LatLng latLng = new LatLng(calpin.lat, calpin.lng);

                // Add Appointment Marker
                if (calpin.type == Calpin.TYPE_APPOINTMENT ) {

                    // With any filter set, an appointment is drawn only when its teamid equals
                    // team_filter. Under a member filter team_filter is empty, so only
                    // appointments with an empty teamid remain; the filter "Ann" hides an
                    // appointment of team "7".
                    if ( (member_filter.length() != 0 || team_filter.length() != 0)
                            && !team_filter.equals(calpin.id) )
                        continue;

                    ptCount++;
                    builder.include(latLng);

                    calpin.marker = mMap.addMarker(new MarkerOptions().position(latLng)
                            .icon(bitmapDescriptorWithColor(getActivity(),
                                    R.drawable.pin_house,
                                    calpin.color))
                            .title(calpin.title)
                            .snippet(calpin.snippet)
                            .draggable(false));

                }
                else {

                    // A member pin passes when its name equals member_filter or its teamid equals
                    // team_filter. Team filter "7" keeps every member of team 7; member filter
                    // "Ann" keeps Ann's pin and any pin with an empty teamid.
                    if ( (member_filter.length() != 0 || team_filter.length() != 0)
                            && !(member_filter.equals(calpin.title) || team_filter.equals(calpin.id) ) )
                        continue;

                    ptCount++;
                    builder.include(latLng);

                    calpin.marker = mMap.addMarker(new MarkerOptions().position(latLng)
                            .icon(bitmapDescriptorWithColor(getActivity(),
                                    R.drawable.happy_help,
                                    calpin.color))
                            .title(calpin.title)
                            .snippet(calpin.snippet)
                            .draggable(false));
                }
            }

            if (ptCount > 0) {

                LatLngBounds latLngBounds = builder.build();
                // 20 is the padding, in pixels, kept between the bounds and the map edges.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 20);
                mMap.moveCamera(cameraUpdate);

                // A bounds around a single point zooms in to the maximum, so with fewer than two
                // pins drawn the zoom is reset to 13.
                if (ptCount < 2) {
                    cameraUpdate = CameraUpdateFactory.zoomTo(13.0f);
                    mMap.moveCamera(cameraUpdate);
                }
            }
        }
    }

    /**
     * Options adapter
     */
    private class MemberAdapter extends ArrayAdapter {

        ArrayList<HashMap<String,String>> members;

        MemberAdapter(Context context, int textViewResourceId, ArrayList<HashMap<String, String>> members) {
            super(context, textViewResourceId, members);
            this.members = members;
        }

        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            CheckedTextView ctv = (CheckedTextView) super.getView(position, convertView, parent);

            String memberName = members.get(position).get("membername");
            String memberTeam = members.get(position).get("teamid");

            // "(Hidden)" marks a member whose teamid differs from an active team filter, meaning
            // redraw is not drawing that pin now. With no team filter every name shows plainly.
            ctv.setText((team_filter.length() == 0 || team_filter.equals(memberTeam)) ? memberName : memberName +  " (Hidden)");
            ctv.setBackgroundColor(getResources().getColor(R.color.team_assign_list_colors));
            ctv.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);

            return ctv;
        }
    }



    /**
     * Converts a Drawable resource to a Bitmap
     * @param context
     * @param drawableId
     * @param cellsize height of the bitmap; the drawable's own size is used when not positive
     * @return
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId, int cellsize) {

        Drawable drawable = ContextCompat.getDrawable(context, drawableId);

        assert drawable != null;
        int h = drawable.getIntrinsicHeight();
        int w = drawable.getIntrinsicWidth();

        // A positive cellsize becomes the height, and the width keeps the aspect ratio. A drawable
        // 24 wide and 48 high with cellsize 96 gives w = round(96*24/48.0) = 48 and h = 96.
        if (cellsize > 0) {
            w = (int) Math.round( (cellsize * w) / (h * 1.0));
            h = cellsize;
        }

        Bitmap bitmap = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // Setting the bounds to the whole canvas makes the drawable fill the bitmap at the
        // computed size.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Returns a bitmap descriptor of the given drawable, tinted with the
     * given color and drawn over the marker background
     * @param context
     * @param resource
     * @return
     */
    public static BitmapDescriptor bitmapDescriptorWithColor(Context context, int resource, int color) {
        // -1 is not positive, so both bitmaps keep their drawables' intrinsic sizes.
        return bitmapDescriptorWithColor(context, resource, color, -1);
    }

    public static BitmapDescriptor bitmapDescriptorWithColor(Context context, int resource, int color, int cell) {
        try {
            // marker_bg becomes the canvas, so the tinted picture is painted on top of it.
            Bitmap marker = getBitmapFromVectorDrawable(context, R.drawable.marker_bg, cell);

            if (null == marker) {
                    marker = BitmapFactory
                        .decodeResource(context.getResources(), R.drawable.marker_bg)
                        .copy(Bitmap.Config.ARGB_8888, true);
            }

            Bitmap picture = getBitmapFromVectorDrawable(context, resource, cell);

            if (null == picture) {
                picture = BitmapFactory
                        .decodeResource(context.getResources(), resource)
                        .copy(Bitmap.Config.ARGB_8888, false);
            }

            Paint p = new Paint();
            // SRC_IN keeps the picture's alpha but replaces its colour. The icon becomes a solid
            // shape in the given colour, red for bgcolour "ff0000".
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
            p.setColorFilter(porterDuffColorFilter);

            Canvas canvas = new Canvas(marker);
            // The picture is drawn at the top-left corner, so a picture smaller than marker_bg
            // sits in that corner rather than in the centre.
            canvas.drawBitmap(picture, 0, 0, p);

            marker = Bitmap.createScaledBitmap(marker, marker.getWidth(), marker.getHeight(), false);
            return BitmapDescriptorFactory.fromBitmap(marker);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
