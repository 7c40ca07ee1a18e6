/*
 * Shows the edited image whose file path arrives in the "uri" intent extra, and offers sharing,
 * navigation, a rating panel and a watermark-removal flow. onCreate sets up the ads, wires every
 * button and rating view to onClick, and picks which bottom panel to show. onClick then dispatches
 * by view id. Sharing wraps the file in a FileProvider content URI on a worker thread, and when
 * its progress dialog closes an interstitial ad is shown or requested. Removing the watermark
 * needs a finished rewarded video, whose callback runs saveBitmap to overwrite the same file with
 * AddBackgroundActivity.withoutwatermark and refresh the preview.
 */
package com.dalsarix.cutpastephoto;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.inhouse.adslibrary.Ads_init;
import com.inhouse.adslibrary.MoreAppAd;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.VideoListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The activity is its own click listener: onCreate registers it on each button and rating view,
 * and onClick tells them apart by view id.
 */
public class ShareImageActivity extends AppCompatActivity implements View.OnClickListener {

    RelativeLayout bannerAdContainer;
    com.facebook.ads.AdView mAdView;
    com.facebook.ads.InterstitialAd mInterstitialAd;

    private ImageView imageView;
    /**
     * Parsed from the "uri" extra in onCreate. Its path is both the file that sharing sends and
     * the file that saveBitmap overwrites, so it must name a local file path.
     */
    private Uri phototUri = null;
    /**
     * Assigned on saveBitmap's worker thread and read back in the progress dialog's dismiss
     * listener to decode the image just written.
     */
    File pictureFile;
    /**
     * Value of the "way" extra. "Gallery" hides the watermark button, and onCreate calls equals on
     * it, so the caller must always supply this extra.
     */
    String wayStr;

    /**
     * Request code for both the email and store launches; onActivityResult uses it to hide the
     * feedback panel on return.
     */
    private static final int OPEN_HELP_ACITIVITY = 2299;

    SharedPreferences preferences;
    RelativeLayout btn_remowatermark;

    TextView txt_loading;
    /**
     * Index 0, 1 and 2 hold the bad, good and excellent views in that order, in all three arrays;
     * the rating cases in onClick depend on this order.
     */
    View ImageArr[] = new View[3];
    RelativeLayout LayArr[] = new RelativeLayout[3];
    TextView TextArr[] = new TextView[3];
    LinearLayout lay_helpFeedback, lay_instructions;

