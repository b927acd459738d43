package com.ebay.kijiji.manager.category;

import com.ebay.kijiji.application.EBayApplication;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.model.TreeViewItemInterface;
import com.ebay.kijiji.model.category.EBayCategory;
import com.ebay.kijiji.model.network.EBayNetworkCache;
import com.ebay.kijiji.network.NetworkManager;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.network.handler.ConnectionResponseHandler;
import com.ebay.kijiji.parser.category.EBayCategoryXMLParser;
import com.ebay.kijiji.utils.MemoryUtils;
import com.squareup.okhttp.ResponseBody;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Singleton that loads, caches and searches the category tree.
 */
public class EBayCategoryManager {

    private static final String NETWORKFLAG = "EBayCategoryManager";
    /**
     * In seconds: 3600 * 24 = 86400, one day.
     */
    private static final int CATEGORY_CACHE_TIME = 3600 * 24;
    private static final String CATEGORY_DATA = "CATEGORY_DATA";
    private ArrayList<EBayCategory> mCategories;
    private static EBayCategoryManager categoryManager;
    // properties category name and id
    private final String[] propertyCatName = {"Property", "Room for Rent & Flat Share", "Property for Rent","Properties for Sale", "Commercial Property", "Car Park & Storage", "Other Property"};
    private final String[] propertyCatId = {"2", "10", "12", "38", "13", "37", "40"};

    private ArrayList<String> networkTags;

    public static synchronized EBayCategoryManager getInstance() {
        if (categoryManager == null) {
            categoryManager = new EBayCategoryManager();
        }
        return categoryManager;
    }

    public EBayCategoryManager() {
        init();
    }

    private void init() {
        networkTags = new ArrayList<String>();
    }

    /**
     * Checks the in-memory list first, then the persisted copy. If neither exists it returns a new
     * empty list, which is not kept, so the next call looks again.
     */
    public ArrayList<EBayCategory> getCategoryFromCache() {
        if (this.mCategories != null)
            return this.mCategories;
        else {
            this.mCategories = (ArrayList<EBayCategory>) MemoryUtils.getObjectData(this.CATEGORY_DATA);
            if (this.mCategories != null)
                return this.mCategories;
            else
                return new ArrayList<EBayCategory>();
        }
    }

    /**
     * Get all categories from server
     *
     * @param handler                The handler will be notified when the data is got
     */
    public void getCategories(final ObjectResponseHandler handler, final EBayAPIRequestManager ebayAPIRequestManager,final String currentTag) {
        // Uses a network cache that is turned on, with the one-day category lifetime.
        getCategories(handler, new EBayNetworkCache(true, CATEGORY_CACHE_TIME), ebayAPIRequestManager, currentTag);
    }

    /**
     * Get all categories from server
     *
     * @param handler       The handler will be notified when the data is got
     * @param networkCache  The instance of network cache
     */
    public void getCategories(final ObjectResponseHandler handler, EBayNetworkCache networkCache, final EBayAPIRequestManager ebayAPIRequestManager, final String currentTag) {
        // Removing ".json" gives the URL without that suffix.
        final String url = "https://api.classifieds.example/api/categories.json".replace(".json", "");
        // The request is tracked before it starts and untracked in both callbacks, after the
        // handler has been told.
        ebayAPIRequestManager.addRequest(currentTag);
        NetworkManager.getInstance().get(url, new ConnectionResponseHandler() {
            @Override
            public void onSuccess(ResponseBody response) {
                EBayCategoryXMLParser parser = new EBayCategoryXMLParser(EBayApplication.context);
                try {
                    // The parsed list replaces the in-memory cache and is persisted before the
                    // handler sees it, so later cache reads return the same list.
                    mCategories = parser.parseCategoryList(response.byteStream(), url);
                    MemoryUtils.saveObjectData(CATEGORY_DATA, mCategories);
                    handler.onSuccess(mCategories);
                } catch (EBayResponseException e) {
                    handler.onFailure(e);
                }
                // Runs after either the success or the parse failure path.
                ebayAPIRequestManager.removeRequest(currentTag);
            }

            @Override
            public void onFailure(EBayResponseException exception) {
                handler.onFailure(exception);
                ebayAPIRequestManager.removeRequest(currentTag);
            }
        }, networkCache, NetworkManager.getInstance().getAuthorizationHeader(), ebayAPIRequestManager.getAbsoluteRequestTag(currentTag));
    }
    /**
     * Get category by ID
     * @param id The category ID
     * @return The category
     */

    public EBayCategory getCategoryById(String id) {
        // Searches the top level in order, then the subtrees, and returns the first match. The
        // result is null when nothing matches.
        EBayCategory category = null;
        ArrayList<EBayCategory> categoryList = getCategoryFromCache();
        if (categoryList != null) {
            for (int i = 0; i < categoryList.size(); i++) {
                if (categoryList.get(i).getId().equals(id)) {
                    category = categoryList.get(i);
                    break;
                } else if (categoryList.get(i).getChildrenCount() > 0) {
                    // check subcategories
                    category = checkCategoryById(categoryList.get(i), categoryList.get(i).getChildren(), id);
                    if (category != null) {
                        break;
                    }
                }
            }
        }
        return category;
    }


