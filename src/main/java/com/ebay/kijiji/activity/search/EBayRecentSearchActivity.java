/*
 * Lets the user type or speak a search keyword above a recent-search list, then opens the ad
 * search results. onCreate reads the optional SOURCE, KEYWORD and QUERY extras, sets up the search
 * bar and places EBayRecentSearchFragment below it. Every text change is posted on the bus as a
 * keyword-change event, and the activity is registered on the bus only while resumed. Submitting
 * from the keyboard lowercases the keyword, stores it as a recent search, starts
 * EBaySearchResultActivity with the query and tracks the search under the given source. The loaded
 * flag allows one submission per resume.
 */
package com.ebay.kijiji.activity.search;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ebay.kijiji.R;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.event.BusEndActivityEvent;
import com.ebay.kijiji.event.BusSearchKeywordChangedEvent;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.manager.search.EBaySuggestionManager;
import com.ebay.kijiji.model.search.EBaySearchQuery;

import java.util.ArrayList;
import java.util.List;

public class EBayRecentSearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_search);

        // The source is removed from the intent once read, so a later read of the same intent gets
        // null while mSource keeps the value.
        if (getIntent().getStringExtra(SOURCE) != null) {
            mSource = getIntent().getStringExtra(SOURCE);
            getIntent().removeExtra(SOURCE);
        }

        if (getIntent().getStringExtra(KEYWORD) != null){
            mKeyWord = getIntent().getStringExtra(KEYWORD);
        }

        // An incoming query is reused on submit; only its keyword is replaced and its other fields
        // go to the result screen unchanged.
        if (getIntent().getSerializableExtra(QUERY) != null) {
            mQuery = (EBaySearchQuery) getIntent().getSerializableExtra(QUERY);
        }

        // setSearchBar runs before mHistoryText is set to empty, so at creation the text box gets
        // the KEYWORD extra, if there is one.
        setSearchBar();
        mHistoryText = "";
        recentSearchFragment = new EBayRecentSearchFragment();
        // The fragment reference is kept so a submitted keyword can be put at the top of its
        // recent-search list.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, recentSearchFragment)
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTvSearch.requestFocus();
        InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open for the focused search box each time the screen resumes.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        // Re-arms the submit guard, so a search can be submitted again after the user returns to
        // this screen.
        loaded = false;

        BusManager.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the register call in onResume, so bus events reach this activity only while
        // it is resumed.
        BusManager.getInstance().unregister(this);

        if (mTvSearch.getText() != null){
            // Keeps the typed text in mHistoryText when the screen is left.
            mHistoryText = mTvSearch.getText().toString();
        }

    }

    private void setSearchBar() {
        mVoiceSearch = (ImageView) findViewById(R.id.voiceSearch);
        mVoiceSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displaySpeechRecognizer();
            }
        });

        mTvSearch = (EditText) findViewById(R.id.homeSearchBar);
        if (mTvSearch != null && mHistoryText != null) {
            mTvSearch.setText(mHistoryText);
            mTvSearch.setSelection(mHistoryText.length());
        } else if (mKeyWord != null){
            mTvSearch.setText(mKeyWord);
        }

        mTvSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Fires on the keyboard search action, on any action without a key event, or on an
                // Enter key event. The loaded flag blocks a second submit until the next onResume,
                // because one Enter press can deliver more than one key event.
                if (((actionId == EditorInfo.IME_ACTION_SEARCH)
                        || (event == null) || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        && !loaded) {
                    loaded = true;

                    if (mQuery == null) {
                        mQuery = new EBaySearchQuery();
                    }

                    String keyword = "";
                    if (mTvSearch.getText()!=null && !mTvSearch.getText().equals("")){
                        // The keyword is lowercased before it is searched and stored; for example,
                        // "Red Bike" becomes "red bike".
                        keyword = mTvSearch.getText().toString().toLowerCase();
                        mQuery.setKeyword(mTvSearch.getText().toString().toLowerCase());
                    }

                    if (!keyword.isEmpty()) {
                        //Add recent search
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                EBaySearchQuery query = new EBaySearchQuery();
                                query.setKeyword(mQuery.getKeyword());
                                EBaySuggestionManager.getInstance().addRecentSearch(query);

                                if (recentSearchFragment != null)
                                    recentSearchFragment.getRecentSearchList().add(0, query);
                            }
                        });
                    }

                    // The result screen gets an ad search with CREATESEARCHPAGE false and the full
                    // query, including any fields that came from the QUERY extra.
                    Intent intent = new Intent(EBayRecentSearchActivity.this, EBaySearchResultActivity.class);
                    intent.putExtra("SEARCHTYPE", EBaySearchResultActivity.SearchType.AD);
                    intent.putExtra("CREATESEARCHPAGE", false);
                    intent.putExtra(QUERY, mQuery);
                    startActivity(intent);



                    // Posts an end-activity event on the bus for any registered listeners.
                    BusManager.getInstance().post(new BusEndActivityEvent(true));

                    if (mTvSearch.getText() != null) {
                        mHistoryText = keyword;
                    }
                    // The analytics category is the SOURCE extra, which is null if none was given.
                    GA.trackEvent(mSource, "SearchButtonClick", "Keyword=" + keyword, EBayRecentSearchActivity.this);
                    return true;
                }
                return false;
            }
        });

        mTvSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit posts the current text as a keyword-change event; the voice button is
                // shown only while the box is empty.
                BusSearchKeywordChangedEvent busSearchKeywordChangedEvent = new BusSearchKeywordChangedEvent(s.toString());
                BusManager.getInstance().post(busSearchKeywordChangedEvent);
                mVoiceSearch.setVisibility(s.toString().length() > 0 ? View.GONE : View.VISIBLE);
            }
        });

    }

    /**
     * Replaces the box text and remembers it, moving the cursor to the end unless the text is null
     * or empty.
     */
    public void setHistoryText(String text) {
        mHistoryText = text;
        mTvSearch.setText(mHistoryText);
        if (mHistoryText != null && !mHistoryText.equals("")) {
            mTvSearch.setSelection(mHistoryText.length());
        }
    }

    private void displaySpeechRecognizer() {
        PackageManager pm = getPackageManager();
        // Asks the package manager whether any installed activity can recognize speech; if none
        // can, a toast is shown instead of starting the intent.
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() > 0) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Request code 1234 links this launch to the check in onActivityResult.
            startActivityForResult(intent, 1234);
        } else {
            Toast.makeText(this, getString(R.string.NoAudioRecorder),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1234 && resultCode == RESULT_OK) {
            // Only the first recognition result is used. It fills the box with the cursor at its
            // end and is posted as a keyword change, just as typing would be.
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            mTvSearch.setText(thingsYouSaid.get(0));
            mTvSearch.setSelection(thingsYouSaid.get(0).length());
            BusSearchKeywordChangedEvent busSearchKeywordChangedEvent = new BusSearchKeywordChangedEvent(thingsYouSaid.get(0));
            BusManager.getInstance().post(busSearchKeywordChangedEvent);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public String getPageSource(){
        // Returns the SOURCE extra read in onCreate, or null if none was given.
        return mSource;
    }

    private EditText mTvSearch;
    private String mHistoryText;
    private ImageView mVoiceSearch;
    private String mSource;
    private String mKeyWord;
    private EBaySearchQuery mQuery;
    /**
     * Set by the first submission and cleared in onResume.
     */
    private boolean loaded;
    private EBayRecentSearchFragment recentSearchFragment;
    public static final String SOURCE = "SOURCE";
    public static final String KEYWORD = "KEYWORD";
    public static final String QUERY = "QUERY";
    public static final int BACK_FROM_RESULT = 456;
}
