package com.ebay.kijiji.model.profile;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A user's profile. Login fills id, email and token; the profile service fills the rest. The
 * logged profile is kept as the session, so the class is Serializable.
 */
public class EBayProfile implements Serializable {

	private String id;
	private String email;
	private String token;
	private String fullAddress;
	private String alias;
	private String phone;
	private String nickname;
	private String tagline;
	private String userImagePic;
	private String profilePic;
	private String coverImage;
	/**
	 * Whether the signed-in user follows this user, as the server reported it.
	 */
	private boolean following;
	private int followerCount;
	private int followeeCount;
	private boolean exclusive;
	/**
	 * The first picture of each of the user's listed ads.
	 */
	private ArrayList<String> imageUrl;
	private ArrayList<String> adIds;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setFullAddress(String fullAddress) {
		this.fullAddress = fullAddress;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getTagline() {
		return tagline;
	}

	public void setTagline(String tagline) {
		this.tagline = tagline;
	}

	public String getUserImagePic() {
		return userImagePic;
	}

	public void setUserImagePic(String userImagePic) {
		this.userImagePic = userImagePic;
	}

	public String getProfilePic() {
		return profilePic;
	}

	public void setProfilePic(String profilePic) {
		this.profilePic = profilePic;
	}

	public String getCoverImage() {
		return coverImage;
	}

	public void setCoverImage(String coverImage) {
		this.coverImage = coverImage;
	}

	/**
	 * The value the server last reported; nothing here changes it on its own after a follow or
	 * unfollow.
	 */
	public boolean getFollowing() {
		return following;
	}

	public void setFollowing(boolean following) {
		this.following = following;
	}

	public void setFollowerCount(int followerCount) {
		this.followerCount = followerCount;
	}

	public void setFolloweeCount(int followeeCount) {
		this.followeeCount = followeeCount;
	}

	public boolean getExclusive() {
		return exclusive;
	}

	public void setExclusive(boolean exclusive) {
		this.exclusive = exclusive;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes to it change this profile; null until
	 * set.
	 */
	public ArrayList<String> getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(ArrayList<String> imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Returns the stored list itself, not a copy; null until the profile service fills it.
	 */
	public ArrayList<String> getAdIds() {
		return adIds;
	}

	public void setAdIds(ArrayList<String> adIds) {
		this.adIds = adIds;
	}

	/**
	 * The body of a profile update: the editable fields under the names the profile service
	 * returns them by. Fields that are not set are left out, so the update keeps their values.
	 */
	public String toProfileJSONString() {
		// Only these four editable fields are ever sent; id, email, token and the image fields are
		// never part of an update.
		JsonObject json = new JsonObject();
		json.addProperty("alias", alias);
		json.addProperty("nickname", nickname);
		json.addProperty("tagline", tagline);
		json.addProperty("phone", phone);
		// A fresh Gson drops properties whose value is null, so only the set fields go out: with
		// just alias set, the body is {"alias":"..."}.
		return new Gson().toJson(json);
	}
}