    /**
     * Check if a category is job category.
     *
     * @param categoryId the category Id.
     * @return true if it is a job category, false if not.
     */
    public boolean isJobCategory(String categoryId) {
        EBayCategory category = null;
        boolean isJobCategory = false;
        if (categoryId != null) {
            category = getCategoryById(categoryId);
            // Walks up the parents until one has id "8" or the top is reached.
            if (category != null && !category.getId().equals("8")) {
                while (true) {
                    if (category.getParent() != null) {
                        EBayCategory parentCategory = category.getParent();
                        if (parentCategory.getId().equals("8")) {
                            isJobCategory = true;
                            break;
                        } else {
                            category = parentCategory;
                        }
                    } else {
                        break;
                    }
                }
            } else if (category != null) {
                // Runs when the category itself has id "8".
                isJobCategory = true;
            }
        } else {
            isJobCategory = false;
        }
        return isJobCategory;
    }
    /**
     * filter out the property related category
     * @param tvii: TreeViewItemInterface that store all the categories.
     */
    public void filterPropertyCategory(TreeViewItemInterface tvii) {
        // Removes at most one matching child from this node and then stops. A match at one level
        // also ends the scan of later siblings.
        if (tvii.getChildren() != null) {
            int length = tvii.getChildren().size();
            for (int i = 0; i < length; i++) {
                if (tvii.getChildren().get(i) instanceof EBayCategory) {
                    EBayCategory category = (EBayCategory) tvii.getChildren().get(i);
                    if (checkPropertyField(category)) {
                        tvii.getChildren().remove(i);
                        return;
                    }
                    else if (category.getChildren() != null) {
                        // Recurses only into children that are not property categories themselves.
                        filterPropertyCategory((TreeViewItemInterface) tvii.getChildren().get(i));
                    }
                }
            }
        }
    }

    /**
     * filter out the property related category
     * @param categoryList: A collection hold the category list, at this time, all categories are loaded
     * @return a Collection of categories that do not have property related categories.
     */
    public Collection<EBayCategory> filterPropertyCategory(Collection<EBayCategory> categoryList) {
        // Works on a copy, so the collection passed in is never changed. Only top-level entries
        // are checked, and removal goes by equals.
        Collection<EBayCategory> filteredCategoryList = new LinkedList<EBayCategory>();
        filteredCategoryList.addAll(categoryList);
        for (int i = 0; i < categoryList.size(); i++) {
            if(checkPropertyField((EBayCategory)categoryList.toArray()[i])){
                filteredCategoryList.remove(categoryList.toArray()[i]);
            }
        }
        return filteredCategoryList;
    }
    /**
     * Both the localized name and the id must match the same entry. A renamed or translated
     * category with a matching id is not treated as a property category.
     */
    public boolean checkPropertyField(EBayCategory category){
        for (int j = 0; j < propertyCatName.length; j++) {
            if ((category.getLocalizedName().equals(propertyCatName[j])) && (category.getId().equals(propertyCatId[j]))) {
                return true;
            }
        }
        return false;
    }
    /**
     * Check sub categories of a category and get one category by ID
     *
     * @param parent     The parent category
     * @param children   The subcatagories of the parent category
     * @param categoryId The category ID
     * @return The category
     */
    public EBayCategory checkCategoryById( EBayCategory parent, List<EBayCategory> children, String categoryId) {
        // Depth-first search. Each level sets the parent of the match it returns, so the whole
        // chain up to the top-level category gets linked.
        EBayCategory category = null;
        try {
            for (int i = 0; i < children.size(); i++) {
                if (children.get(i).getId().equals(categoryId)) {
                    children.get(i).setParent(parent);
                    category = children.get(i);
                    break;
                } else {
                    if (children.get(i).getChildrenCount().intValue() > 0) {
                        category = checkCategoryById(children.get(i), children.get(i).getChildren(), categoryId);
                        if (category != null)
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return category;
    }
    /**
     * Get category path from top category to deepest category
     *
     * @param categoryId The category ID
     * @return The category path
     */
    public ArrayList<String> getCategoryPathIDs(String categoryId) {
        // Builds the path by inserting at index 0, so the top category comes first. For example, a
        // category 12 under 2 gives ["2", "12"]. The result is empty when the id is not found.
        ArrayList<String> categortIdPaths = new ArrayList<String>();
        EBayCategory category = getCategoryById(categoryId);
        if (category != null) {
            categortIdPaths.add(0, category.getId());
            EBayCategory parentCategory = null;
            while (true) {
                if (category.getParent() != null) {
                    parentCategory = category.getParent();
                    categortIdPaths.add(0, parentCategory.getId());
                    category = parentCategory;
                } else {
                    break;
                }
            }
        }
        return categortIdPaths;
    }
}
