/*
 * Ranks the people who interact with the signed-in user's Facebook account: each like or comment
 * on one of the user's posts, and each photo in the user's photos edge, earns its author one
 * point. refreshFeed chains asynchronous Graph API calls through fetchPage and fetchAllPages to
 * fill fetchedPhotos and fetchedPosts. A shared pendingRequests counter decides when
 * buildRankedList may turn them into usersById, sort userIds and refill listAdapter. In parallel,
 * onResume binds the Play billing service and polls connectToStore every ten seconds to load
 * subscription prices and sync a paid flag with the app's server, while showStorePopup and
 * onActivityResult start purchases and report them. The splash, login, main, about and dim layouts
 * all live in one content view and are switched only by visibility.
 */
package com.it7.toplikers;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ranking data and the refresh bookkeeping are instance fields shared by the asynchronous
 * callbacks below, so a refresh reads and writes them in place rather than passing results along.
 */
public class MainActivity extends Activity {

    /**
     * Same object as this, assigned in onCreate and handed to AppUtils, the billing service calls
     * and dialogs.
     */
    private Activity activity;
    /**
     * Loaded once in onCreate and shown by connectToStore only after billing works and the stored
     * profilePaid flag is 0.
     */
    private InterstitialAd interstitialAd;
    private LikerAdapter listAdapter;
    /**
     * Receives every activity result except request code 1001, so the login button's
     * FacebookCallback can fire.
     */
    CallbackManager callbackManager;
    AccessTokenTracker accessTokenTracker;
    /**
     * True only during the two seconds after a first back press; a second press inside that window
     * leaves the activity.
     */
    boolean backPressedOnce;
    /**
     * photos and posts are what buildRankedList reads, while fetchedPhotos and fetchedPosts are
     * the accumulators that paging appends into. posts takes the fetchedPosts array only once
     * every per-post likes and comments chain has finished.
     */
    JSONArray photos = new JSONArray(), posts = new JSONArray(), fetchedPosts = new JSONArray(), fetchedPhotos = new JSONArray();
    /**
     * Maps a user id to an object holding id, points as a decimal string, image URL, name and a
     * timeline array of {time, type} items, where type is "like", "comment" or "tag".
     */
    JSONObject usersById = new JSONObject();
    /**
     * Distinct user ids in the order buildRankedList first meets them; afterwards sorted by
     * points, highest first, and used as the display order.
     */
    ArrayList<String> userIds = new ArrayList<>();
    /**
     * Number of posts whose likes and comments requests have finished; a refresh ends when it
     * equals fetchedPosts.length().
     */
    int pendingRequests = 0;
    /**
     * Keeps setEmptyView from running more than once, and only after the first list build.
     */
    boolean emptyViewSet = false;
    /**
     * Non-null only from the start of refreshFeed until buildRankedList dismisses it.
     */
    ProgressDialog progressDialog = null;

