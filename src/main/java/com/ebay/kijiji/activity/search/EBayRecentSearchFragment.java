/*
 * Shows the user's recent searches in a list and, while a keyword is being typed, reuses the same
 * list for suggestions. Those suggestions are a matching category found in the cached category
 * tree plus keyword suggestions from the server, requested after a 500 ms pause. RecentAdapter
 * reads from recentSearchList or suggestionList depending on showingSuggestions, so every handler
 * that changes one of these must also notify the adapter. Keyword changes arrive as bus events
 * only while the fragment is resumed. Tapping a row or the user-search header opens
 * EBaySearchResultActivity and posts a BusEndActivityEvent.
 */
package com.ebay.kijiji.activity.search;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.kijiji.Log;
import com.ebay.kijiji.R;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.event.BusEndActivityEvent;
import com.ebay.kijiji.event.BusSearchKeywordChangedEvent;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.category.EBayCategoryManager;
import com.ebay.kijiji.manager.category.EBayCategorySuggestionManager;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.manager.search.EBaySuggestionManager;
import com.ebay.kijiji.model.category.EBayCategory;
import com.ebay.kijiji.model.search.EBaySearchQuery;
import com.ebay.kijiji.model.search.EBaySearchSuggestion;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.utils.StringUtils;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.utils.handler.DialogResponseHandler;
import com.ebay.kijiji.view.EBaySearchSuggestionItem;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EBayRecentSearchFragment extends Fragment
{

   private final int SEARCH_SUG_TEXT_SIZE = 0;
   /**
    * Tag under which the suggestion request is queued, so onDestroy can remove it from
    * requestManager.
    */
   private static final String TAG_GET_SUGGESTION = "TAG_GET_SUGGESTION";
   private RecentAdapter   recentAdapter;
   private ListView        recentListView;
   private TextView        recentSearches;
   private Button          clearAllBrowseSearchesBtn;
   /**
    * searchKeywordHandler and searchKeywordRunnable debounce typing: only the last keyword within
    * 500 ms reaches the server.
    */
   private Handler         searchKeywordHandler;
   private Runnable        searchKeywordRunnable;
   private View          searchHeader;
   private View userSearchHeader;
   /**
    * Held newest-first, because reloadRecentSearch reverses the order the manager returns.
    */
   private List<EBaySearchQuery> recentSearchList;
   private EBayAPIRequestManager requestManager;
   private TextView userTitle;
   /**
    * Decides which list RecentAdapter counts and draws: true for suggestionList, false for
    * recentSearchList.
    */
   private boolean showingSuggestions;
   /**
    * True when the synchronous category search put a category row at index 0 of suggestionList;
    * the server callback then keeps that row ahead of its results.
    */
   private boolean showCategorySuggestion;
   /**
    * Last non-empty keyword; used to drop stale server responses, to highlight matches and for the
    * user-search header.
    */
   private String currentSearchKeyWord;
   List<EBayCategory> categoryList;
   ArrayList<EBaySearchSuggestion> suggestionList;



   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      GA.trackScreenView("HomeSearch", getActivity());
      // The lists are created here, before onCreateView builds the adapter, so getCount never
      // reads a null list on the first layout.
      initVariable();
   }

   public void initVariable() {
      recentSearchList = new ArrayList<>();
      categoryList = new ArrayList<>();
      suggestionList = new ArrayList<>();
      showingSuggestions = false;
   }


   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      super.onCreateView(inflater, container, savedInstanceState);

      View view = inflater.inflate(R.layout.fragment_recent_search, container, false);

      if (getActivity() != null && getActivity().getWindow() != null) {
         // The keyboard is kept from resizing the window while this list shows; onDestroyView
         // restores ADJUST_RESIZE.
         getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
      }
      recentListView = (ListView) view.findViewById(R.id.PageSearch_recentListView);
      recentListView.setLayoutTransition(new LayoutTransition());
      recentAdapter = new RecentAdapter(getActivity());
      searchHeader = View.inflate(getActivity(), R.layout.fragment_recent_search_header, null);
      // The header takes list position 0, so item clicks read the query from the row view rather
      // than from the position.
      recentListView.addHeaderView(searchHeader);
      recentListView.setAdapter(recentAdapter);
      userSearchHeader = searchHeader.findViewById(R.id.searchUserHeader);
      userSearchHeader.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            final EBaySearchQuery searchQuery = new EBaySearchQuery();
            // A null keyword becomes an empty string; the keyword is lowercased to match the
            // header title.
            searchQuery.setKeyword(currentSearchKeyWord == null ? "" : currentSearchKeyWord.toLowerCase());
            // Only the in-memory list changes here; nothing is passed to EBaySuggestionManager,
            // and an equal keyword already in the list is not removed.
            recentSearchList.add(0, searchQuery);
            recentAdapter.notifyDataSetChanged();

            Intent intent = new Intent(getActivity(), EBaySearchResultActivity.class);
            intent.putExtra("SEARCHTYPE", EBaySearchResultActivity.SearchType.USER);
            intent.putExtra("CREATESEARCHPAGE", false);
            intent.putExtra("QUERY", searchQuery);
            getActivity().startActivity(intent);
            BusManager.getInstance().post(new BusEndActivityEvent(true));

            // The cast assumes the host is EBayRecentSearchActivity; any other host throws
            // ClassCastException.
            GA.trackEvent(((EBayRecentSearchActivity)getActivity()).getPageSource(),
                    "UserSearchClick", "Keyword=" + searchQuery.getKeyword(),
                    getActivity());
        }
      });
      userTitle = (TextView) searchHeader.findViewById(R.id.userTitle);
      recentSearches = (TextView) searchHeader.findViewById(R.id.PageSearch_recentText);
      recentListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {

         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
            // Only suggestion rows carry a query and type (set in getView), so taps on the header
            // view do nothing here.
            if (view instanceof EBaySearchSuggestionItem) {
               EBaySearchSuggestionItem viewItem = (EBaySearchSuggestionItem) view;
               EBaySearchQuery query = viewItem.getQuery();
               EBaySearchSuggestionItem.Type type = viewItem.getType();
               Intent intent = new Intent(getActivity(), EBaySearchResultActivity.class);
               intent.putExtra("SEARCHTYPE", EBaySearchResultActivity.SearchType.AD);
               intent.putExtra("CREATESEARCHPAGE", false);
               intent.putExtra("QUERY", query);
               // Started through the activity with BACK_FROM_RESULT so the host activity, not this
               // fragment, receives the result.
               getActivity().startActivityForResult(intent, EBayRecentSearchActivity.BACK_FROM_RESULT);
               BusManager.getInstance().post(new BusEndActivityEvent(true));
               if (type == EBaySearchSuggestionItem.Type.Category) {
                  // Category rows get their id from getView through setCategoryId, and it is read
                  // back here as the first entry of the id list.
                  String categoryId = query.getCategoryIdList().get(0);
                  // The id must resolve to a category, since its localized name is read for the
                  // tracking event below.
                  EBayCategory category = EBayCategoryManager.getInstance().getCategoryById(categoryId);
                  query.setCategoryId(categoryId);
                  // Kept as a recently searched category, which the category picker offers.
                  EBayCategorySuggestionManager.getInstance().addRecentCategory(category);
                  GA.trackEvent(((EBayRecentSearchActivity)getActivity()).getPageSource(),
                          "CategorySelected", "CategoryID=" + categoryId + ",CategoryName=" + category.getLocalizedName(),
                          getActivity());
               } else if (type == EBaySearchSuggestionItem.Type.Suggestion) {
                  GA.trackEvent(((EBayRecentSearchActivity)getActivity()).getPageSource(),
                          "KeywordSelected", "Keyword=" + query.getKeyword(),
                          getActivity());
               } else if (type == EBaySearchSuggestionItem.Type.Recent) {
                  GA.trackEvent(((EBayRecentSearchActivity)getActivity()).getPageSource(),
                          "RecentSearchClick", "Keyword=" + query.getKeyword(),
                          getActivity());
               }
            }
         }
      });
      clearAllBrowseSearchesBtn = (Button) view.findViewById(R.id.clearAllRecentSearches);
      clearAllBrowseSearchesBtn.setOnClickListener(new View.OnClickListener()
      {

         @Override
         public void onClick(View v)
         {
            // A confirmation dialog; only the positive action deletes anything.
            UIUtils.showDialog("", getString(R.string.ClearRecentSearchesMessage), getString(R.string.OK), getString(R.string.cancel),
               new DialogResponseHandler()
               {

                  @Override
                  public void onPositiveAction(Object object)
                  {
                     // The stored searches are deleted first, then reloaded, so the list and the
                     // clear button reflect the now empty store.
                     EBaySuggestionManager.getInstance().deleteAllRecentSearches();
                     reloadRecentSearch();
                  }

                  @Override
                  public void onNegativeAction(Object object)
                  {

                  }

               }, getContext(), true);
         }
      });
      requestManager = new EBayAPIRequestManager(getContext());
      // Fills the list before the view is returned, so the first frame already shows stored
      // searches.
      reloadRecentSearch();
      return view;
   }

   private void setFirstRecentSearchQuery(final EBaySearchQuery recentSearch, double searchDelayTime) {
      if (searchDelayTime > 0) {
         new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
               if (recentAdapter != null && getActivity() != null && getActivity() instanceof EBayRecentSearchActivity) {
                  //move the searchquery to first position in recent search list
                  getActivity().runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        if (recentSearchList != null) {
                           for (int i = 0 ; i< recentSearchList.size() ; i++) {
                              if (recentSearch.getKeyword().equals(recentSearchList.get(i).getKeyword())){
                                 recentSearchList.remove(i);
                                 break;
                              }
                           }
                           recentSearchList.add(0, recentSearch);
                           recentAdapter.notifyDataSetChanged();
                        }
                        //set history text to keyword of the search query
                        ((EBayRecentSearchActivity)getActivity()).setHistoryText(recentSearch.getKeyword());
                     }
                  });
               }
            }
         }, (int) (searchDelayTime *1000));
      }
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
      // suggestionList outlives a view rebuild that does not recreate the fragment, so a non-empty
      // list puts the new views back into suggestion mode.
      if (suggestionList.size() > 0) {
         userSearchHeader.setVisibility(View.VISIBLE);
         showingSuggestions = true;
         clearAllBrowseSearchesBtn.setVisibility(View.GONE);
         recentSearches.setText(getString(R.string.SuggestedSearches));
      } else {
         userSearchHeader.setVisibility(View.GONE);
         showingSuggestions = false;
      }
   }

   /**
    * Delivered only between onResume and onPause, where the fragment registers with and leaves the
    * bus.
    */
   @Subscribe
   public void onBusKeywordChanged(final BusSearchKeywordChangedEvent event)
   {
      // An empty keyword returns to recent-search mode; any other keyword shows the local category
      // match at once and schedules the server request.
      if (event.keyword.length() > 0) {
         showingSuggestions = true;
         currentSearchKeyWord = event.keyword;
         suggestionList.clear();
         // Searches the children of the first cached category; an empty cache would throw
         // IndexOutOfBoundsException here.
         addCategoryKeywordSearch(event.keyword, EBayCategoryManager.getInstance().getCategoryFromCache().get(0).getChildren());
         // suggestionList was just cleared, so a non-zero size means addCategoryKeywordSearch
         // found a category.
         showCategorySuggestion = suggestionList.size() > 0;
         recentAdapter.notifyDataSetChanged();
         // The "###" placeholder in the string resource is replaced with the lowercased keyword.
         userTitle.setText(getString(R.string.SearchForUserInstead).replace("###", event.keyword.toLowerCase()));
         userSearchHeader.setVisibility(View.VISIBLE);
         clearAllBrowseSearchesBtn.setVisibility(View.GONE);
         recentSearches.setText(getString(R.string.SuggestedSearches));

         if (searchKeywordHandler == null) {
            searchKeywordHandler = new Handler();
         }
         // Cancels the request scheduled by the previous keystroke. For example, typing "b", "bi"
         // and "bik" less than 500 ms apart sends one request, for "bik".
         searchKeywordHandler.removeCallbacks(searchKeywordRunnable);
         searchKeywordRunnable = new Runnable()
         {
            @Override
            public void run()
            {
               searchForSuggestions(event.keyword);
            }
         };
         searchKeywordHandler.postDelayed(searchKeywordRunnable, 500);
      } else {
         // The runnable is only set after the handler is created, so this check also keeps the
         // handler from being used while null.
         if (searchKeywordRunnable != null)
            searchKeywordHandler.removeCallbacks(searchKeywordRunnable);
         resetSearchView();
      }
   }

   private void searchForSuggestions(final String keyword) {
      try {
         // Encodes for a URL query, for example "red bike" becomes "red+bike"; UTF-8 is supported
         // on every Java platform, so the catch below does not run in practice.
         String urlEncodedQuery = URLEncoder.encode(keyword, "UTF-8");
         EBaySuggestionManager
           .getInstance().getSuggestions(urlEncodedQuery, new ObjectResponseHandler<List<EBaySearchSuggestion>>() {
            @Override
            public void onSuccess(final List<EBaySearchSuggestion> result) {
               // The callback may arrive after the fragment is detached; then getActivity is null
               // and the result is dropped.
               if (getActivity() != null) {
                  getActivity().runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        // Drops stale responses: the user cleared the field or typed a different
                        // keyword since this request was made.
                        if (!showingSuggestions || !keyword.equals(currentSearchKeyWord)) {
                           return;
                        }
                        // Keeps the category row at index 0 and discards earlier server rows. For
                        // example, [Cars category, old1, old2] with result [a, b] becomes [Cars
                        // category, a, b].
                        if (showCategorySuggestion && suggestionList.size() > 0) {
                           EBaySearchSuggestion categorySuggestion = suggestionList.get(0);
                           suggestionList.clear();
                           suggestionList.add(categorySuggestion);
                        } else {
                           suggestionList.clear();
                        }
                        // Inserting at the current size appends the server results after any kept
                        // category row.
                        suggestionList.addAll(suggestionList.size(), result);
                        recentAdapter.notifyDataSetChanged();
                        showingSuggestions = true;
                        userSearchHeader.setVisibility(View.VISIBLE);
                        clearAllBrowseSearchesBtn.setVisibility(View.GONE);
                        recentSearches.setText(getString(R.string.SuggestedSearches));
                     }
                  });
               }
            }

            // Failures are ignored; the list keeps the category row or the rows already shown.
            @Override
            public void onFailure(EBayResponseException e) {

            }
         }, requestManager, TAG_GET_SUGGESTION);
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
      }
   }

   /**
    * The flag is cleared first so getCount switches to recentSearchList; when called on the UI
    * thread, runOnUiThread runs the clearing at once.
    */
   public void resetSearchView() {
      showingSuggestions = false;
      recentSearches.setText(getString(R.string.RecentSearches));
      clearAllBrowseSearchesBtn.setVisibility(View.VISIBLE);
      userSearchHeader.setVisibility(View.GONE);
      if (getActivity() != null) {
         getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
               suggestionList.clear();
               recentAdapter.notifyDataSetChanged();
            }
         });

      }
   }

   /**
    * Breadth-first search over the category tree, one level per call. At each level the first
    * category whose localized name passes StringUtils.compareIgnoreCase is inserted at index 0 and
    * the search stops. Otherwise the children of that level are gathered and searched in a
    * recursive call. Example: if no root child matches, the children of all root children are
    * searched next.
    */
   public void addCategoryKeywordSearch(String keyword, List<EBayCategory> listCategory) {
      List<EBayCategory> finalList = new ArrayList<EBayCategory>();
      Log.d("addCategoryKeywordSearch: " + keyword);
      for (int j = 0; j < listCategory.size(); j++) {
         String categoryName = listCategory.get(j).getLocalizedName();
         if(StringUtils.compareIgnoreCase(categoryName, keyword)) {
            // The type is stored as an ordinal, and getView compares against the same ordinal to
            // label the row as a category.
            suggestionList.add(0,new EBaySearchSuggestion(listCategory.get(j).getId(), categoryName, EBaySearchSuggestion.TYPE.CATEGORY.ordinal()));
            recentAdapter.notifyDataSetChanged();
            break;
         } else {
            Log.d("addCategoryKeywordSearch: " + listCategory.get(j).getLocalizedName());
            // The subtree with id "canned" is never searched, and leaves add nothing, so the
            // recursion ends when a level yields no children.
            if (!listCategory.get(j).getId().equalsIgnoreCase("canned") && listCategory.get(j).getChildrenCount() > 0) {
               finalList.addAll(listCategory.get(j).getChildren());
            }
         }
      }
      // The recursion runs only while nothing has been found; callers clear suggestionList first,
      // so an empty list means no match yet.
      if (finalList.size() > 0 && suggestionList.size() == 0) {
         addCategoryKeywordSearch(keyword, finalList);
      }
   }

   private void reloadRecentSearch()
   {
      recentSearchList = EBaySuggestionManager.getInstance().getAllRecentSearches();
      // The display order is the reverse of the order getAllRecentSearches returns.
      Collections.reverse(recentSearchList);
      recentAdapter.notifyDataSetChanged();
      // The clear-all button is hidden when there is nothing to clear.
      if (recentSearchList == null || recentSearchList.size() == 0) {
         clearAllBrowseSearchesBtn.setVisibility(View.GONE);
      } else {
         clearAllBrowseSearchesBtn.setVisibility(View.VISIBLE);
      }
   }

   public List<EBaySearchQuery> getRecentSearchList() {
      // Returns the field itself, so callers see and can change the list the adapter draws.
      return recentSearchList;
   }

   public boolean isSuggestionDisplay()
   {
      return showingSuggestions;
   }

   @Override
   public void onResume()
   {
      super.onResume();
      // Paired with unregister in onPause, so keyword events are only handled while the fragment
      // is visible.
      BusManager.getInstance().register(this);
   }

   @Override
   public void onDestroyView() {
      if (getActivity() != null && getActivity().getWindow() != null) {
         getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
   }
      super.onDestroyView();
   }

   @Override
   public void onPause()
   {
      super.onPause();
      BusManager.getInstance().unregister(this);
   }
   @Override
   public void onDestroy() {
      super.onDestroy();
      // Removes any suggestion request still registered under TAG_GET_SUGGESTION.
      requestManager.removeRequest(TAG_GET_SUGGESTION);
   }

   /**
    * getItem returns null and getItemId returns 0, so click handling takes the query and type from
    * the row view that getView set up.
    */
   private class RecentAdapter extends BaseAdapter
   {
      Context   context;

      private RecentAdapter(Context pContext)
      {
         context = pContext;
      }

      @Override
      public int getCount()
      {
         // The row count follows the same flag that getView uses to pick its list, keeping
         // positions in range of the list being drawn.
         return isSuggestionDisplay() ? suggestionList.size() : recentSearchList.size();
      }

      @Override
      public Object getItem(int position)
      {
         return null;
      }

      @Override
      public long getItemId(int position)
      {
         return 0;
      }

      @Override
      public View getView(final int position, View convertView, ViewGroup parent)
      {
         EBaySearchSuggestionItem card;
         if (convertView == null) {
            card = new EBaySearchSuggestionItem(getActivity());
         } else {
            // Recycled views are always rows created above; ListView handles the header view
            // separately, so the cast holds.
            card = (EBaySearchSuggestionItem) convertView;
         }
         if (!isSuggestionDisplay()) {
            card.enableCancelButton(true);
            // ListView subtracts the header before calling the adapter, so position indexes
            // recentSearchList directly.
            final EBaySearchQuery querySearch = recentSearchList.get(position);
            if (querySearch != null) {
               card.setTitle(querySearch.getKeyword());
            }
            // The listener captures the position at bind time; notifyDataSetChanged rebinds the
            // rows, and the size check stops a removal past the end.
            card.setClearSearchButtonAction(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  EBaySuggestionManager.getInstance().deleteRecentSearch(querySearch);
                  if (recentSearchList.size() > position) {
                     recentSearchList.remove(position);
                     recentAdapter.notifyDataSetChanged();
                  }
                  if (recentSearchList == null || recentSearchList.size() == 0) {
                     clearAllBrowseSearchesBtn.setVisibility(View.GONE);
                  } else {
                     clearAllBrowseSearchesBtn.setVisibility(View.VISIBLE);
                  }
               }
            });
            card.setQuery(querySearch);
            card.setType(EBaySearchSuggestionItem.Type.Recent);
         } else {
            card.enableCancelButton(false);
            String keyword = suggestionList.get(position).getName();
            // The color is formatted as 8 hex digits with alpha first, for example FF3366CC;
            // dropping the first two leaves the RGB part "3366CC" for the HTML markup.
            String hexColor = String.format("%X", getResources().getColor(R.color.theme_color));
            hexColor = hexColor.substring(2);
            String finalText;
            EBaySearchQuery query = new EBaySearchQuery();
            // Only the first row can be labelled as a category, and only when the category search
            // found one.
            if (showCategorySuggestion && position == 0 && suggestionList.get(position).getType() == EBaySearchSuggestion.TYPE.CATEGORY.ordinal()) {
               finalText = "Category \"" + StringUtils.changeTextWithThemeColor(keyword, currentSearchKeyWord, hexColor) + "\"";
               query.setCategoryId(suggestionList.get(position).getId());
               card.setType(EBaySearchSuggestionItem.Type.Category);
            } else {
               finalText = StringUtils.changeTextWithThemeColor(keyword, currentSearchKeyWord, hexColor);
               query.setKeyword(suggestionList.get(position).getName());
               card.setType(EBaySearchSuggestionItem.Type.Suggestion);
            }
            // Html.fromHtml turns the colored markup from changeTextWithThemeColor into styled
            // text.
            card.setTitle(Html.fromHtml(finalText));
            card.setQuery(query);
         }
         return card;
      }

      @Override
      public boolean isEnabled(int position)
      {
         return super.isEnabled(position);
      }

   }

}
