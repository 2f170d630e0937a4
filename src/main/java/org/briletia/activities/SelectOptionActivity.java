/*
 * Shows the options passed in the extras as a column of buttons and returns the tapped one to the
 * caller. Each button takes its image from the same position in "images" and is marked selected
 * when its text equals "selected". A tap returns RESULT_OK with the option text and its index;
 * Back returns RESULT_CANCELED with empty text and index -1.
 */
package org.briletia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.briletia.R;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyImageTextButton;

public class SelectOptionActivity extends MyActivity {

	/**
	 * The button whose text matched the "selected" extra. When several match, it holds the last
	 * one, and that button gets focus after the list is built.
	 */
	MyImageTextButton initialSelectedItem = null;

	@Override
	public void onCreate( Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.select_option);
	   if (bundle == null) finish();
	   else {
		   setTitle(bundle.getString("title"));

		   boolean largeLetters = bundle.getBoolean("large_text");

		   String extra = bundle.getString("extra");
		   if (extra != null) {
		   	TextView tv = findViewById(R.id.tvExtra);
		   	tv.setText(extra);
			tv.setVisibility(View.VISIBLE);
		   }

		   LinearLayout llMain = findViewById(R.id.llMain);
		   LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				   LinearLayout.LayoutParams.MATCH_PARENT,
				   LinearLayout.LayoutParams.WRAP_CONTENT);
		   param.setMargins(0, 10, 0, 10);
		   // Buttons are 90 dp tall with large text and 60 dp otherwise, to go with text sizes 24
		   // and 18.
		   param.height = F.dpToPx(ctx, largeLetters ? 90 : 60);
		   ArrayList<String> options = bundle.getStringArrayList("options");
		   if (options == null) options = new ArrayList<>();
		   int[] images = bundle.getIntArray("images");
		   if (images == null) images = new int[0];
		   String selected = bundle.getString("selected");

		   for (int i = 0; i < options.size(); ++i) {
			   String option = options.get(i);
			   int imageId = 0;
			   // When the images array is missing or shorter than the options, the remaining
			   // buttons get image id 0.
			   if (i < images.length) imageId = images[i];
			   MyImageTextButton lineButton = new MyImageTextButton(ctx);
			   lineButton.setLayoutParams(param);
			   // The tag joins the index and the text with an underscore, and the listener splits
			   // at the first underscore, so the text may itself contain one. For example, index 3
			   // and option "a_b" give the tag "3_a_b", which reads back as index 3 and text
			   // "a_b".
			   lineButton.setTag(i + "_" + option);
			   lineButton.setText(option);
			   lineButton.setImageLeft(imageId);
			   if (option.equals(selected)) {
			   	lineButton.setSelected(true);
			   	initialSelectedItem = lineButton;
			   }
			   lineButton.setTextSize(largeLetters ? 24 : 18);
			   lineButton.setOnClickListener(v -> {
				   String tag = v.getTag().toString();
				   int index = tag.indexOf("_");
				   int selectedIndex = F.toIntSafe(tag.substring(0, index));
				   String buttonTag = tag.substring(index + 1);
				   Intent intent = getIntent();
				   intent.putExtra("selected", buttonTag);
				   intent.putExtra("selected_index", selectedIndex);
				   setResult(Activity.RESULT_OK, intent);
				   finish();
			   });
			   llMain.addView(lineButton);
		   }
		   if (initialSelectedItem != null)
			   llMain.requestChildFocus(initialSelectedItem, initialSelectedItem);
	   }
   	}

	@Override
	public void onBackPressed() {
		Intent intent = getIntent();
		intent.putExtra("selected", "");
		intent.putExtra("selected_index", -1);
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}
}