    /**
     * Stays null until initRewardedVideoAd runs; the watch-ad button re-creates it if it is still
     * null.
     */
    private StartAppAd startAppAd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_image1);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        bannerAdContainer = findViewById(R.id.bannerAdContainer);
        txt_loading = findViewById(R.id.txt_loading);


        //Banner
        mAdView = new com.facebook.ads.AdView(ShareImageActivity.this, getResources().getString(R.string.banner_ad_unit_id), com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        // On a load error the whole banner container is hidden. Only a successful load hides the
        // loading label, so the label stays visible until an ad arrives.
        mAdView.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                // Ad error callback
                bannerAdContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                txt_loading.setVisibility(View.GONE);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        bannerAdContainer.addView(mAdView);
        mAdView.loadAd();


        // When offline, the container is hidden at once instead of waiting for the load error
        // callback.
        if (!isNetworkAvailable()) {
            bannerAdContainer.setVisibility(View.GONE);
        }


        //FaceBook InterstitialAd
        mInterstitialAd = new InterstitialAd(this, getResources().getString(R.string.interstitial_ad_unit_id));
        // Loaded up front so it may already be ready when the share progress dialog closes.
        loadingInterstitialAd();

        //StartApp InterstitialAd
        StartAppAd.disableAutoInterstitial();

        //Remove StartApp SplashAd
        StartAppAd.disableSplash();

        //StartApp Rewarded Video
        initRewardedVideoAd();
        // Requested early so the watch-ad button can play the video straight away if it has
        // loaded.
        loadRewardedVideoAd();


        //moreAppAd
        MoreAppAd moreAppAd = findViewById(R.id.moreAppAd);
        // Reuses the more-apps data if it is already loaded; otherwise it requests it with this
        // package name.
        if (Ads_init.isMoreAppsLoaded()) {
            moreAppAd.load(getResources().getString(R.string.dev_name));
        } else {
            moreAppAd.requestandload(getPackageName(), getResources().getString(R.string.dev_name));
        }

        // These are static members of MoreAppAd, so the colours set here are shared state rather
        // than settings on this screen's view alone.
        MoreAppAd.otherapps.setBackgroundColor((getResources().getColor(R.color.colorFooter)));
        MoreAppAd.otherapps.setTextColor((getResources().getColor(R.color.colorWhite)));
        MoreAppAd.settextcolor(getResources().getColor(R.color.colorWhite));


        imageView = findViewById(R.id.main_img);
        phototUri = Uri.parse(getIntent().getStringExtra("uri"));
        wayStr = getIntent().getStringExtra("way");

        imageView.setImageURI(phototUri);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_home).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_more).setOnClickListener(this);

        btn_remowatermark = (RelativeLayout) findViewById(R.id.btn_remowatermark);
        btn_remowatermark.setOnClickListener(this);

        // An image that came from the gallery gets no watermark-removal button.
        if (wayStr.equals("Gallery")) {
            btn_remowatermark.setVisibility(View.GONE);
        }

        findViewById(R.id.lay_good).setOnClickListener(this);
        findViewById(R.id.lay_bad).setOnClickListener(this);
        findViewById(R.id.lay_excellent).setOnClickListener(this);

        findViewById(R.id.lay_good_Hide).setOnClickListener(this);
        findViewById(R.id.lay_bad_Hide).setOnClickListener(this);
        findViewById(R.id.lay_excellent_Hide).setOnClickListener(this);

        findViewById(R.id.lay_TabBad).setOnClickListener(this);
        findViewById(R.id.lay_TabGood).setOnClickListener(this);
        findViewById(R.id.lay_TabExcelent).setOnClickListener(this);


        // Filled in the bad, good, excellent order that setTextSelected and setLayoutSelected walk
        // through.
        ImageArr[0] = findViewById(R.id.img_b);
        ImageArr[1] = findViewById(R.id.img_g);
        ImageArr[2] = findViewById(R.id.img_e);

        TextArr[0] = (TextView) findViewById(R.id.txt_b);
        TextArr[1] = (TextView) findViewById(R.id.txt_g);
        TextArr[2] = (TextView) findViewById(R.id.txt_e);

        LayArr[0] = findViewById(R.id.lay_UseBad);
        LayArr[1] = findViewById(R.id.lay_UseGood);
        LayArr[2] = findViewById(R.id.lay_UseExcellent);

        LayArr[0].setOnClickListener(this);
        LayArr[1].setOnClickListener(this);
        LayArr[2].setOnClickListener(this);


        lay_helpFeedback = (LinearLayout) findViewById(R.id.lay_helpFeedback);
        lay_instructions = (LinearLayout) findViewById(R.id.lay_instructions);

        // "feedBack" becomes true once any feedback tab is tapped, so on later visits the
        // more-apps panel replaces the feedback panel.
        if (preferences.getBoolean("feedBack", false)) {
            lay_helpFeedback.setVisibility(View.GONE);
            findViewById(R.id.moreAppAdrel).setVisibility(View.VISIBLE);
        } else {
            lay_helpFeedback.setVisibility(View.VISIBLE);
            findViewById(R.id.moreAppAdrel).setVisibility(View.GONE);
        }

    }


    //StartApp Rewarded Video
    private void initRewardedVideoAd() {
        // Create StartAppAd object
        startAppAd = new StartAppAd(this);
        // Set video listener in order to get callbacks when video is completed
        startAppAd.setVideoListener(new VideoListener() {
            // A completed video is the only path to saveBitmap. Another video is loaded right
            // after, so the button works again.
            @Override
            public void onVideoCompleted() {
                saveBitmap();
                loadRewardedVideoAd();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Releases the banner and closes the video ad before leaving. mAdView is set to null so
        // that onDestroy's null check skips a second destroy. Any failure is reported, and back
        // navigation still goes ahead.
        try {
            if (mAdView != null) {
                mAdView.destroy();
                mAdView = null;
            }

            if (startAppAd != null) {
                startAppAd.close();
            }
        } catch (Exception e) {
            CrashlyticsTracker.report(e, "Exception");
            e.printStackTrace();
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // SINGLE_TOP with CLEAR_TOP returns to an existing MainActivity and drops the
            // activities above it, instead of stacking a new copy.
            case R.id.btn_home:
            case R.id.txt_home: {
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            }

            case R.id.btn_back:
            case R.id.txt_back: {
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            }
            case R.id.btn_share: {

                // An indeterminate dialog that cannot be cancelled. The worker thread dismisses it
                // after sharing whether or not sharing succeeded, and that dismissal fires the ad
                // listener below.
                final ProgressDialog ringProgressDialog = ProgressDialog.show(ShareImageActivity.this, "", getString(R.string.plzwait), true);
                ringProgressDialog.setCancelable(false);

                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            // The shared file is the one at the URI's path, exposed as a content
                            // URI under the "<package>.provider" authority.
                            File shareFile = new File(phototUri.getPath());
                            intent.setType("image/*");
                            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                            String sAux = getResources().getString(R.string.sharetext) + " " + getResources().getString(R.string.app_name) + ". " + getResources().getString(R.string.sharetext1) + "\n\n";
                            intent.putExtra(Intent.EXTRA_TEXT, sAux + "https://play.google.com/store/apps/details?id=" + getPackageName());

                            Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                                    getApplicationContext().getPackageName() + ".provider", shareFile);

                            // Grants read and write access to every activity that can handle the
                            // send intent, since other apps cannot open the content URI without a
                            // grant.
                            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            intent.putExtra(Intent.EXTRA_STREAM, photoURI);
                            startActivity(Intent.createChooser(intent, getResources().getString(R.string.shareusing)));

                        } catch (Exception e) {
                            CrashlyticsTracker.report(e, "Exception");
                        }
                        ringProgressDialog.dismiss();
                    }
                }).start();

                // Ads are tried in order: the loaded Facebook interstitial, then the in-house one
                // if loaded, else an in-house load is started for a later share.
                ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mInterstitialAd.isAdLoaded()) {
                            mInterstitialAd.show();
                        } else {
                            if (Ads_init.isLoaded()) {
                                Ads_init.showInterstitialAd(getApplicationContext(), getPackageName(), getResources().getString(R.string.dev_name));
                            } else {
                                Ads_init ads_init = new Ads_init(getApplicationContext(), getPackageName(), getResources().getString(R.string.dev_name));
                                ads_init.loadInterstitialAds();
                            }
                        }
                    }
                });

                break;
            }

            case R.id.btn_more: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
                startActivity(intent);
                break;
            }


            // The chosen face gets its "_2" drawable and the others their plain ones. The matching
            // label is then highlighted and only that face's layout is shown.
            case R.id.lay_good:
            case R.id.lay_good_Hide: {
                lay_instructions.setVisibility(View.GONE);
                ImageArr[0].setBackgroundResource(R.drawable.bad);
                ImageArr[1].setBackgroundResource(R.drawable.good_2);
                ImageArr[2].setBackgroundResource(R.drawable.excellent);
                setTextSelected(R.id.txt_g);
                setLayoutSelected(R.id.lay_UseGood);
                break;
            }

            case R.id.lay_bad:
            case R.id.lay_bad_Hide: {
                lay_instructions.setVisibility(View.GONE);
                ImageArr[0].setBackgroundResource(R.drawable.bad_2);
                ImageArr[1].setBackgroundResource(R.drawable.good);
                ImageArr[2].setBackgroundResource(R.drawable.excellent);
                setTextSelected(R.id.txt_b);
                setLayoutSelected(R.id.lay_UseBad);
                break;
            }


            case R.id.lay_excellent:
            case R.id.lay_excellent_Hide: {
                lay_instructions.setVisibility(View.GONE);
                ImageArr[0].setBackgroundResource(R.drawable.bad);
                ImageArr[1].setBackgroundResource(R.drawable.good);
                ImageArr[2].setBackgroundResource(R.drawable.excellent_2);
                setTextSelected(R.id.txt_e);
                setLayoutSelected(R.id.lay_UseExcellent);
                break;
            }


            // commit writes the flag synchronously, so it is stored before the email app takes
            // over. The good tab repeats this.
            case R.id.lay_TabBad: {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("feedBack", true);
                editor.commit();
                sendEmail();
                break;
            }

            case R.id.lay_TabGood: {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("feedBack", true);
                editor.commit();
                sendEmail();
                break;
            }


            // Opens the store listing for a result, so returning runs onActivityResult and hides
            // the feedback panel.
            case R.id.lay_TabExcelent: {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("feedBack", true);
                editor.commit();

                String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent intent1 = new Intent(Intent.ACTION_VIEW);
                intent1.setData(Uri.parse(url));
                startActivityForResult(intent1, OPEN_HELP_ACITIVITY);
                break;
            }

            case R.id.btn_remowatermark: {

                remove_watermork_dialog();
                break;
            }

        }

    }

    private void sendEmail() {
        // Joins the app name with a fixed version text; an app name "X" gives "X V1.4 8".
        String subject = getResources().getString(R.string.app_name) + " V1.4 " + 8;
        String body = getResources().getString(R.string.email_msg);
        String email = "support@feedback.example";
        String carbonCopyEmail = "";
        // With an empty cc the URI reads "mailto:<address>?cc=&subject=…&body=…". Uri.encode keeps
        // spaces and symbols in the subject and body from breaking the query.
        String mailTo = "mailto:" + email +
                "?cc=" + carbonCopyEmail +
                "&subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode(body);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse(mailTo));

        try {
            startActivityForResult(emailIntent, OPEN_HELP_ACITIVITY);
        } catch (ActivityNotFoundException e) {
            CrashlyticsTracker.report(e, "Exception");
            Toast.makeText(this, getResources().getString(R.string.email_error), Toast.LENGTH_SHORT).show();
        }
    }


    //Load Facebook InterstitialAd
    private void loadingInterstitialAd() {
        mInterstitialAd.loadAd();
    }


    /**
     * Colours green the TextView whose id matches and colours the rest white. An id that matches
     * none leaves all three white.
     */
    public void setTextSelected(int id) {

        for (int i = 0; i < TextArr.length; i++) {
            if (TextArr[i].getId() == id) {
                TextArr[i].setTextColor(ContextCompat.getColor(this, R.color.green1));
            } else {
                TextArr[i].setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            }
        }
    }

    /**
     * Shows only the layout whose id matches; with no match all three are hidden.
     */
    public void setLayoutSelected(int id) {

        for (int i = 0; i < LayArr.length; i++) {
            if (LayArr[i].getId() == id) {
                LayArr[i].setVisibility(View.VISIBLE);
            } else {
                LayArr[i].setVisibility(View.GONE);
            }
        }
    }


    /**
     * Returns true only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * "No thanks" only closes the dialog. "Watch" plays the rewarded video if it is ready,
     * otherwise it requests one and explains why nothing played.
     */
    public void remove_watermork_dialog() {


        final Dialog dialog = new Dialog(ShareImageActivity.this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        dialog.setContentView(R.layout.rw_watchad_dialog);

        Button no_thanks = (Button) dialog.findViewById(R.id.no_thanks);
        no_thanks.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button watch_ad = (Button) dialog.findViewById(R.id.watch_ad);
        watch_ad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // If the ad object is missing, it is created before loading. Either way the user
                // sees the no-ad or no-internet notice instead of a video.
                if (startAppAd != null) {
                    if (startAppAd.isReady()) {
                        startAppAd.showAd();
                    } else {
                        loadRewardedVideoAd();
                        shownointernetDialog();
                    }
                } else {
                    initRewardedVideoAd();
                    loadRewardedVideoAd();
                    shownointernetDialog();
                }
            }
        });

        dialog.show();
    }

    /**
     * When online the message says no ad is available; when offline it asks the user to check the
     * connection. The yes button is hidden, leaving a single OK that dismisses.
     */
    private void shownointernetDialog() {

        final Dialog alertDialog = new Dialog(ShareImageActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        alertDialog.setContentView(R.layout.exitalert_dialog);
        alertDialog.setCancelable(true);

        TextView header = alertDialog.findViewById(R.id.header_text);
        TextView msg = alertDialog.findViewById(R.id.msg);
        TextView yes = alertDialog.findViewById(R.id.yes);
        TextView no = alertDialog.findViewById(R.id.no);

        final Resources res = getResources();
        if (isNetworkAvailable()) {
            header.setText(getResources().getString(R.string.no_ads));
            msg.setText(getResources().getString(R.string.no_ads_msg));
        } else {
            header.setText(res.getString(R.string.title_error));
            msg.setText(getResources().getString(R.string.check_internet));
        }

        no.setText(res.getString(R.string.ok));
        yes.setVisibility(View.GONE);

        no.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * The progress dialog is shown on the UI thread. The worker writes the file and dismisses it,
     * and the dismiss listener then decodes the result back on the UI thread.
     */
    private void saveBitmap() {
        final ProgressDialog pd = new ProgressDialog(ShareImageActivity.this);
        pd.setMessage(getResources().getString(R.string.plzwait));
        pd.setCancelable(false);
        pd.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Overwrites the file that the share button sends, so later shares send the
                    // watermark-free image.
                    pictureFile = new File(phototUri.getPath());
                    try {
                        if (!pictureFile.exists()) {
                            pictureFile.createNewFile();
                        }
                        FileOutputStream out = new FileOutputStream(pictureFile);
                        try {
                            // PNG is lossless, so the quality argument of 100 has no effect on the
                            // output.
                            AddBackgroundActivity.withoutwatermark.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                        } finally {
                            out.close();
                        }
                        // Asks the media scanner to re-index the rewritten file so gallery apps
                        // see the new content.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(pictureFile)));
                    } catch (Exception e) {
                        CrashlyticsTracker.report(e, "Exception");
                        e.printStackTrace();
                    }
                    // Keeps the dialog up for at least a second after the write before it is
                    // dismissed.
                    Thread.sleep(1000);

                } catch (Exception e) {
                    CrashlyticsTracker.report(e, "Exception");
                }

                pd.dismiss();
            }
        }).start();

        pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // inSampleSize 2 halves each dimension, so a 2000×1600 file decodes to 1000×800
                // and uses about a quarter of the memory.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inSampleSize = 2;
                Bitmap bitmap = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(),
                        options);
                // A failed write leaves no image to decode.
                if (bitmap == null)
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_while_saving), Toast.LENGTH_SHORT).show();
                else
                    imageView.setImageBitmap(bitmap);

            }
        });

    }

    /**
     * resultCode is ignored, so returning from email or the store hides the feedback panel even
     * when the user backed out.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // returning from Email or GooglePlay
        if (requestCode == OPEN_HELP_ACITIVITY) {
            lay_helpFeedback.setVisibility(View.GONE);
            findViewById(R.id.moreAppAdrel).setVisibility(View.VISIBLE);
        }
    }

    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }


    @Override
    protected void onDestroy() {
        // Null checks skip what onBackPressed already released. Both fields are then nulled so the
        // release runs only once.
        try {
            if (mAdView != null) {
                mAdView.destroy();
                mAdView = null;
            }

            if (mInterstitialAd != null) {
                mInterstitialAd.destroy();
                mInterstitialAd = null;
            }

        } catch (Exception e) {
            CrashlyticsTracker.report(e, "Exception");
            e.printStackTrace();
        }
        super.onDestroy();
    }


    //StartApp Rewarded Video
    private void loadRewardedVideoAd() {
        // Needs startAppAd to be non-null; every call in this class comes after
        // initRewardedVideoAd.
        startAppAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO);
    }

}
