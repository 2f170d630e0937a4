/*
 * Lets the user pick a species from a list filtered by a region set (a species group with a range)
 * and by typed filter text, then either returns it to the caller through setResult or, in modus 2,
 * opens the multimedia list for it. Each reload reads the display settings, shows the progress bar
 * and starts a thread that runs the database query. The thread posts its result to a main-looper
 * Handler, which shows only the result tagged with the newest searchId. A separate unknown-species
 * path runs its own thread and hands off to SelectOptionActivity, then comes back through
 * onActivityResult. The static fields are shared across instances, and onDestroy clears only the
 * ones this instance still owns.
 */
package org.briletia.input;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.Map;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.activities.SelectOptionActivity;
import org.briletia.classes.DebounceTextWatcher;
import org.briletia.classes.RegionSet;
import org.briletia.classes.Species;
import org.briletia.classes.SpeciesGroup;
import org.briletia.multimedia.MultiMediaListActivity;
import org.briletia.settings.SelectRegionSet;
import org.briletia.settings.SpeciesGroupSettings;
import org.briletia.slidingmenu.NavDrawer;
import org.briletia.slidingmenu.NavDrawerItem;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyImageTextButton;

/**
 * Activity to select a species. Species are filtered by the selected species group
 * or by the entered text.
 *
 * The filter text is passed through a DebounceTextWatcher, so the species list is
 * not queried again for every single entered letter.
 *
 */
public class SelectSpeciesActivity extends MyActivity {

    /**
     * Each load increments this under the class lock and tags its result with the new value. The
     * handler drops any result whose tag differs, so if loads 5 and 6 overlap and 5 finishes last,
     * its arg1 of 5 does not match 6 and it is ignored.
     */
    public static int searchId;                         // to bind query to view

    /**
     * Static, so onDestroy nulls it only while its context is still this activity.
     */
    public static EditText filterTextView;              // Filter text widget

    /**
     * This holds the trimmed filter text; each load escapes its own copy.
     */
    public static String speciesFilterText = "";        // text to filter species on

    /**
     * Ids passed to handleMenuClick: the drawer items carry MENU_OPTIONS and MENU_PRIMARY, while
     * onOptionsItemSelected maps home and R.id.soortgroep to MENU_HOME and MENU_REGION_SET.
     */
    private static final int MENU_HOME = 896;
    private static final int MENU_PRIMARY = 897;
    private static final int MENU_OPTIONS = 898;
    private static final int MENU_REGION_SET = 899;

    /**
     * Message code for a finished load; arg1 holds the search id and obj holds the species list.
     */
    private static final int LOAD_SPECIES_LIST_READY = 996;

    /**
     * Request code for SelectOptionActivity; its selected_index indexes unknownSpecies in the
     * sorted order showSpeciesUnknown left it in.
     */
    private static final int SELECT_UNKNOWN = 99;       //a species with species-group 'unknown species' is selected
    /**
     * On this code the handler copies obj into the progress dialog text, if a dialog is open, and
     * hides the progress bar.
     */
    public static final int SHOW_MESSAGE = 991;
    /**
     * Sent once when the unknown-species thread finishes, even if it found nothing.
     */
    private static final int UNKNOWN_SPECIES_FOUND = 992;


    /**
     * Request code for SpeciesGroupSettings; any result, whatever its code, reloads the list.
     */
    private static final int SPECIES_GROUP_SETTINGS = 994;


    /**
     * Request code for SelectRegionSet; the list reloads only on RESULT_OK with a changed region
     * set.
     */
    private static final int SELECT_REGION_SET = 999;

    /**
     * Read by the adapter for rarity colouring; onDestroy clears it only if it still points to
     * this instance, so a newer instance's value is kept.
     */
    private static Context staticContext;      // the current context

    public static String message = "";

    /**
     * Read from the bundle with default 1. Modus 1 and 4 show the unknown-species button, modus 2
     * opens the multimedia list on tap, and the value also selects which last-used region set
     * settings returns.
     */
    private int modus;                          // the activity modus (type of query)
    /**
     * Taken after any fallback in onCreate; acceptSpecies compares it with the current hash to
     * report region_set_changed.
     */
    private String originalRegionSetHash;        //the hash range the user started with

    /**
     * Rebuilt from scratch by the worker thread on each fetch, then sorted in place before the
     * options are built.
     */
    private ArrayList<Species> unknownSpecies; //list with species which have species-group 'unknown species'

    /**
     * Created without a looper argument, so it posts to the thread that constructs the activity.
     */
    private final Handler taskHandler = new Handler(); //handler used for the delayed hiding of the keyboard

