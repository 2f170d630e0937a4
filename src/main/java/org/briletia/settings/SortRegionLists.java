/*
 * Lets the user reorder region sets by dragging, and saves the new order only after confirmation.
 * The adapter is filled from RegionSet.getRegionSetNames, and each drop moves one name inside the
 * adapter and sets dataChanged. On back, an unchanged list just closes, while a changed one raises
 * confirm dialog 9999, whose answer comes back in onConfirmDialog.
 */
package org.briletia.settings;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import org.briletia.DialogReturner;
import org.briletia.R;
import org.briletia.activities.Dialogs;
import org.briletia.classes.RegionSet;
import org.briletia.draglist.DragSortListView;

public class SortRegionLists extends ListActivity implements DialogReturner {

	private Context ctx;
	private boolean dataChanged = false;
	private RegionListAdapter regionListAdapter; 
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.sort_species_groups);	    
	    ctx = this;
	    ((DragSortListView) getListView()).setDropListener(onDrop);
	    regionListAdapter = new RegionListAdapter(RegionSet.getRegionSetNames(ctx, false));
	    setListAdapter(regionListAdapter);
	}
   
    /**
     * Moves the name at index from to index to: for [A,B,C], drop(0,2) removes A to give [B,C],
     * then inserts at 2 to give [B,C,A].
     */
    private final DragSortListView.DropListener onDrop =
        new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
            	
            	String s = regionListAdapter.getItem(from);
            	regionListAdapter.remove(s);
            	regionListAdapter.insert(s, to);
            	dataChanged = true;
            	
            }
        };
    
    
    private class RegionListAdapter extends ArrayAdapter<String> {
      
        public RegionListAdapter(ArrayList<String> regionSetNames) {
            super(SortRegionLists.this, R.layout.group_list_item, R.id.artist_name_textview, regionSetNames);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }
       
      
       
    }   
    
    @Override
    public void onBackPressed() {
    	// Only a list that has been reordered asks before closing.
    	if (dataChanged)
    		Dialogs.confirmDialog(this, 9999, R.string.CLOSE_WINDOW, R.string.SAVE_QUESTION);
    	else
    		finish();
    }

	@Override
	public void onConfirmDialog(int ID, int answer)
	{
		switch(ID)
		{
		// Yes maps each adapter name back to its RegionSet in the current on-screen order and
		// stores that order; any other answer drops the changes, and both close the screen.
		case 9999:
			if (answer == DialogInterface.BUTTON_POSITIVE)
			{
				ArrayList<RegionSet> regionSets = new ArrayList<RegionSet>();
				// use the sorted list
				for (int i = 0; i < regionListAdapter.getCount(); i++)
				{
					String s = regionListAdapter.getItem(i);
					regionSets.add(RegionSet.getRegionSetByExtendedName(ctx, s));            	
				}
				RegionSet.setSortOrder(ctx, regionSets);				
			}
			
			finish();
			
			break;
		}
		
	}
    
}
