/*
 * Home screen that lets the user open a PDF score through the system document picker, keep a list
 * of favorites, reopen recent files, and toggle two saved settings. Favorites live in the
 * "favorites" preferences as pairs of a "favN" title and an "fUriN" address, and recent files live
 * in "recent" as "recN" and "rUriN". onCreate turns each pair into buttons whose view ids encode
 * N. A picked file comes back through onActivityResult, which either hands the URI to PDF_Viewer
 * through its static fields or passes it to Name_Favorite via saveFavorite. Any change to the
 * lists is shown by restarting this activity through refresh_Activity, which rebuilds everything
 * from preferences.
 */
package com.app.sheet_music;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Looked up again in onCreate; it is null on a device without Bluetooth, which
     * turn_on_bluetooth checks before any other use.
     */
    private BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();

    // Request code for selecting a PDF document.
    private static final int OPEN_REQUEST_CODE = 41;

    /**
     * Favorites store: "favN" holds the shown title and "fUriN" the document URI, with N expected
     * to run from 0 without gaps.
     */
    private SharedPreferences pref;
    /**
     * Settings store holding the booleans "zoomed" and "bluetooth".
     */
    private SharedPreferences pref2;
    /**
     * Recent-files store: "recN" holds a title and "rUriN" its URI, and N sets the list order.
     */
    private SharedPreferences recent_files;
    /**
     * Records which button launched the picker, since onActivityResult only gets the request code:
     * true opens the picked file, false adds it as a favorite. Being static, it keeps its value if
     * the activity is recreated while the picker is showing.
     */
    private static boolean open_selected = true;
    /**
     * Loaded from the saved "zoomed" setting on start and updated by the switch; being static, its
     * value outlives this activity instance.
     */
    public static boolean zoomedInMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Lets the window draw the status bar background in its own colour
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        this.getWindow().setStatusBarColor(getResources().getColor(R.color.colorStatus));
        int backgroundColor = getResources().getColor(R.color.colorApp);
        // Sets the label and colour the app shows in the recent-apps list.
        setTaskDescription(new ActivityManager.TaskDescription("Sheet Music",null, backgroundColor));

        createBackground();


        bAdapter = BluetoothAdapter.getDefaultAdapter();

        Button open_button = findViewById(R.id.btn);
        open_button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                open_selected = true;
                openDocumentTree();
            }
        });
        Switch zoomed = findViewById(R.id.start_zoomed);
        pref2 = getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE);
        // With no saved value the switch keeps its layout state, and zoomedInMode keeps whatever
        // value it already holds in this process.
        if(pref2.contains("zoomed")) {
            zoomedInMode = pref2.getBoolean("zoomed",false);
            zoomed.setChecked(zoomedInMode);
        }
        //we found the zoomed in switch and turned it off or on depending which setting was last saved
        zoomed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                zoomedInMode = isChecked;
                SharedPreferences.Editor editor = pref2.edit();
                editor.putBoolean("zoomed",isChecked);
                editor.apply();
            }
        });
        Switch bluetooth = findViewById(R.id.bluetooth);
        // setChecked runs before the listener below is attached, so restoring the switch neither
        // saves the value again nor toggles Bluetooth a second time; only a saved true asks to
        // enable Bluetooth.
        if(pref2.contains("bluetooth")){
            bluetooth.setChecked(pref2.getBoolean("bluetooth",false));
            if(pref2.getBoolean("bluetooth",false))
                turn_on_bluetooth(true);
        }

        bluetooth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                turn_on_bluetooth(isChecked); //called when switch is toggled
                SharedPreferences.Editor editor = pref2.edit();
                editor.putBoolean("bluetooth", isChecked);
                editor.apply();
            }
        });

        Button fav_blank = findViewById(R.id.fav_blank);
        // Disabled so taps are ignored, with the text forced to white instead of the disabled
        // colour.
        fav_blank.setEnabled(false);
        fav_blank.setTextColor(Color.WHITE);
        Button rec_blank = findViewById(R.id.rec_blank);
        rec_blank.setEnabled(false);
        rec_blank.setTextColor(Color.WHITE);

        Button addButton = findViewById(R.id.add);
        addButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // False sends the picked file to saveFavorite instead of the viewer.
                open_selected = false;
                openDocumentTree();
            }
        });

        recent_files = getApplicationContext().getSharedPreferences("recent", MODE_PRIVATE);
        ArrayList<Ordered_Button_Container> sorted_recent = new ArrayList<>();
        // Only "recN" keys build buttons; "rUriN" keys do not contain "rec" and are read on click
        // instead.
        for(Map.Entry<String,?> entry : recent_files.getAll().entrySet()){
            String key = entry.getKey();
            if(key.contains("rec")){
                int index = 0;
                Button button = new Button(this);
                try {
                    // For "rec3" the first 'c' is at position 2, so the suffix "3" gives index 3
                    // and id 2003; the 2000 offset lets the click handler recover N by subtracting
                    // it. If parsing fails, the order stays 0 and no id is set.
                    index = Integer.parseInt(key.substring(key.indexOf('c') + 1));
                    button.setId(2000 + index);
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                button.setText(entry.getValue().toString());

                button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


                Ordered_Button_Container ordered_button_container = new Ordered_Button_Container(button, index);
                sorted_recent.add(ordered_button_container);

                button.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View arg0) {
                        // Turns the id back into N: id 2003 reads "rUri3" and "rec3". The tap does
                        // nothing if the URI key is missing.
                        String uri_key = "rUri" + (arg0.getId() - 2000);
                        if(recent_files.contains(uri_key)) {
                            // The file is handed over by setting PDF_Viewer's static fields rather
                            // than intent extras, so they must be set before the viewer starts.
                            PDF_Viewer.SAMPLE_URI = Uri.parse(recent_files.getString(uri_key, "invalid"));
                            PDF_Viewer.SAMPLE_Title = recent_files.getString("rec" + (arg0.getId() - 2000), "no_change");

                            try {
                                Intent intent = new Intent(MainActivity.this, PDF_Viewer.class);
                                startActivity(intent);
                                finish();
                            }
                            catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
        LinearLayout using_scrollview_recent = findViewById(R.id.inside_scroll_2);

        // Ascending by N, so "rec0" is listed first; entries whose number failed to parse all
        // share order 0.
        Collections.sort(sorted_recent, new Comparator<Ordered_Button_Container>() {
            @Override
            public int compare(Ordered_Button_Container c1, Ordered_Button_Container c2) {
                return Integer.compare(c1.getOrder(),c2.getOrder());
            }
        });

        // Empties the sorted list from the front, adding each button to the scroll area in order.
        while(sorted_recent.size() > 0){
            using_scrollview_recent.addView(sorted_recent.remove(0).getButton());
        }

        ArrayList<title_layoutContainer> sorted_favs = new ArrayList<>();
        pref = getApplicationContext().getSharedPreferences("favorites", MODE_PRIVATE);

        for(Map.Entry<String,?> entry : pref.getAll().entrySet()){
            String key = entry.getKey();
            if(key.contains("fav")){
                Button button_right = new Button(this);
                Button button_left = new Button(this);
                try {
                    // For "fav5" the 'v' is at position 2, giving index 5: the title button gets
                    // id 5 and its remove button 1005, so each handler can rebuild the keys from
                    // its own id.
                    int index = Integer.parseInt(key.substring(key.indexOf('v') + 1));
                    button_right.setId(index);
                    button_left.setId(1000 + index);
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                button_right.setText(entry.getValue().toString());
                button_left.setText("-");

                LinearLayout layout = new LinearLayout(this);
                LinearLayout.LayoutParams linear_stuff = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // The title button takes 0.86 and the remove button 0.14 of the row's weight sum
                // of 1; the negative right margin pulls the two buttons together.
                layout.setWeightSum(1);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params_right = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,0.86f);
                LinearLayout.LayoutParams params_left = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.13999999f);
                params_right.setMargins(0,0,-8,0);
                layout.addView(button_right,params_right);
                layout.addView(button_left,params_left);
                layout.setLayoutParams(linear_stuff);


                title_layoutContainer container = new title_layoutContainer(entry.getValue().toString(), layout);
                sorted_favs.add(container);

                button_right.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View arg0) {
                        // Id 5 reads "fav5" and "fUri5"; without the URI key the tap is ignored.
                        String title_key = "fav" + arg0.getId();
                        String to_Uri = "fUri" + arg0.getId();
                        if(pref.contains(to_Uri)) {
                            PDF_Viewer.SAMPLE_URI = Uri.parse(pref.getString(to_Uri, "invalid"));
                            PDF_Viewer.SAMPLE_Title = pref.getString(title_key, "no_change");
                            try {
                                Intent intent = new Intent(MainActivity.this, PDF_Viewer.class);
                                startActivity(intent);
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                button_left.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View arg0) {
                        ArrayList<String> to_Rename = new ArrayList<String>();
                        ArrayList<String> new_Uri = new ArrayList<String>();
                        // Removes favorite N, then rewrites the store so the rest are numbered
                        // from 0 with no gap. This keeps the count of "fav" keys, which
                        // saveFavorite uses, equal to the next free number.
                        int index = arg0.getId()-1000;
                        String key = "fav" + index;
                        SharedPreferences.Editor editor = pref.edit();
                        if(pref.contains(key))
                            editor.remove(key);
                        key = "fUri" + index;
                        if(pref.contains(key))
                            editor.remove(key);
                        // commit returns once the removal is stored, so the getAll below no longer
                        // contains the deleted pair.
                        editor.commit();
                        //Collect the remaining favorites so they can be renumbered from 0
                        for(Map.Entry<String,?> entry : pref.getAll().entrySet()){
                            String remaining_key = entry.getKey();
                            if(remaining_key.contains("fav")){
                                try {
                                    int remaining_index = Integer.parseInt(remaining_key.substring(remaining_key.indexOf("v")+1));
                                    String the_Uri = "fUri" + remaining_index;
                                    // A title without its URI is dropped during the renumbering.
                                    if(pref.contains(the_Uri)){
                                        to_Rename.add(pref.getString(remaining_key, "invalid"));
                                        new_Uri.add(pref.getString(the_Uri, "invalid"));
                                    }
                                }
                                catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Clears every key and writes the kept pairs back as fav0/fUri0 upward, in
                        // the order getAll returned them; the list on screen is sorted by title
                        // regardless.
                        editor = pref.edit();
                        editor.clear();
                        for(int i = 0; i < to_Rename.size(); i++) {
                            editor.putString("fav" + i, to_Rename.get(i));
                            editor.putString("fUri" + i, new_Uri.get(i));
                        }
                        editor.commit();
                        // Restarts the activity so the rows are rebuilt from the renumbered store,
                        // because the old buttons' ids no longer match the keys.
                        refresh_Activity();
                    }
                });
            }
        }

        //Sort favorites alphabetically
        Collections.sort(sorted_favs, new Comparator<title_layoutContainer>() {
            @Override
            public int compare(title_layoutContainer c1, title_layoutContainer c2) {
                // Case-insensitive, so "ballade" and "Ballade" sort next to each other.
                return c1.getTitle().compareToIgnoreCase(c2.getTitle());
            }
        });

        LinearLayout using_scrollview = findViewById(R.id.inside_scroll);

        for(int i = 0; i < sorted_favs.size(); ++i){
            using_scrollview.addView(sorted_favs.get(i).getLayout());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // The Bluetooth enable request uses code 1 and is ignored here; a cancelled picker returns
        // a different result code and does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == OPEN_REQUEST_CODE) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                if (uri != null) {
                    //Persist the permissions required for later use.
                    final int takeFlags = resultData.getFlags()
                            & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    // Only the read grant is kept, since the mask drops any other flag; persisting
                    // it lets the URIs stored in favorites still be opened after the app restarts.
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);

                    // open_selected tells which button started the picker.
                    if(open_selected){
                        PDF_Viewer.SAMPLE_URI = uri;
                        PDF_Viewer.SAMPLE_Title = getTitle(uri);

                        try {
                            Intent intent = new Intent(MainActivity.this, PDF_Viewer.class);
                            startActivity(intent);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else{
                        saveFavorite(uri);
                    }
                }
            }
        }
    }

    /**
     * Passes the URI and a default title to Name_Favorite through its static fields, with n set to
     * the count of "fav" keys. When favorites are numbered 0 to count-1, that count is the next
     * free number: fav0 to fav2 give n = 3. This activity finishes, and Name_Favorite starts it
     * again when done.
     */
    private void saveFavorite(Uri uri) {
        Name_Favorite.chosen_Uri = uri.toString();
        Name_Favorite.title = getTitle(uri);
        int index = 0;
        for(Map.Entry<String,?> entry : pref.getAll().entrySet()){
            if(entry.getKey().contains("fav"))
                index++;
        }
        Name_Favorite.n = index;
        Intent intent = new Intent(MainActivity.this, Name_Favorite.class);
        startActivity(intent);
        finish();
    }

    /**
     * Prefers the provider's display name for content URIs and otherwise uses the last path
     * segment, then cuts the extension when the name contains ".pdf" or ".PDF". "Nocturne.pdf"
     * gives "Nocturne", and a URI path ending in "/scores/Etude.PDF" gives "Etude". An exception
     * before any name is found, such as a URI with no scheme, leads to the fallback text.
     */
    public String getTitle(Uri uri){
        String result = null;
        try {
            if (uri.getScheme().equals("content")) {
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        }
                    } finally {
                        // Closed in finally so the cursor is released even if reading the column
                        // throws.
                        cursor.close();
                    }
                }
            }
            if (result == null) {
                result = uri.getPath();
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }
            if (result.contains(".pdf") || result.contains(".PDF")) {
                result = result.substring(0, result.lastIndexOf('.'));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        if(result != null)
            return result;
        else
            return "Could not retrieve name";
    }

    /**
     * On: if Bluetooth is off, asks the system to enable it using request code 1. Off: disables
     * the adapter directly. Without an adapter, only a toast is shown.
     */
    private void turn_on_bluetooth(boolean on){
        if(bAdapter==null){
            Toast.makeText(getApplicationContext(),"Bluetooth Not Supported",Toast.LENGTH_SHORT).show();
        }else{
            if(on){
                if(!bAdapter.isEnabled()){
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent,1);
                    Toast.makeText(getApplicationContext(),"Bluetooth Turned ON",Toast.LENGTH_SHORT).show();
                }
            }
            if(!on){
                if(bAdapter.isEnabled()){
                    bAdapter.disable();
                    Toast.makeText(getApplicationContext(),"Bluetooth Turned OFF",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Finishes first and then starts the same intent, with no transition animation either way, so
     * the restart looks like an in-place redraw.
     */
    private void refresh_Activity() {
        finish();
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    /**
     * Rebuilds both lists whenever the user comes back to this activity, so they match what is
     * stored.
     */
    protected void onRestart() {
        super.onRestart();
        refresh_Activity();
    }

    /**
     * The picker shows only PDF files and returns to onActivityResult with OPEN_REQUEST_CODE.
     */
    private void openDocumentTree(){
        // ACTION_OPEN_DOCUMENT is the intent to use with a storage access framework backed provider.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        // Request read and write access that can be persisted across a device reboot:
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        intent.setType("application/pdf");
        startActivityForResult(intent, OPEN_REQUEST_CODE);
    }

    private void createBackground(){
    }

    @Override
    public void onClick(View v) { // Currently unused

    }

    /**
     * Pairs a favorite's row with its title so rows can be sorted by title before being added.
     */
    static class title_layoutContainer{
        final String my_title;
        final LinearLayout my_layout;
        title_layoutContainer(String title, LinearLayout layout){
            my_title = title;
            my_layout = layout;
        }
        String getTitle(){
            return my_title;
        }
        LinearLayout getLayout(){
            return my_layout;
        }
    }

    /**
     * Pairs a recent-file button with its N so the buttons can be sorted by it.
     */
    static class Ordered_Button_Container{
        final Button button;
        final int order;
        Ordered_Button_Container(Button btn, int order){
            button = btn;
            this.order = order;
        }
        Button getButton(){
            return button;
        }
        int getOrder(){
            return order;
        }
    }
}
