/*
 * Loads OpenCV, lets the user pick an image through a chooser, and starts CropActivity with the
 * picked image's Uri as its data.
 */
package com.dalsarix.cutpastephoto;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import org.opencv.android.OpenCVLoader;

/**
 * The start: loads OpenCV, picks a photo and hands it to CropActivity.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Only has to match between the request and the check in onActivityResult.
     */
    private static final int REQUEST_GALLERY = 764;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (!OpenCVLoader.initDebug()) {
            // A failed load is only logged, and the activity carries on.
            Log.e("MainActivity", "OpenCV could not be loaded");
        }

        findViewById(R.id.btn_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent();
                photoPickerIntent.setType("image/*");
                photoPickerIntent.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(photoPickerIntent, getResources().getString(R.string.select_picture)), REQUEST_GALLERY);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without data, starts nothing.
        if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK && data != null) {
            Intent intent = new Intent(MainActivity.this, CropActivity.class);
            intent.setData(data.getData());
            startActivity(intent);
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        }
    }
}
