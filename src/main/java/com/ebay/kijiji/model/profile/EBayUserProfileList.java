/*
 * Holds a list of user profiles and a separate total count; nothing ties the count to the list's
 * size, and the list stays null until set.
 */
package com.ebay.kijiji.model.profile;

import java.util.ArrayList;

public class EBayUserProfileList {
	 private ArrayList<EBayProfile>  mProfiles;
	 private int mTotalNum;
	 
	 public ArrayList<EBayProfile> getProfilesList(){
		 return mProfiles;
	 }
	 
	 public void setProfilesList(ArrayList<EBayProfile> profilesList){
    	 mProfiles = profilesList;
	 }
	
	 public int getTotalNum(){
		 return mTotalNum;
	 }
	 
	 public void setTotalNum(int totalNum){
		 this.mTotalNum = totalNum;
	 }
}