    /**
     * Replaced wholesale by each accepted load result and wrapped in a new adapter.
     */
    private ArrayList<Species> speciesArrayList = new ArrayList<>();

    private ListView listView;
    private ProgressDialog pd = null;
    private ProgressBar progressBar;
    /**
     * These three flags are set in resetList before each load and read by SpeciesAdapter.getView.
     */
    private boolean showLocalAndScientificNames;
    private boolean showRarity;
    private boolean showLocalFirst;

    private RegionSet selectedRegionSet;  //the current selected combination of species-group and range

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ArrayList<NavDrawerItem> navDrawerItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        staticContext = this;
        setContentView(R.layout.select_species);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Clears text left in the static field by an earlier instance, so the first load is
        // unfiltered.
        speciesFilterText="";
        MyImageTextButton btnUnknown = findViewById(R.id.itbUnknown);
        modus = bundle.getInt("modus",1);
        // Only modus 1 and 4 wire the unknown-species button; any other modus hides it.
        if(modus == 1 ||
                modus == 4) {
            btnUnknown.setOnClickListener(view -> buttonUnknownClick());
        }
        else {
            btnUnknown.setVisibility(View.GONE);
        }
        String originalHash = bundle.getString("region_set_hash","");
        selectedRegionSet = RegionSet.getRegionSetByHash(ctx,originalHash);
        // A set whose region list id is 0 is replaced by the last-used set for modus 1, not for
        // the current modus.
        if(selectedRegionSet.getRegionListId() == 0)
            selectedRegionSet = settings.getLastUsedRegionSet(1);
        originalRegionSetHash = selectedRegionSet.getHash();

        filterTextView =  findViewById(R.id.tvFilter);
        filterTextView.setHint(getString(R.string.FILTER));
        // While the filter has focus the soft keyboard is forced to stay visible.
        filterTextView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                ((Activity)ctx).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        // use a delayed watcher to avoid reloading the list for every key stroke
        filterTextView.addTextChangedListener(new DebounceTextWatcher(filterTextView, s -> {
            // The debounced callback can fire after the activity is gone, and this guard keeps it
            // from touching destroyed views. The text is read from the widget, not from s.
            if (isDestroyed()) return;
            speciesFilterText = filterTextView.getText().toString();
            resetList();
        }));

        listView = findViewById(R.id.specieslist);
        listView.setOnItemClickListener((arg0, arg1, position, arg3) ->  {
            selectSpecies(position);
        });
        progressBar = findViewById(R.id.pbProgress);
        progressBar.setVisibility(View.GONE);