    /**
     * Keeps the splash screen for 2000 ms, then swaps it for the login layout. The Handler uses
     * the main looper, so the view changes run on the UI thread.
     */
    private void showLoginAfterDelay() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout splashLayout = (LinearLayout) findViewById(R.id.splash_layout);
                RelativeLayout loginLayout = (RelativeLayout) findViewById(R.id.login_layout);
                splashLayout.setVisibility(View.GONE);
                loginLayout.setVisibility(View.VISIBLE);
            }
        }, 2000);
    }

    /**
     * Starts the user info upload at once, then after 2000 ms replaces the splash with the main
     * layout and starts the first refresh. Used both at startup with a valid token and after a
     * successful login.
     */
    private void showMainAfterDelay() {
        fetchUserInfo();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout splashLayout = (LinearLayout) findViewById(R.id.splash_layout);
                LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
                splashLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
                refreshFeed();
            }
        }, 2000);
    }

    /**
     * Besides showing the login screen, this closes the about panel and restores the list and its
     * buttons, so the next login lands on the list view.
     */
    private void showLoggedOutLayout() {
        LinearLayout splashLayout = (LinearLayout) findViewById(R.id.splash_layout);
        RelativeLayout loginLayout = (RelativeLayout) findViewById(R.id.login_layout);
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout), aboutLayout = (LinearLayout) findViewById(R.id.about_layout);
        ListView mainListView = (ListView) findViewById(R.id.main_listview);
        Button mainRefresh = (Button) findViewById(R.id.main_refresh), mainAbout = (Button) findViewById(R.id.main_about);
        splashLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.GONE);
        loginLayout.setVisibility(View.VISIBLE);
        aboutLayout.setVisibility(View.GONE);
        mainListView.setVisibility(View.VISIBLE);
        mainRefresh.setVisibility(View.VISIBLE);
        mainAbout.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing without a current token. Otherwise it reads the profile fields of "me" from the
     * Graph API and, once that completes, posts the raw response to the app server's
     * setUserInfo.php.
     */
    private void fetchUserInfo() {
        if (AccessToken.getCurrentAccessToken() != null) {
            Bundle requestParameters = new Bundle();
            requestParameters.putString("fields", "id,name,email,first_name,gender,middle_name,last_name,timezone");
            new GraphRequest(AccessToken.getCurrentAccessToken(), "me", requestParameters, HttpMethod.GET, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    try {
                        AppUtils.logMessage("setUserInfo - FACEBOOK RESPONSE: " + response.toString());
                        // The hex MD5 of the user id followed by the validation_salt string
                        // resource, sent with fb_id in the same request.
                        final String validation = AppUtils.md5Hex(AccessToken.getCurrentAccessToken().getUserId() + getResources().getString(R.string.validation_salt));
                        final String kURL = AppUtils.serverUrl + "setUserInfo.php";
                        RequestParams params = new RequestParams();
                        params.put("bundle_id", AppUtils.packageName);
                        params.put("bundle_version", AppUtils.versionName);
                        params.put("fb_id", AccessToken.getCurrentAccessToken().getUserId());
                        // Empty string when no devToken has ever been stored in preferences.
                        params.put("dev_token", AppUtils.preferences.getString("devToken", ""));
                        // The whole Graph response body for "me", sent as JSON text; any exception
                        // in this block is only printed, so nothing is posted.
                        params.put("info", response.getJSONObject().toString());
                        params.put("validation", validation);
                        AppUtils.logMessage(kURL + " - PARAMS: " + params.toString());
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.setTimeout(10);
                        client.post(kURL, params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                AppUtils.logMessage("setUserInfo - SERVER RESPONSE: " + response.toString());
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                // A failed upload is only printed; nothing retries it.
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                throwable.printStackTrace();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).executeAsync();
        }
    }

    /**
     * Empties the arrays buildRankedList reads, so a refresh whose photos request fails builds an
     * empty list instead of showing stale rankings.
     */
    private void reset ( ) {
        photos = new JSONArray();
        posts = new JSONArray();
    }

    /**
     * Runs the whole refresh as a chain: photos first, then the list of posts, then likes and
     * comments for each post. Every path ends in buildRankedList, which also dismisses the
     * progress dialog.
     */
    private void refreshFeed () {


        reset();
        // The dialog is built on the UI thread and cannot be cancelled, so it stays up until
        // buildRankedList dismisses it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(MainActivity.this, ProgressDialog.THEME_HOLO_DARK);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getResources().getString(R.string.refreshing));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setProgress(0);
                progressDialog.show();
            }
        });
        // The counter and accumulators are reset before any request starts, so counts and posts
        // from an earlier refresh are not mixed into this one.
        pendingRequests = 0;
        fetchedPosts = new JSONArray();
        fetchedPhotos = new JSONArray();
        Bundle requestParameters = new Bundle();
        // The uploader's id, large picture and name feed the photo points, and created_time
        // becomes the "tag" timeline time.
        requestParameters.putString("fields", "id,from{id,picture.type(large),name},created_time");
        // Posts are requested only after photos succeed. A photos error ranks with the empty
        // arrays left by reset.
        fetchPage("me/photos", requestParameters, fetchedPhotos, new ResultCallback() {
            @Override
            public void onError(final String error) {
                buildRankedList();
            }

            @Override
            public void onSuccess(final JSONArray result) {
                // Photos are kept at once; posts stays empty until all per-post requests finish.
                photos = result;
                Bundle postsParameters = new Bundle();
                // With fields=posts the posts arrive nested under a "posts" key of "me", which is
                // why fetchAllPages is given the field name "posts".
                postsParameters.putString("fields", "posts");
                fetchAllPages("me", postsParameters, "posts", fetchedPosts, new ResultCallback() {
                    @Override
                    public void onError(final String error) {
                        buildRankedList();
                    }

                    @Override
                    public void onSuccess(final JSONArray result) {

                        // without posts no per-post request would ever finish the refresh
                        if (fetchedPosts.length() == 0) {
                            // Publishes the empty posts list so buildRankedList ranks photo
                            // uploaders only.
                            posts = fetchedPosts;
                            buildRankedList();
                        }

                        // One likes-then-comments chain per post, and each chain must end with
                        // exactly one increment of pendingRequests. With 3 posts, the third
                        // increment triggers buildRankedList.
                        for (int postIndex = 0; postIndex < fetchedPosts.length(); postIndex++) {
                            try {
                                JSONObject postObject = fetchedPosts.getJSONObject(postIndex);
                                // Each post gets its own likes accumulator. finalPostIndex lets
                                // the later callbacks write back into the same slot of
                                // fetchedPosts.
                                final JSONArray likes = new JSONArray();
                                final int finalPostIndex = postIndex;
                                Bundle likesParameters = new Bundle();
                                // Likers' ids, large pictures and names, plus the post's
                                // created_time.
                                likesParameters.putString("fields", "likes{id,picture.type(large),name},created_time");
                                fetchAllPages(postObject.getString("id"), likesParameters, "likes", likes, new ResultCallback() {
                                    @Override
                                    public void onError(final String error) {
                                        // A likes failure counts the post as finished, and its
                                        // comments are never requested.
                                        ++pendingRequests;
                                        if (pendingRequests == fetchedPosts.length()) {
                                            posts = fetchedPosts;
                                            buildRankedList();
                                        }
                                    }

                                    @Override
                                    public void onSuccess(final JSONArray result) {

                                        try {

                                            // The post is re-read by index and written back with
                                            // its likes before the comments request is built from
                                            // its id.
                                            JSONObject postObject = fetchedPosts.getJSONObject(finalPostIndex);
                                            postObject.put("likes", result);
                                            fetchedPosts.put(finalPostIndex, postObject);
                                            JSONArray comments = new JSONArray();
                                            Bundle commentsParameters = new Bundle();
                                            // Comment authors come under "from", with each
                                            // comment's own created_time.
                                            commentsParameters.putString("fields", "comments{from{id,picture.type(large),name},created_time}");
                                            fetchAllPages(postObject.getString("id"), commentsParameters, "comments", comments, new ResultCallback() {
                                                @Override
                                                public void onError(final String error) {
                                                    // A comments failure still counts the post as
                                                    // finished, keeping the likes already stored.
                                                    ++pendingRequests;
                                                    if (pendingRequests == fetchedPosts.length()) {
                                                        posts = fetchedPosts;
                                                        buildRankedList();
                                                    }
                                                }

                                                @Override
                                                public void onSuccess(final JSONArray result) {
                                                    try {
                                                        // The count rises before the write, and completion
                                                        // is checked in finally, so a failed write still
                                                        // lets the refresh finish.
                                                        ++pendingRequests;
                                                        JSONObject postObject = fetchedPosts.getJSONObject(finalPostIndex);
                                                        postObject.put("comments", result);
                                                        fetchedPosts.put(finalPostIndex, postObject);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    } finally {
                                                        if (pendingRequests == fetchedPosts.length()) {
                                                            posts = fetchedPosts;
                                                            buildRankedList();
                                                        }
                                                    }
                                                }
                                            });


                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }


                    }
                });
            }
        });
    }

    /**
     * Turns posts and photos into per-user points and timelines, sorts users by points and refills
     * the list adapter. Everything is rebuilt from scratch on each call.
     */
    private void buildRankedList() {

        // Dismissal is posted to the UI thread, so it also works when this runs from a callback on
        // another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });

        // Fresh maps each time, so points do not carry over from an earlier refresh.
        usersById = new JSONObject();
        userIds = new ArrayList<>();

        for (int i = 0; i < posts.length(); i++) {
            try {

                JSONArray likes, comments;
                JSONObject post = posts.getJSONObject(i);

                try {
                    // A post with no "likes" key throws here and skips to its comments.
                    likes = post.getJSONArray("likes");
                    for (int j = 0; j < likes.length(); j++) {
                        try {
                            JSONObject userObject = new JSONObject();
                            JSONArray timeline = new JSONArray();
                            JSONObject like = likes.getJSONObject(j);
                            // Stays "" when a like has no id, so all such likes pool under the key
                            // "".
                            String likeUserId = "";
                            try {
                                likeUserId = like.getString("id");

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Starts at "1" because the lookup throws for a user not yet in
                            // usersById. Otherwise it adds one to the stored value: a user already
                            // at "2" becomes "3".
                            String likeUserPoints = "1";
                            try {
                                likeUserPoints = AppUtils.intToString ( AppUtils.parseIntOrZero( usersById.getJSONObject(likeUserId).getString("points") ) + 1 );
                            } catch (Exception e) {
                                AppUtils.logMessage("NO POINTS FOR : " + likeUserId);
                            }
                            String likeUserImage = "";


                            try {
                                // Picture URL path is picture.data.url. On failure the image stays
                                // "" but the user is still counted.
                                likeUserImage = like.getJSONObject("picture").getJSONObject("data").getString("url");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String likeUserName = "";
                            try {
                                likeUserName = like.getString("name");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }





                            try {
                                JSONObject timelineItem = new JSONObject();
                                // A like's timeline time is the post's created_time, since the
                                // like itself carries no time in the requested fields.
                                timelineItem.put("time", post.getString("created_time"));
                                timelineItem.put("type", "like");
                                try {
                                    // Reuses the user's existing timeline array, so earlier items
                                    // carry over into the replacement object below. For a new user
                                    // it stays the empty array.
                                    timeline = usersById.getJSONObject(likeUserId).getJSONArray("timeline");
                                } catch (Exception e) {
                                }


                                // Putting at index length() appends the item.
                                timeline.put(timeline.length(), timelineItem);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The signed-in user's own likes are not stored, so that user never
                            // appears in the ranking.
                            if ( !AccessToken.getCurrentAccessToken().getUserId().equals(likeUserId) ) {
                                AppUtils.logMessage("likeUserName: " + likeUserName + " - points: " + likeUserPoints);
                                // The whole entry is replaced, so the latest name and image seen
                                // win, while points and timeline carry forward through the values
                                // computed above.
                                userObject.put("id", likeUserId);
                                userObject.put("points", likeUserPoints);
                                userObject.put("image", likeUserImage);
                                userObject.put("name", likeUserName);
                                userObject.put("timeline", timeline);
                                usersById.put(likeUserId, userObject);

                                // The contains check keeps userIds distinct when one user
                                // interacts many times; it is a linear scan.
                                if ( !userIds.contains(likeUserId) )
                                    userIds.add(likeUserId);

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Comments follow the same pattern as likes, but id, name and picture are read
                    // from each comment's "from" object.
                    comments = post.getJSONArray("comments");
                    for (int j = 0; j < comments.length(); j++) {
                        try {
                            String commentUserId = "", commentImageURL = "", commentUserName = "", commentUserPoints = "1";
                            JSONObject userObject = new JSONObject();
                            JSONArray timeline = new JSONArray();
                            JSONObject comment = comments.getJSONObject(j);

                            try {
                                commentUserId = comment.getJSONObject("from").getString("id");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // Same counting as for likes: "1" for a first appearance,
                                // otherwise the stored points plus one.
                                commentUserPoints = AppUtils.intToString ( AppUtils.parseIntOrZero( usersById.getJSONObject(commentUserId).getString("points") ) + 1 );
                            } catch (Exception e) {
                                AppUtils.logMessage("NO POINTS FOR : " + commentUserId);
                            }

                            try {
                                commentImageURL = comment.getJSONObject("from").getJSONObject("picture").getJSONObject("data").getString("url");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                commentUserName = comment.getJSONObject("from").getString("name");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                JSONObject timelineItem = new JSONObject();
                                // Unlike a like, a comment contributes its own created_time.
                                timelineItem.put("time", comment.getString("created_time"));
                                timelineItem.put("type", "comment");
                                try {
                                    timeline = usersById.getJSONObject(commentUserId).getJSONArray("timeline");
                                } catch (Exception e) {
                                }


                                timeline.put(timeline.length(), timelineItem);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Own comments are skipped, as with likes.
                            if ( !AccessToken.getCurrentAccessToken().getUserId().equals(commentUserId) ) {
                                AppUtils.logMessage("commentUserName: " + commentUserName + " - points: " + commentUserPoints);
                                userObject.put("id", commentUserId);
                                userObject.put("points", commentUserPoints);
                                userObject.put("image", commentImageURL);
                                userObject.put("name", commentUserName);
                                userObject.put("timeline", timeline);
                                usersById.put(commentUserId, userObject);
                                if ( !userIds.contains(commentUserId) )
                                    userIds.add(commentUserId);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Each photo gives one point to its uploader under "from", with a "tag" timeline item at
        // the photo's created_time.
        for (int i = 0; i < photos.length(); i++) {
            try {

                String photoUserId = "", photoImageURL = "", photoUserName = "", photoUserPoints = "1";
                JSONArray timeline = new JSONArray();
                JSONObject photo = photos.getJSONObject(i);
                JSONObject userObject = new JSONObject();

                try {
                    photoUserId = photo.getJSONObject("from").getString("id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Points continue from whatever likes and comments already gave this user. A
                    // user with 2 from posts who uploaded one photo ends at 3.
                    photoUserPoints = AppUtils.intToString( AppUtils.parseIntOrZero( usersById.getJSONObject(photoUserId).getString("points") ) + 1 );
                } catch (Exception e) {
                    AppUtils.logMessage("NO POINTS FOR : " + photoUserId);
                }
                try {
                    photoImageURL = photo.getJSONObject("from").getJSONObject("picture").getJSONObject("data").getString("url");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    photoUserName = photo.getJSONObject("from").getString("name");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject timelineItem = new JSONObject();
                    timelineItem.put("time", photo.getString("created_time"));
                    timelineItem.put("type", "tag");
                    try {
                        timeline = usersById.getJSONObject(photoUserId).getJSONArray("timeline");
                    } catch (Exception e) {
                    }


                    timeline.put(timeline.length(), timelineItem);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Photos uploaded by the signed-in user are not counted.
                if ( !AccessToken.getCurrentAccessToken().getUserId().equals(photoUserId) ) {
                    AppUtils.logMessage("photoUserName: " + photoUserName + " - points: " + photoUserPoints);
                    userObject.put("id", photoUserId);
                    userObject.put("points", photoUserPoints);
                    userObject.put("image", photoImageURL);
                    userObject.put("name", photoUserName);
                    userObject.put("timeline", timeline);
                    usersById.put(photoUserId, userObject);
                    if ( !userIds.contains(photoUserId) )
                        userIds.add(photoUserId);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // sort users by points
        Collections.sort(userIds, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Descending by points. Collections.sort is stable, so ties keep first-seen order:
                // A=3, B=5, C=3 sorts to B, A, C.
                try {

                    int pointsA = AppUtils.parseIntOrZero(usersById.getJSONObject(a).getString("points"));
                    int pointsB = AppUtils.parseIntOrZero(usersById.getJSONObject(b).getString("points"));
                    if (pointsA > pointsB) {
                        return -1;
                    } else if (pointsA < pointsB) {
                        return 1;
                    } else {
                        return 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });

        // Automatic change notification is off for this adapter, so the clear and the adds below
        // are shown only by the notifyDataSetChanged call after the loop.
        listAdapter.items.clear();
        // compose the list
        for (int i = 0; i < userIds.size(); i++ ) {
            try {
                // Sorts each user's timeline newest first before building the row.
                final JSONArray timeline = usersById.getJSONObject(userIds.get(i)).getJSONArray("timeline");
                ArrayList<Integer> sortedIndexes = new ArrayList<>();
                if ( timeline.length() > 0 ) {
                    // Indexes 0..n-1 are sorted instead of the items, because JSONArray has no
                    // sort.
                    for ( int j = 0 ; j < timeline.length(); j++ )
                        sortedIndexes.add(j, j);
                    // sort the timeline, newest first
                    Collections.sort(sortedIndexes, new Comparator<Integer>() {
                        @Override
                        public int compare(Integer a, Integer b) {
                            try {
                                // Compares the time strings case-insensitively and negates the
                                // result, so later strings come first: "2020-05-01…" sorts before
                                // "2020-04-30…". This is chronological only while all times share
                                // one fixed-width format.
                                int cmp = timeline.getJSONObject(a).getString("time").compareToIgnoreCase(timeline.getJSONObject(b).getString("time"));
                                return -cmp;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return 0;
                        }
                    });
                }
                // Rebuilds the timeline in sorted order and stores it back on the user, replacing
                // the unsorted array.
                JSONArray sortedTimeline = new JSONArray();
                for ( int j = 0 ; j < sortedIndexes.size(); j++ ) {
                    int sortedIndex = sortedIndexes.get(j);
                    sortedTimeline.put(j, timeline.get(sortedIndex));
                }
                usersById.getJSONObject(userIds.get(i)).put("timeline", sortedTimeline);
                // The rank label is the list position plus one with a dot, so the first row reads
                // "1.", and tied users still get different labels.
                listAdapter.items.add(new Liker(usersById.getJSONObject(userIds.get(i)).getString("id"),
                        AppUtils.intToString(i + 1) + ".",
                        usersById.getJSONObject(userIds.get(i)).getString("name"),
                        usersById.getJSONObject(userIds.get(i)).getString("image"),
                        usersById.getJSONObject(userIds.get(i)).getJSONArray("timeline")));
                AppUtils.logMessage(AppUtils.intToString(i + 1) + " - " + usersById.getJSONObject(userIds.get(i)).getString("name") + " - " + usersById.getJSONObject(userIds.get(i)).getString("points"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        listAdapter.notifyDataSetChanged();
        // The empty-list message is attached only after the first build, so it does not show while
        // the first refresh is still running.
        if ( !emptyViewSet) {
            emptyViewSet = true;
            ListView mainListView = (ListView) findViewById(R.id.main_listview);
            TextView mainEmpty = (TextView) findViewById(R.id.main_empty);
            mainListView.setEmptyView(mainEmpty);
        }

    }

    /**
     * Shows the subscription popup only once connectToStore has set billingSupported. Otherwise it
     * shows an error dialog.
     */
    public void showStorePopup() {

        if ( AppUtils.billingSupported ) {

            // Zero offsets from the centre gravity used in showAtLocation.
            int x = 0, y = 0;

            // Show the popup window
            LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
            final RelativeLayout dimLayout = (RelativeLayout) findViewById(R.id.dim_layout);
            final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);

            View popupView;
            // Inflate the store_popup layout
            popupView = inflater.inflate(R.layout.store_popup, null);
            ImageButton storeClose = (ImageButton) popupView.findViewById(R.id.store_close);
            Button product1Price = (Button) popupView.findViewById(R.id.product1_price);
            Button product2Price = (Button) popupView.findViewById(R.id.product2_price);
            Button product3Price = (Button) popupView.findViewById(R.id.product3_price);
            // Creating the PopupWindow
            final PopupWindow popup = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Popup elevation is set only on API 21 and above.
            if (Build.VERSION.SDK_INT >= 21) {
                popup.setElevation(5.0f);
            }
            // Closing hides both the popup and the dim overlay shown with it.
            storeClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    dimLayout.setVisibility(View.GONE);
                }
            });
            // Price strings come from connectToStore's SKU details query.
            product1Price.setText( AppUtils.product1Price );
            product2Price.setText( AppUtils.product2Price );
            product3Price.setText( AppUtils.product3Price );


            // Starts a subscription purchase for product 1 with billing API version 3 and type
            // "subs". The payload "b_pua_<millis>_<0..99999>" is kept in AppUtils.lastMessage, and
            // request code 1001 routes the result to onActivityResult. Any failure is only
            // printed.
            product1Price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        Random random = new Random();
                        // nextInt(100000) yields 0 to 99999.
                        int randomPIN = random.nextInt(100000);
                        AppUtils.lastMessage = "b_pua_" + System.currentTimeMillis() + "_" + randomPIN;
                        Bundle buyIntentBundle = AppUtils.billingService.getBuyIntent(3, activity.getPackageName(),
                                getResources().getString(R.string.product1_sku), "subs", AppUtils.lastMessage);
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
                                0, 0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            });

            // Same purchase flow as product 1, for the product2_sku subscription.
            product2Price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        Random random = new Random();
                        int randomPIN = random.nextInt(100000);
                        AppUtils.lastMessage = "b_pua_" + System.currentTimeMillis() + "_" + randomPIN;
                        Bundle buyIntentBundle = AppUtils.billingService.getBuyIntent(3, activity.getPackageName(),
                                getResources().getString(R.string.product2_sku), "subs", AppUtils.lastMessage);
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
                                0, 0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            });

            // Same purchase flow as product 1, for the product3_sku subscription.
            product3Price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        Random random = new Random();
                        int randomPIN = random.nextInt(100000);
                        AppUtils.lastMessage = "b_pua_" + System.currentTimeMillis() + "_" + randomPIN;
                        Bundle buyIntentBundle = AppUtils.billingService.getBuyIntent(3, activity.getPackageName(),
                                getResources().getString(R.string.product3_sku), "subs", AppUtils.lastMessage);
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
                                0, 0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            });

            // Keep the popup open when touching outside of it
            popup.setOutsideTouchable(false);
            // Set the animation
            popup.setAnimationStyle(R.style.PopupAnimation);
            // Set the location of the window on the screen
            popup.showAtLocation(mainLayout, Gravity.CENTER, x, y);
            // The dim overlay stays visible until the close button hides it together with the
            // popup.
            dimLayout.setVisibility(View.VISIBLE);

        } else {
            // Shown when connectToStore has not yet loaded any price.
            AppUtils.showDialog(activity, getResources().getString(R.string.error), getResources().getString(R.string.store_notready), null);
        }

    }

    /**
     * Hides the store layout; called after a purchase is verified.
     */
    public void hideStoreLayout() {
        LinearLayout storeLayout = (LinearLayout) findViewById(R.id.store_layout);
        storeLayout.setVisibility(View.GONE);
    }

    /**
     * Runs from the scheduled task set up in onResume, off the UI thread, which is why UI work
     * here is posted to the main looper. It needs "subs" billing support, then syncs owned
     * subscriptions with the server and loads prices. billingSupported becomes true once any known
     * SKU is priced, and that stops the polling.
     */
    public void connectToStore() {
        AppUtils.logMessage("connectToStore START");
        try {
            // A response of 0 is the billing API's OK code; any other value is only logged, and
            // the next poll tries again.
            int response = AppUtils.billingService.isBillingSupported(3, activity.getPackageName(),
                    "subs");
            if (response == 0) {
                try {


                    Random random = new Random();
                    int randomPIN = random.nextInt(100000);
                    // Also replaces the payload a buy button stored. onActivityResult compares
                    // against this shared field, so it must not change between a purchase launch
                    // and its result.
                    AppUtils.lastMessage = "b_pua_" + System.currentTimeMillis() + "_" + randomPIN;

                    String continuationToken = "";

                    // VERIFY IF PURCHASE HAS BEEN VERIFIED BY SERVER

                    while (continuationToken != null) {
                        Bundle ownedItems = AppUtils.billingService.getPurchases(3, activity.getPackageName(), "subs", null);
                        AppUtils.logMessage("connectToStore ownedItems: " + ownedItems.toString());
                        int response2 = ownedItems.getInt("RESPONSE_CODE");
                        if ( response2 == 0 ) {
                            ArrayList<String> ownedSkus =
                                    ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String> ownedSkusData =
                                    ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            ArrayList<String> ownedSkusSignatures =
                                    ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                            continuationToken =
                                    ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                            AppUtils.logMessage("connectToStore ownedSkus: " + ownedSkus.toString());
                            AppUtils.logMessage("connectToStore ownedSkusData: " + ownedSkusData.toString());
                            AppUtils.logMessage("connectToStore ownedSkusSignatures: " + ownedSkusSignatures.toString());

                            // With no owned subscriptions, the stored paid flag drops back to 0.
                            if ( ownedSkus.size() == 0 ) {
                                AppUtils.preferencesEditor.putInt("profilePaid", 0);
                                AppUtils.preferencesEditor.apply();
                            }

                            // Each owned purchase's JSON gives productId and purchaseToken, which
                            // are posted to purchaseAndroid.php from the main looper. A malformed
                            // entry is printed and skipped.
                            for ( int i = 0 ; i < ownedSkusData.size() ; i++ ) {
                                try {
                                    String productId, purchaseToken;
                                    JSONObject purchaseObject = new JSONObject(ownedSkusData.get(i));
                                    productId = purchaseObject.getString("productId");
                                    purchaseToken = purchaseObject.getString("purchaseToken");

                                    final String finalProductId = productId;
                                    final String finalPurchaseToken = purchaseToken;
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            final String kURL = AppUtils.serverUrl + "purchaseAndroid.php";
                                            RequestParams params = new RequestParams();
                                            params.put("bundle_id", AppUtils.packageName);
                                            params.put("bundle_version", AppUtils.versionName);
                                            params.put("fb_id", AccessToken.getCurrentAccessToken().getUserId());
                                            params.put("product_id", finalProductId);
                                            params.put("receipt", finalPurchaseToken);
                                            AppUtils.logMessage(kURL + " - PARAMS: " + params.toString());
                                            AsyncHttpClient client = new AsyncHttpClient();
                                            client.setTimeout(10);
                                            client.post(kURL, params, new JsonHttpResponseHandler() {
                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                    try {
                                                        if ( response.getString("result").equals("success") ) {
                                                            // Stores the server's "paid" value. An "expired" of
                                                            // "1" is only logged here; the dialog appears only
                                                            // in onActivityResult.
                                                            AppUtils.preferencesEditor.putInt("profilePaid", response.getJSONObject("content").getInt("paid"));
                                                            AppUtils.preferencesEditor.apply();
                                                            if ( response.getJSONObject("content").getString("expired").equals("1") )
                                                                AppUtils.logMessage("connectToStore Verification EXPIRED");
                                                            else AppUtils.logMessage("connectToStore Verification OK");

                                                            // Redraws the list after the stored paid flag
                                                            // changes.
                                                            listAdapter.notifyDataSetChanged();
                                                        } else AppUtils.logMessage("connectToStore Verification KO");
                                                    } catch (Exception e) {
                                                        AppUtils.logMessage("connectToStore Verification KO");
                                                        AppUtils.logMessage(kURL + " - ERROR: " + e.toString());
                                                    }
                                                }

                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                                    super.onFailure(statusCode, headers, throwable, errorResponse);
                                                    throwable.printStackTrace();
                                                }
                                            });
                                        }
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }


                        } else {
                            continuationToken = null;
                        }

                    }



                    // Queries store details for the three subscription SKUs.
                    ArrayList<String> skuList = new ArrayList<>();
                    skuList.add(getResources().getString(R.string.product1_sku));
                    skuList.add(getResources().getString(R.string.product2_sku));
                    skuList.add(getResources().getString(R.string.product3_sku));
                    Bundle querySkus = new Bundle();
                    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                    try {
                        Bundle skuDetails = AppUtils.billingService.getSkuDetails(3, getPackageName(), "subs", querySkus);
                        int detailsResponse = skuDetails.getInt("RESPONSE_CODE");
                        if (detailsResponse == 0) {
                            ArrayList<String> responseList
                                    = skuDetails.getStringArrayList("DETAILS_LIST");
                            for (String thisResponse : responseList) {
                                JSONObject object = new JSONObject(thisResponse);
                                String sku = object.getString("productId");
                                String price = object.getString("price");
                                String currencyCode = object.getString("price_currency_code");
                                String priceMicros = object.getString("price_amount_micros");
                                // The daily price is the price in micros divided by 1,000,000 and
                                // by the period in days (30, 180 or 365 for products 1, 2 and 3).
                                // For example, 5990000 micros over 30 days gives about 0.1997,
                                // formatted in the store's currency.
                                double microPrice = Double.parseDouble(priceMicros);
                                // Default-locale currency format, switched to the store's currency
                                // code.
                                NumberFormat format = NumberFormat.getCurrencyInstance();
                                format.setCurrency(Currency.getInstance(currencyCode));
                                if (sku.equals(getResources().getString(R.string.product1_sku))) {
                                    AppUtils.product1Price = price;
                                    AppUtils.product1DailyPrice = format.format( ( microPrice / 1000000 ) / 30);
                                } else if (sku.equals(getResources().getString(R.string.product2_sku))) {
                                    AppUtils.product2Price = price;
                                    AppUtils.product2DailyPrice = format.format( ( microPrice / 1000000 ) / 180);
                                } else if (sku.equals(getResources().getString(R.string.product3_sku))) {
                                    AppUtils.product3Price = price;
                                    AppUtils.product3DailyPrice = format.format( ( microPrice / 1000000 ) / 365);
                                } else {
                                    // An unknown SKU is skipped and does not turn billing on.
                                    continue;
                                }
                                // Pricing any one of the three known SKUs is enough to make the
                                // store usable.
                                AppUtils.billingSupported = true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    AppUtils.logMessage("connectToStore END, billingSupported: " + AppUtils.billingSupported);

                    // Once billing works, unpaid users get the interstitial if it has loaded, and
                    // the scheduled polling is cancelled.
                    if ( AppUtils.billingSupported ) {
                        if ( AppUtils.preferences.getInt("profilePaid", 0) == 0 ) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (interstitialAd.isLoaded()) {
                                        interstitialAd.show();
                                    } else {
                                        AppUtils.logMessage("The interstitial wasn't loaded yet.");
                                    }
                                }
                            });
                        }
                        AppUtils.scheduledTask.cancel(true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else AppUtils.logMessage("BILLING UNAVAILABLE: " + response);
        } catch (Exception e) {
            AppUtils.logMessage("BILLING ERROR");
            e.printStackTrace();
        }
    }

    /**
     * Request code 1001 is the purchase flow started by showStorePopup; every other result goes to
     * the Facebook callback manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if ( requestCode == 1001 ) {

            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Only RESULT_OK purchases are reported; a cancelled purchase is ignored.
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    // The developerPayload, kept in a variable named packageName, must equal
                    // AppUtils.lastMessage, or nothing is sent to the server.
                    String packageName = jo.getString("developerPayload");
                    String purchaseToken = jo.getString("purchaseToken");
                    int purchaseTime = jo.getInt("purchaseTime");
                    AppUtils.logMessage("BUY: " + purchaseData );
                    if ( packageName.equals( AppUtils.lastMessage) ) {
                        final String kURL = AppUtils.serverUrl + "purchaseAndroid.php";
                        RequestParams params = new RequestParams();
                        params.put("bundle_id", AppUtils.packageName);
                        params.put("bundle_version", AppUtils.versionName);
                        params.put("fb_id", AccessToken.getCurrentAccessToken().getUserId());
                        params.put("product_id", sku);
                        params.put("receipt", purchaseToken);
                        AppUtils.logMessage(kURL + " - PARAMS: " + params.toString());
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.setTimeout(10);
                        client.post(kURL, params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    if ( response.getString("result").equals("success") ) {
                                        // After the server confirms, the paid flag is stored. The
                                        // user sees a dialog if the receipt has expired, and in
                                        // either case the store layout closes and the feed
                                        // refreshes.
                                        AppUtils.preferencesEditor.putInt("profilePaid", response.getJSONObject("content").getInt("paid"));
                                        AppUtils.preferencesEditor.apply();
                                        if ( response.getJSONObject("content").getString("expired").equals("1") ) {
                                            AppUtils.logMessage("Verification EXPIRED");
                                            AppUtils.showDialog(activity, getResources().getString(R.string.oops), getResources().getString(R.string.receipt_expired), null);
                                        } else {
                                            AppUtils.logMessage("Verification OK");
                                        }
                                        hideStoreLayout();
                                        refreshFeed();
                                    } else AppUtils.logMessage("Verification KO");
                                } catch (Exception e) {
                                    AppUtils.logMessage("Verification KO");
                                    AppUtils.logMessage(kURL + " - ERROR: " + e.toString());
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                throwable.printStackTrace();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When there is no fragment back stack, leaving needs two back presses within 2000 ms; the
     * first press only shows a toast.
     */
    @Override
    public void onBackPressed() {
        if ( this.getFragmentManager().getBackStackEntryCount() == 0) {
            if ( backPressedOnce)
                super.onBackPressed();
            else {
                backPressedOnce = true;
                Toast.makeText(this, getResources().getString(R.string.back_button_double_click), Toast.LENGTH_SHORT).show();
                // Clears the flag after two seconds, so a later single press only shows the toast
                // again.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000);
            }
        }
        else super.onBackPressed();
    }

    /**
     * Setup order: content view, AppUtils, ads, Facebook login state, token tracker, login button,
     * list adapter, buttons and about page. Whether the app opens to the main screen or the login
     * screen depends only on the token present at creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = MainActivity.this;

        // The instance is not kept; the code afterwards reads AppUtils through its static members.
        new AppUtils(this, activity);

        ListView mainListView = (ListView) findViewById(R.id.main_listview);
        TextView mainEmpty = (TextView) findViewById(R.id.main_empty);
        Button mainRefresh = (Button) findViewById(R.id.main_refresh)
                ,mainAbout = (Button) findViewById(R.id.main_about)
                ,aboutClose= (Button) findViewById(R.id.about_close);
        WebView aboutWebView = (WebView) findViewById(R.id.about_webview);




        // ADMOB INIT
        AdView loginAdView = (AdView) findViewById(R.id.login_adview);
        AdView mainAdView = (AdView) findViewById(R.id.main_adview);
        // Initializes the ads SDK, loads banners on the login and main screens, and preloads the
        // interstitial that connectToStore may show.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        loginAdView.loadAd(new AdRequest.Builder().build());
        mainAdView.loadAd(new AdRequest.Builder().build());
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.loadAd(new AdRequest.Builder().build());


        // FACEBOOK INIT
        callbackManager = CallbackManager.Factory.create();

        // An expired token is treated the same as having none.
        if ( AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired() )
            showMainAfterDelay();
        else showLoginAfterDelay();

        // Show the login layout when the access token goes away
        accessTokenTracker = new AccessTokenTracker() {
            // Only a token becoming null reacts; a changed or refreshed token leaves the screen as
            // it is.
            @Override protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if ( currentAccessToken == null )
                    showLoggedOutLayout();
            }
        };
        accessTokenTracker.startTracking();

        LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
        // Includes the posts and photos scopes that refreshFeed's Graph requests read.
        loginButton.setReadPermissions(Arrays.asList("public_profile","email","user_friends", "user_posts", "user_photos"));
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AppUtils.logMessage("login callback onSuccess");
                // Follows the same path as a startup with a token: the user info upload, then the
                // main layout and a refresh two seconds later.
                showMainAfterDelay();
            }

            @Override
            public void onCancel() {
                // A cancelled or failed login is only logged, and the login screen stays.
                AppUtils.logMessage("login callback onCancel");
            }

            @Override
            public void onError(FacebookException exception) {
                AppUtils.logMessage("login callback onError");
            }
        });


        // LIST ADAPTER INIT
        listAdapter = new LikerAdapter(activity, new ArrayList<Liker>());
        // Notification is off because buildRankedList edits the items list directly and notifies
        // once at the end.
        listAdapter.setNotifyOnChange(false);

        mainListView.setAdapter(listAdapter);

        // MAIN BUTTONS OnCLickListeners INIT

        mainRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a full refresh, which shows the non-cancelable progress dialog until
                // buildRankedList dismisses it.
                refreshFeed();
            }
        });
        mainAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the about panel hides the list and both buttons; about_close restores
                // them.
                ListView mainListView = (ListView) findViewById(R.id.main_listview);
                LinearLayout aboutLayout = (LinearLayout) findViewById(R.id.about_layout);
                Button mainRefresh = (Button) findViewById(R.id.main_refresh), mainAbout = (Button) findViewById(R.id.main_about);
                mainRefresh.setVisibility(View.GONE);
                mainAbout.setVisibility(View.GONE);
                mainListView.setVisibility(View.GONE);
                aboutLayout.setVisibility(View.VISIBLE);
            }
        });

        aboutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListView mainListView = (ListView) findViewById(R.id.main_listview);
                LinearLayout aboutLayout = (LinearLayout) findViewById(R.id.about_layout);
                Button mainRefresh = (Button) findViewById(R.id.main_refresh), mainAbout = (Button) findViewById(R.id.main_about);
                aboutLayout.setVisibility(View.GONE);
                mainListView.setVisibility(View.VISIBLE);
                mainRefresh.setVisibility(View.VISIBLE);
                mainAbout.setVisibility(View.VISIBLE);

            }
        });


        // load about into webview
        aboutWebView.loadData( getResources().getString(R.string.about),
                "text/html",
                "UTF-8");


    }

    /**
     * Stops the tracker started in onCreate, so it no longer calls back into this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        accessTokenTracker.stopTracking();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unbinds the billing service bound in onResume. Unbinding a connection that is not bound
        // throws, and that is caught and printed here.
        try {
            if ( AppUtils.billingConnection != null ) {
                AppUtils.activity.unbindService(AppUtils.billingConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each resume binds the billing service, clears billingSupported and restarts polling. The
     * task runs immediately and then every 10 seconds, calling connectToStore until billing is
     * supported and cancelling itself afterwards.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            Intent serviceIntent =
                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            activity.bindService(serviceIntent, AppUtils.billingConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The reset makes connectToStore reload prices and purchases after every resume.
        AppUtils.billingSupported = false;
        Runnable billingTask = new Runnable() {
            public void run() {
                if (AppUtils.billingSupported == false)
                    connectToStore();
                else
                    AppUtils.scheduledTask.cancel(true);
            }
        };
        AppUtils.scheduledTask = AppUtils.scheduler.scheduleAtFixedRate(billingTask, 0, 10, TimeUnit.SECONDS);
    }

    /**
     * fetchPage and fetchAllPages call onSuccess once, after the last page, or onError with the
     * exception text. An exception thrown inside onSuccess is also caught and reported through
     * onError.
     */
    interface ResultCallback {
        void onSuccess(JSONArray result);
        void onError(String error);
    }

    /**
     * Collects an edge that arrives nested under field in the response of path, such as "posts" on
     * "me" or "likes" on a post. It appends each page's data items to result and follows
     * paging.next by copying that URL's query parameters into a new request on the same path.
     */
    private void fetchAllPages( final String path, final Bundle parameters, final String field, final JSONArray result, final ResultCallback callback ) {

        new GraphRequest(AccessToken.getCurrentAccessToken(), path, parameters, HttpMethod.GET, new GraphRequest.Callback() {
            public void onCompleted(GraphResponse graphResponse) {
                try {
                    // If field is absent, the call succeeds with whatever has been collected so
                    // far, so a post without likes yields an empty array.
                    if (graphResponse.getJSONObject().has(field)) {
                        JSONArray results = graphResponse.getJSONObject().getJSONObject(field).getJSONArray("data");
                        for (int i = 0; i < results.length(); i++) {
                            result.put(results.getJSONObject(i));
                        }
                        if (graphResponse.getJSONObject().getJSONObject(field).has("paging") && graphResponse.getJSONObject().getJSONObject(field).getJSONObject("paging").has("next")) {
                            Uri nextPageUri = Uri.parse(graphResponse.getJSONObject().getJSONObject(field).getJSONObject("paging").getString("next"));
                            // Pagination continues only when the next URL carries query
                            // parameters, since they are the only thing copied into the follow-up
                            // request.
                            if (nextPageUri.getQueryParameterNames().size() > 0) {
                                Bundle nextPageParams = new Bundle();
                                Set<String> nextPageQueryParams = nextPageUri.getQueryParameterNames();
                                Object[] nextPageQueryParamsArray = nextPageQueryParams.toArray();
                                for (int i = 0; i < nextPageQueryParams.size(); i++) {
                                    String key = nextPageQueryParamsArray[i].toString();
                                    nextPageParams.putString(key, nextPageUri.getQueryParameter(key));
                                }
                                fetchAllPages(path, nextPageParams, field, result, callback);
                                // Returning here means only the request for the last page invokes
                                // the callback.
                                return;
                            }
                        }
                    }
                    callback.onSuccess(result);

                } catch ( Exception e ) {
                    e.printStackTrace();
                    callback.onError(e.toString());
                }
            }
        })
                .executeAsync();
    }


    /**
     * Same paging as fetchAllPages, but for a response whose data and paging sit at the top level,
     * as with "me/photos".
     */
    private void fetchPage(final String path, final Bundle parameters, final JSONArray result, final ResultCallback callback ) {

        new GraphRequest(AccessToken.getCurrentAccessToken(), path, parameters, HttpMethod.GET, new GraphRequest.Callback() {
            public void onCompleted(GraphResponse graphResponse) {
                try {
                    // A response without a top-level "data" array throws, so the callback receives
                    // onError.
                    JSONArray results = graphResponse.getJSONObject().getJSONArray("data");
                    for (int i = 0; i < results.length(); i++) {
                        result.put(results.getJSONObject(i));
                    }
                    if (graphResponse.getJSONObject().has("paging") && graphResponse.getJSONObject().getJSONObject("paging").has("next")) {
                        Uri nextPageUri = Uri.parse(graphResponse.getJSONObject().getJSONObject("paging").getString("next"));
                        if (nextPageUri.getQueryParameterNames().size() > 0) {
                            Bundle nextPageParams = new Bundle();
                            Set<String> nextPageQueryParams = nextPageUri.getQueryParameterNames();
                            Object[] nextPageQueryParamsArray = nextPageQueryParams.toArray();
                            for (int i = 0; i < nextPageQueryParams.size(); i++) {
                                String key = nextPageQueryParamsArray[i].toString();
                                nextPageParams.putString(key, nextPageUri.getQueryParameter(key));
                            }
                            fetchPage(path, nextPageParams, result, callback);
                            return;
                        }
                    }
                    callback.onSuccess(result);
                } catch ( Exception e ) {
                    e.printStackTrace();
                    callback.onError(e.toString());

                }
            }
        })
                .executeAsync();
    }



}
