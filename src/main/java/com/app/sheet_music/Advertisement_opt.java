package com.app.sheet_music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

//Offers the user the choice of watching an ad or going straight on to MainActivity.
public class Advertisement_opt extends Activity {

    private static Activity latestInstance = null; //Static so that adClosed can reach the current activity

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        latestInstance = this;
        setContentView(R.layout.activity_advertisement_opt);

        Button watch_ad_button = findViewById(R.id.next_level_button);

        watch_ad_button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                MyApplication.showAd(Advertisement_opt.this);
            }
        });
        Button continue_button = findViewById(R.id.next_level_button2);

        continue_button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                nextActivity();
            }
        });
    }

    //Advances to the next activity, in this case MainActivity.
    private void nextActivity() {
        Intent nextActivity = new Intent(Advertisement_opt.this, MainActivity.class);
        startActivity(nextActivity);
        finish();
        latestInstance = null;
    }

    //Called when the ad is closed or could not be shown.
    public static void adClosed(boolean success) {
        if(latestInstance == null) //The offer screen has already been left, so there is nothing to move on from
            return;
        if(success)
            Toast.makeText(latestInstance, "Thank you!", Toast.LENGTH_SHORT).show();
        Intent nextActivity = new Intent(latestInstance, MainActivity.class);
        latestInstance.startActivity(nextActivity);
        latestInstance.finish();
        latestInstance = null;
    }

    @Override
    public void onBackPressed() { //Code here will execute if the user presses the back button on their device
        super.onBackPressed();
        latestInstance = null;
    }
}
