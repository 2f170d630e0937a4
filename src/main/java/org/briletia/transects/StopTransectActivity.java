/*
 * Closes the most recent transect by asking, for each species group, whether all species and all
 * individuals were reported, whether it was a road kill survey, and for any remarks. The answers
 * go to the track database, and the transect and point count flags are then cleared. Groups with
 * observations since the transect started are shown ticked, while other groups that have region
 * lists stay hidden behind a toggle banner. Widgets are found again by string tags such as
 * sp_yes_12, which the click listener, the visibility toggle and getChecked all parse, so drawList
 * and those parsers must change together. Warnings go through confirm dialogs whose answers return
 * in onConfirmDialog.
 */
package org.briletia.transects;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils.TruncateAt;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.briletia.DialogReturner;
import org.briletia.R;
import org.briletia.activities.Dialogs;
import org.briletia.classes.RegionList;
import org.briletia.classes.SpeciesGroup;
import org.briletia.classes.SpeciesGroupPreSelectionClass;
import org.briletia.classes.ThreeStateBoolean;
import org.briletia.classes.Transect;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyCheckBox;
import org.briletia.views.MyEditText;

public class StopTransectActivity extends MyActivity 
    implements DialogReturner {
  /**
   * Request codes for the two confirm dialogs; onConfirmDialog tells the answers apart by these
   * values.
   */
  private static final int NO_COORDS = 99;       
  private static final int NO_SPECIESGROUPS = 98;    
  private EditText etTransectNotes;
  /**
   * Ids of the per-group TableLayouts in drawing order. drawList replaces the list on each
   * rebuild, and every checkbox or remark lookup scans only these tables.
   */
  private ArrayList<Integer> tableIds = new ArrayList<Integer>();    
  /**
   * Whether the banner has expanded the non-preselected groups; getChecked also reads it to decide
   * whether ticks on those groups count.
   */
  private boolean showNonPreSelected = false;
  
  /**
   * Back is ignored, so the screen can only be left through OK, Cancel or a confirmed dialog.
   */
  @Override
  public void onBackPressed() {
  }
  
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);            
    setContentView(R.layout.stop_transect);
    
    etTransectNotes = (EditText) findViewById(R.id.etTransectNotes);
    
    // find the transect that was started most recently
    transect = Transect.getLatestTransect(ctx);
            
    // get the species group ids of the observations made since 
    // the start of this transect
    monitoredSpeciesGroupIds = getUsedSpeciesGroupIds();
           
    // With a wrong coordinate count the list is not drawn yet; it is drawn only if the user
    // declines the warning in onConfirmDialog.
    if (!transect.hasCorrectNumberOfCoordinates(ctx)) {
      Dialogs.confirmDialog(this, NO_COORDS, R.string.WARNING, 
        R.string.SURE_NO_COORDS);
    } else {
      drawList();
    }  
    Runnable runnable = new Runnable() {
      public void run() {
        try {
          F.hideKeyboard(act);        
        } catch (Exception e) {}
      }      
    };        
    // Hides the keyboard 500 ms after onCreate; any exception from the hide call is swallowed.
    taskHandler.postDelayed(runnable, 500);
  }

  /**
   * A field initializer, so it exists before onCreate posts to it.
   */
  protected Handler taskHandler = new Handler();

  @Override
  public void onConfirmDialog(int w, int which) {
    if (which == DialogInterface.BUTTON_POSITIVE) {    
      // A positive answer to the no-species-groups warning ends the transect and then falls
      // through into the no-coordinates branch, so both cases stop monitoring and close. The
      // no-coordinates case closes without ending the transect and without setting a result.
      switch (w) {
      case NO_SPECIESGROUPS:
        endTransect();
      case NO_COORDS:    
        stopMonitoring();                        
        finish();
        break;
      default:
        break;
      }
    } else {
      // go back to the previous state
      monitoredSpeciesGroupIds = getUsedSpeciesGroupIds();
      // Rebuilds from the observation-derived groups, dropping any ticks the user changed. After
      // the no-coordinates warning, this is the first time the list is drawn.
      drawList();
    }
  }
  
  private void endTransect() {
    // The lists are passed as getChecked built them, indexed in step with
    // monitoredSpeciesGroupIds.
    trackDB.endTransect(monitoredSpeciesGroupIds, allSpeciesCounted, 
      allIndividualsCounted, notes, projectIds, transectNotes); 
  }
  
  private void stopMonitoring() {
    settings.setDoTransect(false);
    settings.setDoPointCount(false);
    F.hideTrackTimeReady(ctx);        
  }
  
  /**
   * Counts the coordinate rows stored under this transect's uuid and closes the cursor before
   * returning the count.
   */
  private int getNumCoordinates() {
    Cursor c = trackDB.getCoordinates(transect.getTransectUuid());
    int n = c.getCount();
    c.close();
    return n;
  }  
   
  /**
   * Uses the transect's start timestamp, so transect must already hold the loaded transect when
   * this runs, as the order in onCreate ensures.
   */
  private ArrayList<Integer> getUsedSpeciesGroupIds() {
    return observationDB.getSpeciesGroupIds(
        transect.getStartTimestamp());    
  }
      
  private Transect transect = new Transect();
  private ArrayList<Integer> monitoredSpeciesGroupIds = new ArrayList<Integer>();
  /**
   * These two lists are final and only appended to; getChecked does not reset them the way it
   * resets projectIds and notes.
   */
  private final ArrayList<ThreeStateBoolean> allSpeciesCounted = 
      new ArrayList<ThreeStateBoolean>();
  private final ArrayList<ThreeStateBoolean> allIndividualsCounted = 
      new ArrayList<ThreeStateBoolean>();
  private ArrayList<Integer> projectIds = new ArrayList<Integer>();
  private ArrayList<String> notes = new ArrayList<String>();
  private String transectNotes = "";
  
  private void drawList() {        
    LinearLayout llMain = (LinearLayout) findViewById(R.id.llMain);
    // Removing all views first keeps the new tableIds in step with the tables actually on screen.
    llMain.removeAllViews();    
    tableIds = new ArrayList<Integer>();
    // Preselected groups come first, so a single banner placed before the first non-preselected
    // group separates the two sets.
    List<SpeciesGroupPreSelectionClass> speciesGroupPreselections = 
        getSpeciesGroupsInOrder(ctx, monitoredSpeciesGroupIds, true);
    
    boolean unselectedHeaderTextViewAdded = false;
    Iterator<SpeciesGroupPreSelectionClass> iter = 
        speciesGroupPreselections.iterator();
    while(iter.hasNext()) {
      SpeciesGroupPreSelectionClass speciesGroupPreSelectionClass = iter.next();
      
      if (!unselectedHeaderTextViewAdded && 
          !speciesGroupPreSelectionClass.isPreselected()) {
        // add the banner that toggles the non-preselected species groups
        RelativeLayout rl = new RelativeLayout(ctx);
        llMain.addView(rl);
        rl.getLayoutParams().height = 
            F.dpToPx(ctx, 30);
        rl.setBackgroundResource(R.color.lightgrey);
        rl.setOnClickListener(view -> toggleViewPreSelected());          
        ImageView ivChevron = new ImageView(ctx);
        rl.addView(ivChevron);                
        // The chevron follows showNonPreSelected, while the views below are made visible by their
        // preselected state alone.
        ivChevron.setBackgroundResource(showNonPreSelected ?
            R.drawable.chevron_right :
            R.drawable.chevron_down);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
            ivChevron.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);        
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.setMargins(0, 0, 20, 0);
        ivChevron.setLayoutParams(lp);
        unselectedHeaderTextViewAdded = true;
      }
      
      MyCheckBox cbSpeciesGroup = new MyCheckBox(ctx);      
      llMain.addView(cbSpeciesGroup);
      cbSpeciesGroup.setId(View.generateViewId());
      cbSpeciesGroup.setChecked(speciesGroupPreSelectionClass.isPreselected());
      // The tag is sg1_12 for a preselected group 12 and sg0_12 otherwise. The digit at index 2
      // drives toggleViewPreSelected, and getChecked reads the id from index 4 on.
      cbSpeciesGroup.setTag("sg" +
        (speciesGroupPreSelectionClass.isPreselected() ? "1" : "0") + "_" +        
        speciesGroupPreSelectionClass.getSpeciesGroupId());
      cbSpeciesGroup.setText(SpeciesGroup.getSpeciesGroup(ctx, 
        speciesGroupPreSelectionClass.getSpeciesGroupId()).toString());
      cbSpeciesGroup.setTypeface(null, Typeface.BOLD);
      cbSpeciesGroup.setEllipsize(TruncateAt.END);
      cbSpeciesGroup.setPadding(20, 20, 20, 20);
      cbSpeciesGroup.setOnClickListener(myClickListener);
      cbSpeciesGroup.setVisibility(speciesGroupPreSelectionClass.isPreselected() ? 
          View.VISIBLE : View.GONE);
      
      int llGeneric = View.generateViewId();
      TableLayout ll = new TableLayout(ctx);
      ll.setId(llGeneric);
      // The table's tag keeps only the preselected digit; the table itself is found again through
      // its id in tableIds.
      ll.setTag("ll_" + (speciesGroupPreSelectionClass.isPreselected() ? "1" : "0"));
      ll.setVisibility(speciesGroupPreSelectionClass.isPreselected() ? 
        View.VISIBLE : View.GONE);
      tableIds.add(llGeneric);
      llMain.addView(ll);
      LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)
          ll.getLayoutParams();
      lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
      
      // now add the top row with the question as to whether the the 
      // checklist for this species group has been completed in its 
      // entirety
      TableRow tr = new TableRow(ctx);
      ll.addView(tr);
      tr.setTag("preselected_" + F.booleanString(
        speciesGroupPreSelectionClass.isPreselected()));
      TextView tvSpeciesComplete = new TextView(ctx);
      tr.addView(tvSpeciesComplete);
      tvSpeciesComplete.setText(R.string.ALL_SPECIES_REPORTED);
      tvSpeciesComplete.setMaxLines(2);
      MyCheckBox cbSpeciesComplete = new MyCheckBox(ctx);
      tr.addView(cbSpeciesComplete);
      cbSpeciesComplete.setTag("sp_yes_" + speciesGroupPreSelectionClass.getSpeciesGroupId());
      cbSpeciesComplete.setText(R.string.YES);
      cbSpeciesComplete.setEllipsize(TruncateAt.END);
      cbSpeciesComplete.setPadding(20, 20, 20, 20);
      cbSpeciesComplete.setOnClickListener(myClickListener);
      // Answer boxes start disabled for non-preselected groups; ticking the group header enables
      // them through myClickListener.
      cbSpeciesComplete.setEnabled(speciesGroupPreSelectionClass.isPreselected());
      MyCheckBox cbNotComplete = new MyCheckBox(ctx);
      tr.addView(cbNotComplete);
      cbNotComplete.setTag("sp_no_" + speciesGroupPreSelectionClass.getSpeciesGroupId());
      cbNotComplete.setText(R.string.NO);
      cbNotComplete.setEllipsize(TruncateAt.END);
      cbNotComplete.setPadding(20, 20, 20, 20);
      cbNotComplete.setOnClickListener(myClickListener);
      cbNotComplete.setEnabled(speciesGroupPreSelectionClass.isPreselected());
      

      // now add the next row with the question as to whether all 
      // individuals of this species group have been reported
      tr = new TableRow(ctx);
      ll.addView(tr);
      tr.setTag("preselected_" + F.booleanString(
        speciesGroupPreSelectionClass.isPreselected()));
      TextView tvIndividualsComplete = new TextView(ctx);
      tr.addView(tvIndividualsComplete);
      tvIndividualsComplete.setText(R.string.ALL_INDIVIDUALS_REPORTED);
      MyCheckBox cbIndividualsComplete = new MyCheckBox(ctx);
      tr.addView(cbIndividualsComplete);
      cbIndividualsComplete.setTag("in_yes_" + speciesGroupPreSelectionClass.getSpeciesGroupId());
      cbIndividualsComplete.setText(R.string.YES);
      cbIndividualsComplete.setEllipsize(TruncateAt.END);
      cbIndividualsComplete.setPadding(20, 20, 20, 20);
      cbIndividualsComplete.setOnClickListener(myClickListener);
      cbIndividualsComplete.setEnabled(speciesGroupPreSelectionClass.isPreselected());
      MyCheckBox cbIndividualsNotComplete = new MyCheckBox(ctx);
      tr.addView(cbIndividualsNotComplete);
      cbIndividualsNotComplete.setTag("in_no_" + speciesGroupPreSelectionClass.getSpeciesGroupId());
      cbIndividualsNotComplete.setText(R.string.NO);
      cbIndividualsNotComplete.setEllipsize(TruncateAt.END);
      cbIndividualsNotComplete.setPadding(20, 20, 20, 20);
      cbIndividualsNotComplete.setOnClickListener(myClickListener);
      cbIndividualsNotComplete.setEnabled(speciesGroupPreSelectionClass.isPreselected());
      
      // create the third row to display a checkbox for the road kill
      // survey
      TableRow trRoadkill = new TableRow(ctx);
      ll.addView(trRoadkill);
      MyCheckBox cbRoadkill = new MyCheckBox(ctx);
      trRoadkill.addView(cbRoadkill);
      // roadkill_12 splits into two parts, which the listener's two-part case drops because it
      // does not start with sg.
      cbRoadkill.setTag("roadkill_" + speciesGroupPreSelectionClass.getSpeciesGroupId());
      cbRoadkill.setText(R.string.ROAD_KILL_SURVEY);
      cbRoadkill.setEllipsize(TruncateAt.END);
      cbRoadkill.setPadding(20, 20, 20, 20);
      cbRoadkill.setOnClickListener(myClickListener);      
      TableRow.LayoutParams trlp = 
          (TableRow.LayoutParams) cbRoadkill.getLayoutParams();
      // Spans the three columns set by the text, yes and no cells of the rows above.
      trlp.span = 3;
      cbRoadkill.setLayoutParams(trlp);          
      
      // create the next row to display a edittext widget where the 
      // remarks can be set
      TableRow trNotes = new TableRow(ctx);
      ll.addView(trNotes);
      TextView tvRemarks = new TextView(ctx);
      trNotes.addView(tvRemarks);
      tvRemarks.setText(R.string.REMARKS);
      MyEditText editText = new MyEditText(ctx);
      trNotes.addView(editText);
      editText.setHint(R.string.REMARKS);
      editText.setTag("edittext_" + speciesGroupPreSelectionClass.getSpeciesGroupId());
      editText.setBackgroundColor(getResources().getColor(R.color.lightgrey));
      // Hides the soft keyboard when a remark field loses focus.
      editText.setOnFocusChangeListener(new MyFocusChangeListener());
      
      TableRow.LayoutParams tlp = 
          (TableRow.LayoutParams) editText.getLayoutParams();
      tlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
      tlp.span = 3;      
      tlp.setMargins(5, 5, 5, 5);
      editText.setLayoutParams(tlp);

      
      LinearLayout.LayoutParams llp = 
          (LinearLayout.LayoutParams) cbSpeciesComplete.getLayoutParams();
      // One LayoutParams instance is shared by both yes checkboxes, so both get the 20 px left
      // margin.
      llp.setMargins(20, 0, 0, 0);
      cbSpeciesComplete.setLayoutParams(llp);
      cbIndividualsComplete.setLayoutParams(llp);
      
      LinearLayout divider = new LinearLayout(ctx);      
      // The divider is not a TableRow, so the tag lookups skip it.
      ll.addView(divider);
      divider.setBackgroundColor(settings.darkThemeSelected() ? Color.LTGRAY : Color.DKGRAY);
      llp = (LinearLayout.LayoutParams)
          divider.getLayoutParams();
      llp.height = 2;
      llp.setMargins(0, 10, 0, 10);
      divider.setLayoutParams(llp);
    }    
    
    // Only direct children of llMain are checked, so this focuses the first group header and never
    // an answer box inside a table.
    for (int i = 0; i < llMain.getChildCount(); i++) {
      View v = llMain.getChildAt(i);
      if (v instanceof MyCheckBox) {
        v.requestFocus();
        break;
      }
    }    
  }
  
  /**
   * With the flag now on, every child of llMain is shown. With it off, views tagged ll_0 or sg0
   * are hidden, ll_1 and sg1 views are shown, and untagged views such as the banner stay visible.
   */
  private void toggleViewPreSelected() {
    LinearLayout llMain = (LinearLayout) findViewById(R.id.llMain);
    showNonPreSelected = !showNonPreSelected;
    for (int i = 0; i < llMain.getChildCount(); i++) {
      View v = llMain.getChildAt(i);
      if (showNonPreSelected) {
          v.setVisibility(View.VISIBLE);
      } else {
        Object objectTag = v.getTag(); 
        if (objectTag != null) {
          String s = objectTag.toString(); 
          if (s.startsWith("ll_")) {
            char c = s.charAt(3);
            switch (c) {
              case '0' : {
                v.setVisibility(View.GONE);
                break;
              }
              case '1' : {
                v.setVisibility(View.VISIBLE);
              }
            }
          }
          if (s.startsWith("sg")) {
            char c = s.charAt(2);
            switch (c) {
              case '0' : {
                v.setVisibility(View.GONE);
                break;
              }
              case '1' : {
                v.setVisibility(View.VISIBLE);
              }
            }
          }          
        } else {
          v.setVisibility(View.VISIBLE);
        }
      }
    }
  }
    
    
  private final View.OnClickListener myClickListener = 
      new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        // For example, sg1_12 gives two parts (header), sp_yes_12 gives three parts (answer box),
        // and roadkill_12 gives two parts.
        String tagArr[] = v.getTag().toString().split("_");
        switch (tagArr.length) {
          
        case 2 : {
          // this is the select/deselect checkbox at the top of each block 
          // in the list relating to a given species group
          if (!tagArr[0].startsWith("sg")) {
            // Two-part tags that are not headers, such as roadkill_12, end here.
            break;
          }

          // Enables or disables all four answer boxes of the group. setEnabled leaves their ticks
          // as they were.
          int speciesGroupId = F.toIntSafe(tagArr[1]);
          boolean isChecked = ((MyCheckBox) v).isChecked();
          enableCheckbox(getCheckbox(speciesGroupId, "sp_yes"), isChecked);          
          enableCheckbox(getCheckbox(speciesGroupId, "in_yes"), isChecked);
          enableCheckbox(getCheckbox(speciesGroupId, "sp_no"), isChecked);          
          enableCheckbox(getCheckbox(speciesGroupId, "in_no"), isChecked);                                    
          break;
        }
          
        case 3 : {
          // a yes/no checkbox has been checked: disable its complement 
          // checkbox for the same question; unchecked: enable it again
          boolean isChecked = ((MyCheckBox) v).isChecked();
          String a = tagArr[0];
          String b = tagArr[1];
          int speciesGroupId = F.toIntSafe(tagArr[2]);
          // For a click on in_no_7 the complement looked up is in_yes_7. Disabling it while this
          // box is ticked means clicks cannot tick both answers.
          String x = b.equals("yes") ? "no" : "yes";           
          MyCheckBox complementCheckbox = 
              getCheckbox(speciesGroupId, a, x);
          enableCheckbox(complementCheckbox, !isChecked);
        }
          
        }
      }        
    };
    
  private void enableCheckbox(CheckBox checkbox, boolean isEnabled) {
    if (checkbox != null) {
      checkbox.setEnabled(isEnabled);
    }    
  }
  
  /**
   * A missing box counts as unticked.
   */
  private boolean isCheckboxChecked(CheckBox checkbox) {
    if (checkbox != null) {
      return checkbox.isChecked();
    }
    return false;
  }
  
  /**
   * Matches the whole tag exactly, so "sp_yes" with group 12 finds only sp_yes_12. Returns null
   * when no table holds the tag; headers live outside the tables and are never found.
   */
  private MyCheckBox getCheckbox(int speciesGroupId, String startsWith) {
    for (Integer id : tableIds) {
      TableLayout llTwig = (TableLayout) findViewById(id);
      for (int i = 0; i < llTwig.getChildCount(); i++) {
        View v = llTwig.getChildAt(i);
        if (v instanceof TableRow) {
          TableRow tr = (TableRow) v;
          for (int j = 0; j < tr.getChildCount(); j++) {
            View widget = tr.getChildAt(j);
            Object objectTag = widget.getTag();
            if (objectTag != null && 
                objectTag.equals(startsWith + "_" + speciesGroupId)) {
              return (MyCheckBox) widget;
            }            
          }          
        }
      }
    }
    return null;
  }
  
  /**
   * Uses the same scan as getCheckbox, matching edittext_ followed by the group id.
   */
  private MyEditText getEditText(int speciesGroupId) {
    for (Integer id : tableIds) {      
      TableLayout llTwig = (TableLayout) findViewById(id);
      for (int i = 0; i < llTwig.getChildCount(); i++) {
        View v = llTwig.getChildAt(i);
        if (v instanceof TableRow) {
          TableRow tr = (TableRow) v;
          for (int j = 0; j < tr.getChildCount(); j++) {
            View editText = tr.getChildAt(j);
            Object objectTag = editText.getTag();
            if (objectTag != null && 
                objectTag.equals("edittext_" + speciesGroupId)) {
              return (MyEditText) editText;
            }
          }          
        }
      }
    }
    return null;
  }

  /**
   * Builds a three-part tag such as sp_no_12 from its pieces and matches it exactly.
   */
  private MyCheckBox getCheckbox(int speciesGroupId, String startsWith, String answer) {
    for (Integer id : tableIds) {
      TableLayout llTwig = (TableLayout) findViewById(id);
      for (int i = 0; i < llTwig.getChildCount(); i++) {
        View v = llTwig.getChildAt(i);      
        if (v instanceof TableRow) {
          TableRow tr = (TableRow) v;
          for (int j = 0; j < tr.getChildCount(); j++) {
            View widget = tr.getChildAt(j);
            Object objectTag = widget.getTag();
            if (objectTag != null &&  
                objectTag.equals(startsWith + "_" + answer + "_" + speciesGroupId)) {
              return (MyCheckBox) widget;
            }          
          }
        }        
      }
    }
    return null;
  }  
    
  public void onClick(View view) {
        
    if (view.getId() == R.id.btOk) {       
      // Reads the current ticks first, so the emptiness check below reflects the screen and not
      // the observation-derived set.
      getChecked();
      
      // First check if anything is selected
      if (monitoredSpeciesGroupIds.isEmpty()) {
        Dialogs.confirmDialog(this, NO_SPECIESGROUPS, R.string.WARNING, 
          R.string.NO_SPECIES_GROUPS_SELECTED_FOR_TRANSECT);
      } else {
        // The transect is written before the monitoring flags are cleared.
        endTransect();
        stopMonitoring();
        setResult(RESULT_OK);
        finish();        
      }      
    } 
    if (view.getId() == R.id.btCancel) {
      // Leaves the transect open and the monitoring flags unchanged.
      setResult(RESULT_CANCELED);
      finish();    
    }      
  }

  /**
   * Turns the on-screen answers into the lists that endTransect passes on.
   * monitoredSpeciesGroupIds ends up holding only the ticked headers.
   */
  private void getChecked() {
    ArrayList<Integer> checkedIds = new ArrayList<>();
    LinearLayout llMain = (LinearLayout) findViewById(R.id.llMain);
    for (int i = 0; i < llMain.getChildCount(); i++) {
      View elem = llMain.getChildAt(i);
      Object objectTag = elem.getTag();
      if (objectTag != null) {
        String s = objectTag.toString();
        // look for the select/deselect checkbox at the top of each block in the list
        if (s.startsWith("sg1") ||
            (showNonPreSelected && s.startsWith("sg0"))) {
          if (((MyCheckBox) elem).isChecked()) {
            // sg1_12.substring(4) gives 12, which relies on the four-character sgN_ prefix.
            checkedIds.add(F.toIntSafe(s.substring(4)));
          }
        }
      }
    }
    monitoredSpeciesGroupIds = new ArrayList<Integer>();    
    monitoredSpeciesGroupIds.addAll(checkedIds);
    
    projectIds = new ArrayList<Integer>();
    notes = new ArrayList<String>();      
    // Each per-group list gains one entry per ticked group, in the same order as
    // monitoredSpeciesGroupIds.
    for (int i = 0; i < monitoredSpeciesGroupIds.size(); i++) {
      boolean j = isCheckboxChecked(getCheckbox(
          monitoredSpeciesGroupIds.get(i), "sp_yes"));
      boolean k = isCheckboxChecked(getCheckbox(
          monitoredSpeciesGroupIds.get(i), "sp_no"));
      // Built from the yes and no boxes; both may be unticked.
      allSpeciesCounted.add(new ThreeStateBoolean(j, k));
      j = isCheckboxChecked(getCheckbox(
          monitoredSpeciesGroupIds.get(i), "in_yes"));
      k = isCheckboxChecked(getCheckbox(
          monitoredSpeciesGroupIds.get(i), "in_no"));
      allIndividualsCounted.add(new ThreeStateBoolean(j, k));
      // project id 9 marks a road kill survey, 0 means no project
      boolean isRoadkillSurvey = isCheckboxChecked(getCheckbox(
          monitoredSpeciesGroupIds.get(i), "roadkill"));      
      projectIds.add(isRoadkillSurvey ? 9 : 0);
      MyEditText myEditText = getEditText(monitoredSpeciesGroupIds.get(i));
      // drawList gives every group a remark field, so for drawn groups a note is added for each
      // id.
      if (myEditText != null) {
        notes.add(myEditText.getText().toString());        
      }
    }    
    this.transectNotes = this.etTransectNotes.getText().toString();
  }
  
  /**
   * Orders groups by SpeciesGroup.getSpeciesGroups, not by the input. Ids not among those groups
   * are dropped, and duplicate ids yield one entry.
   */
  public static List<SpeciesGroupPreSelectionClass> getSpeciesGroupsInOrder(
      Context context, ArrayList<Integer> speciesGroupIds, 
      boolean addSpecialCases) {
    if (speciesGroupIds.isEmpty() && !addSpecialCases) {
      return new ArrayList<>();
    }
    List<SpeciesGroupPreSelectionClass> sortedList = new ArrayList<SpeciesGroupPreSelectionClass>();
    if (!speciesGroupIds.isEmpty()) {
      for (SpeciesGroup sg : SpeciesGroup.getSpeciesGroups(context)) {
        if (speciesGroupIds.contains(sg.getSpeciesGroupId())) {
          sortedList.add(new SpeciesGroupPreSelectionClass(
              sg.getSpeciesGroupId(), true));
        }      
      }
    }
      // append the species groups that have region lists and are not 
      // already in the list, as not preselected
      if (addSpecialCases) {
        // With addSpecialCases, each group that has region lists and is not yet present is
        // appended as not preselected. The labelled continue skips groups already in the list.
        outer:
        for (SpeciesGroup sg : SpeciesGroup.getSpeciesGroups(context)) {
          List<RegionList> alRegionListsBySpeciesGroup = 
              RegionList.getRegionListsBySpeciesGroupId(context,
                  sg.getSpeciesGroupId());
          if (!alRegionListsBySpeciesGroup.isEmpty()) {
            for (SpeciesGroupPreSelectionClass helper : sortedList) {
              if (helper.getSpeciesGroupId() == sg.getSpeciesGroupId()) {
                continue outer;
              }
            }
            sortedList.add(new SpeciesGroupPreSelectionClass(
                sg.getSpeciesGroupId(), false));
          }
        }
      }
    // Example: with ids [5, 2], group order [1, 2, 3, 5] and region lists for 3 and 5, the result
    // is 2 and 5 preselected, followed by 3 not preselected.
    return sortedList;
  }
  
  private class MyFocusChangeListener implements View.OnFocusChangeListener {

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      if (!hasFocus) {
        InputMethodManager imm = 
            (InputMethodManager)getSystemService(
                INPUT_METHOD_SERVICE);
        if (imm != null) {
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
      }
    }
  } 
}
