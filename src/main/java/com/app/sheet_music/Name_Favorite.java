/*
 * Lets the user name a new favorite: the text field starts with the static title, and OK stores
 * the text as "favN" and chosen_Uri as "fUriN" in the favorites store, where N is the static n.
 * Both buttons then start MainActivity, which rebuilds its list.
 */
package com.app.sheet_music;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class Name_Favorite extends Activity{

	/**
	 * Set by MainActivity.saveFavorite before this activity starts.
	 */
	public static String chosen_Uri;
	public static String title = "";
	public static int n = 0;
	private EditText my_text;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.name_favorite);

		my_text = findViewById(R.id.favEditText);
		my_text.setText(title);

		Button ok_Button = findViewById(R.id.fav_ok_button);
		ok_Button.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			return_to_Main(true);
		}});

		Button cancel_Button = findViewById(R.id.fav_cancel_button);
		cancel_Button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				return_to_Main(false);
			}});
	}
	private void return_to_Main(boolean save) {
		if(save) {
			String name = my_text.getText().toString();

			SharedPreferences p = getSharedPreferences("favorites", MODE_PRIVATE);
			SharedPreferences.Editor ed = p.edit();
            ed.putString("fav" + n, name);
			ed.putString("fUri" + n, chosen_Uri);
			// commit stores the pair before MainActivity reads the store again.
			ed.commit();
		}
		Intent i_Main = new Intent(Name_Favorite.this, MainActivity.class);
		startActivity(i_Main);
		finish();
	}
}