        // Focuses the filter, or schedules hiding the keyboard, before the first load starts.
        checkAutoKeyboard();
        resetList();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Drawer items are rebuilt on each resume, so MENU_PRIMARY's last argument follows the
        // current last-used region set: it is true only when that set's region list id is above 0.
        navDrawerItems = new ArrayList<>();
        navDrawerItems.add(new NavDrawerItem(MENU_OPTIONS,R.string.SPECIES_GROUP_SETTINGS,
                R.drawable.species_group_settings,true));
        navDrawerItems.add(new NavDrawerItem(MENU_PRIMARY,R.string.PRIMAIRY_SPECIES_NAME_EXPLAIN,
                R.drawable.language,
                settings.getLastUsedRegionSet(modus).getRegionListId() > 0));
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.list_slidermenu);
        NavDrawer.setSlidermenu(ctx,navDrawerItems,R.string.SELECT_SPECIES);
        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
    }

    @Override
    protected void onDestroy(){
        // Each static field is released only if it still belongs to this instance, since a newer
        // instance may already have replaced it.
        if(staticContext == this) staticContext = null;
        if(filterTextView != null && filterTextView.getContext() == this) filterTextView = null;
        super.onDestroy();
    }

    /**
     * resets the listview, based on species group and filter
     */
    private synchronized void resetList(){
        // Synchronized on the instance, yet each call still starts its own thread. Overlapping
        // loads are sorted out later by searchId, not by this lock.
        F.debugLog(ctx,"resetList start");
        showLocalAndScientificNames  = F.doShowSecondaryName(ctx,settings.getLastUsedRegionSet(modus));
        showLocalFirst = settings.getFirstNameToDisplay(selectedRegionSet.getSpeciesGroupOrRegionListId()) == 1;
        showRarity = settings.doShowRarityColor();
        progressBar.setVisibility(View.VISIBLE);
        (new Thread(loadSpeciesRunnable)).start();
    }
    /**
     * the actual query asking the database for species in the selected
     * species group, filtered on the filter text.
     *
     * When ready a message is sent to the Handler, which updates the UI thread.
     */
    private final Runnable loadSpeciesRunnable = new Runnable() {
        @Override
        public void run() {
            // sqlEscapeString wraps the text in single quotes and doubles any quote inside. The
            // substring then removes only the outer pair, e.g. " O'Neil " becomes 'O''Neil' and
            // then O''Neil, while empty input gives '' and then an empty string. The escaped value
            // is kept in a local variable; the static field keeps the trimmed text.
            String filterText;
            int localSearchId;
            // The class lock covers the static filter text and searchId, so the trim, escape and
            // increment happen as one step for each load.
            synchronized (SelectSpeciesActivity.class) {
                speciesFilterText = speciesFilterText.trim();
                filterText = DatabaseUtils.sqlEscapeString(speciesFilterText);
                localSearchId = ++searchId;
            }
            filterText = filterText.substring(1, filterText.length() - 1);
            // This runs off the main thread; the search id is passed along with the region set and
            // the escaped filter.
            ArrayList<Species> loadedList = regionDB.getSpeciesList(selectedRegionSet,filterText,localSearchId);
            Message m = new Message();
            m.what = LOAD_SPECIES_LIST_READY;
            m.arg1 = localSearchId;
            m.obj = loadedList;
            handler.sendMessage(m);
        }
    };


    /**
     * Handler to do actual work of actions that influence the UI (adaptors and UI-elements)
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main looper, so every view change here happens on the UI thread.
            switch(msg.what){

                case SHOW_MESSAGE:
                    if(pd != null) {
                        pd.setMessage((String) msg.obj);
                    }
                    progressBar.setVisibility(View.GONE);
                    break;
                case LOAD_SPECIES_LIST_READY:
                    // A stale result, whose id is not the current searchId, is dropped, and the
                    // progress bar stays visible for the newer load.
                    if(msg.arg1 == searchId) {
                        speciesArrayList = (ArrayList<Species>) msg.obj;
                        SpeciesAdapter adapter = new SpeciesAdapter(ctx, speciesArrayList);
                        listView.setAdapter(adapter);
                        closeProgressIndicators();
                    }
                    break;
                case UNKNOWN_SPECIES_FOUND: //after query for all unknown species
                    showSpeciesUnknown();
                    closeProgressIndicators();
                    break;
            } // end switch
        } // end handleMessage

    }; // end Handler

    /**
     * Hides the bar and dismisses the dialog, swallowing any error from dismiss. pd is set to null
     * so later calls skip the dialog.
     */
    private void closeProgressIndicators(){
        progressBar.setVisibility(View.GONE);
        try{
            if(pd != null){
                pd.dismiss();
                pd = null;
            }
        }
        catch(Exception err){
        }
    }

    /**
     * checks if  the keyboard should be opened
     */
    private void checkAutoKeyboard(){
        // With the auto-keyboard setting on, the filter takes focus, which through its focus
        // listener shows the keyboard.
        if(settings.getShowKeyKeyboard()){
            filterTextView.requestFocus();
        }else{
            delayedHideKeyboard();
        }
    }

    /**
     * when a species is selected it will return to the calling activity,
     * or open the multimedia list in image modus
     * @param position  the index in the list of selected species
     */
    private void selectSpecies(final int position) {
        // The item comes from the adapter's current list, so position must refer to the list now
        // shown.
        Species species = (Species)listView.getItemAtPosition(position);
        if(modus == 2){
            Intent i = new Intent(this, MultiMediaListActivity.class);
            i.putExtra("species_id",species.getSpeciesId());
            i.putExtra("species_name_local",species.getNameLocal());
            i.putExtra("region_list_id",selectedRegionSet.getRegionListId());
            startActivity(i);
        }
        else{
            acceptSpecies(species);

        }
    }

    /**
     * Reuses the launching intent as the result. The hash comes from the species itself, and
     * region_set_changed is true when the current set's hash differs from the one kept in
     * onCreate.
     */
    private void acceptSpecies(Species species){
        Intent intent = getIntent();
        intent.putExtra("species_id",species.getSpeciesId());
        intent.putExtra("species_name_local",species.getNameLocal());
        intent.putExtra("species_name_sci",species.getNameScientific());
        intent.putExtra("region_set_hash",species.getRegionSetHash());
        intent.putExtra("region_set_changed",!selectedRegionSet.getHash().equals(originalRegionSetHash));

        setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        switch(requestCode){
            case SPECIES_GROUP_SETTINGS: //if species group settings are changed
                // The filter text is read again from the widget before reloading, so the new
                // settings apply to the current text.
                speciesFilterText = filterTextView.getText().toString();
                resetList();
                break;
            case SELECT_UNKNOWN:
                // A missing selected_index gives 0, the first unknown species. The species is
                // fetched again by id for the current region set before it is accepted.
                if((resultCode == RESULT_OK) && (data != null)){
                    int index = data.getIntExtra("selected_index",0);
                    if(index >= 0){
                        int speciesId = unknownSpecies.get(index).getSpeciesId();
                        Species species = Species.getSingleSpecies(ctx,selectedRegionSet,speciesId);
                        acceptSpecies(species);
                    }
                }
                break;
            case SELECT_REGION_SET:
                if((resultCode == RESULT_OK) && (data != null)){
                    // Reloads only when the last-used set for this modus no longer equals the
                    // current one; otherwise the list stays as it is.
                    if(!selectedRegionSet.equals(settings.getLastUsedRegionSet(modus))) {
                        //changed region set, reload the species list
                        selectedRegionSet = settings.getLastUsedRegionSet(modus);
                        speciesFilterText = filterTextView.getText().toString();
                        resetList();
                    }
                }
                break;
           default:
        }
    }


    /**
     * method to inflate the menu
     *
     * @param menu    the menu to be inflated
     * @return boolean value indicating success
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.choose_species, menu);
        // Colours the inflated menu items white before the menu is shown.
        F.setMenuItemsWhite(ctx, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for any other item, so the framework handles it.
        int itemId = item.getItemId();
        if(itemId == android.R.id.home){
            return handleMenuClick(MENU_HOME);
        }
        if (itemId == R.id.soortgroep) {
            return handleMenuClick(MENU_REGION_SET);
        }
        return false;
    }

    private class SlideMenuClickListener implements
            android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The drawer position indexes navDrawerItems as built in onResume.
            NavDrawerItem item = navDrawerItems.get(position);
            handleMenuClick(item.getMenuId());
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }

    /**
     * Returns true for each handled id and false for unknown ids.
     */
    private boolean handleMenuClick(int menuId){
        switch(menuId){
            case MENU_HOME:
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
                break;
            case MENU_PRIMARY:
                // Flips which name is shown first for this group, then reloads so resetList picks
                // up the new order.
                settings.toggleFirstSpeciesNameLocalOrScientific(selectedRegionSet.getSpeciesGroupOrRegionListId());
                speciesFilterText = filterTextView.getText().toString();
                resetList();
                break;

            case MENU_OPTIONS:
                int speciesGroupId = selectedRegionSet.getSpeciesGroupOrRegionListId();
                String speciesGroupName;
                // The ids -101 and -100 get fixed labels; any other id is looked up as a species
                // group.
                switch(speciesGroupId){
                    case -101: // all species
                        speciesGroupName = getString(R.string.ALL_SPECIES);
                        break;
                    case -100: // combined groups
                        speciesGroupName = getString(R.string.COMBINED_GROUPS);
                        break;
                    default:
                        speciesGroupName = SpeciesGroup.getSpeciesGroup(ctx, selectedRegionSet.getSpeciesGroupOrRegionListId()).toString();
                }

                Intent i = new Intent(this, SpeciesGroupSettings.class);
                i.putExtra("region_list_id", settings.getLastUsedRegionSet(modus).getRegionListId());
                i.putExtra("species_group_id", selectedRegionSet.getSpeciesGroupOrRegionListId());
                i.putExtra("species_group_name", speciesGroupName);
                startActivityForResult(i, SPECIES_GROUP_SETTINGS);

                return true;

            case MENU_REGION_SET:
                Intent intent = new Intent(this, SelectRegionSet.class);
                intent.putExtra("region_set_hash", selectedRegionSet.getHash());
                intent.putExtra("modus", modus);
                startActivityForResult(intent, SELECT_REGION_SET);
                return true;
            default:
                return false;
        }
        return true;
    }


    /**
     * call this Method to have the keyboard invisible only after some 500 ms delay
     */
    public void delayedHideKeyboard(){
        // Hiding is posted 500 ms ahead, so it runs after the current layout and focus changes.
        final Runnable runnableKey = () -> F.setKeyboardVisible(act, false);
        taskHandler.postDelayed(runnableKey, 500 /*auto hide*/);
    }

    /**
     * Gets the unknown species (potential multispecies).
     * Get all the unknown species Ids.
     * The species id's with remark "unknown species" are
     * stored in map speciesUnknownIds in class Constants
     */
    private void fetchSpeciesUnknown(){
        // The dialog is shown only for a general list and cannot be cancelled. Its text is updated
        // through SHOW_MESSAGE while the thread runs.
        if(selectedRegionSet.isGeneralList()){
            pd = ProgressDialog.show(ctx, ctx.getString(R.string.CACHING), "", true, false);
        }
        (new Thread(getSpeciesUnknownThread)).start();
    }

    private final Runnable getSpeciesUnknownThread=()->{
        // Walks every group in Constants.speciesUnknownIds and keeps those in the region set,
        // adding a full Species for each listed id.
        ArrayList<Integer> speciesGroupIds = selectedRegionSet.getSpeciesGroupIds();
        unknownSpecies = new ArrayList<>();
        for (Map.Entry<Integer,ArrayList<Integer>> entry:Constants.speciesUnknownIds.entrySet()) {
            int speciesGroupId = entry.getKey();
            if(speciesGroupIds.contains(speciesGroupId)){
                // For a general list, each matching group's name is sent to the progress dialog
                // before its species are loaded.
                if(selectedRegionSet.isGeneralList()) {
                    Message m = new Message();
                    m.what = SHOW_MESSAGE;
                    m.obj = SpeciesGroup.getSpeciesGroup(ctx, speciesGroupId).toString();
                    handler.sendMessage(m);
                }
                for (int speciesId: entry.getValue()) {
                    unknownSpecies.add(Species.getSingleSpecies(ctx,selectedRegionSet,speciesId));
                }
            }
        }
        // Sent even when no group matched, so the handler always closes the progress indicators.
        handler.sendEmptyMessage(UNKNOWN_SPECIES_FOUND);
    };
    /**
     * get thread ready -> show species unknown to select from
     */
    private void showSpeciesUnknown(){
        // When multi-species is off for this group, a toast is shown and nothing is selected.
        if(!settings.useMultiSpecies(selectedRegionSet.getSpeciesGroupOrRegionListId())){
            ToastCompat.makeText(ctx,R.string.NO_MULTISPECIES, Toast.LENGTH_SHORT).show();
            return;
        }
        // A single match is accepted at once, with no chooser.
        if(unknownSpecies.size() == 1){
            acceptSpecies(unknownSpecies.get(0));
            return;
        }
        // The list is sorted in place, so the chooser index maps straight back to it. A sorting
        // field of 1 shows local names; any other value shows scientific names.
        int sortOnField = selectedRegionSet.getSortingField();
        Species.sort(unknownSpecies,sortOnField);
        ArrayList<String> speciesGroups = new ArrayList<>();
        for(Species species: unknownSpecies){
            speciesGroups.add(sortOnField == 1?species.getNameLocal():species.getNameScientific());
        }
        Intent i = new Intent(ctx, SelectOptionActivity.class);
        i.putExtra("title",getString(R.string.SPECIES_GROUPS));
        i.putExtra("options",speciesGroups);
        i.putExtra("selected","");
        startActivityForResult(i,SELECT_UNKNOWN);
    }

    /**
     * Show list of unknown species
     *
     */
    private void buttonUnknownClick(){
        fetchSpeciesUnknown();
    }

    @Override
    public void onBackPressed(){
        // Leaving by back still gives RESULT_OK with the current region set hash, but no species
        // extras.
        Intent intent = getIntent();
        intent.putExtra("region_set_hash",selectedRegionSet.getHash());
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * Shows the first name by showLocalFirst, with optional rarity colouring and an optional
     * second name.
     */
    public class SpeciesAdapter extends ArrayAdapter<Species> {

        public SpeciesAdapter(Context context, ArrayList<Species> speciesArrayList) {
            // The layout resource is 0 because getView inflates listitem_2 itself.
            super(context, 0, speciesArrayList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Species species = getItem(position);

            View view = convertView;
            // A recycled row is reused when given; only a null convertView inflates a new one.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.listitem_2, parent, false);
            }

            TextView nameText = view.findViewById(R.id.species_name_1);
            TextView nameText2 =view.findViewById(R.id.species_name_2);

            String name1 = showLocalFirst ? species.getNameLocal() : species.getNameScientific();
            nameText.setText(name1);

            // With rarity on, the first name is cut to one line with an ellipsis and coloured by
            // the species rarity.
            if (showRarity){
                int rarity = species.getRarity();
                nameText.setMaxLines(1);
                nameText.setEllipsize(TextUtils.TruncateAt.END);
                F.setRarity(staticContext,nameText,rarity);
            }
            // The second name is the other of the two names, so the pair always shows the local
            // and scientific names once each.
            if(showLocalAndScientificNames){
                String name2 = showLocalFirst? species.getNameScientific():species.getNameLocal();
                nameText2.setText(name2);
            }
            else {
                nameText2.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
