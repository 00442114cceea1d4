/*
 * Holds one listed file's name, stored path, media type, size and existence flag, along with
 * hidden and chosen flags, and resolves an icon for it on demand. The icon choice maps the media
 * type and hidden flag to a drawable resource. Loaded drawables are cached in a static map keyed
 * by resource id, so all entries with the same type and hidden state share one Drawable instance.
 */
package com.teltario.lock.file.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.teltario.lock.R;
import com.teltario.lock.utils.MyUserEnvironment;

import java.io.File;
import java.util.HashMap;

public class FileEntry {
	public String mName = null;
	public String mPath = null;
	/**
	 * Starts at 10, which getSuggestedIconResId sends to its default branch, so the entry gets the
	 * generic file icon until a real type is set.
	 */
	public int mType= 10;
	public long mSize = 0;
	private Drawable mIcon = null;
	
	private boolean mIsHidden = false;
	private boolean mIsChosen = false;
	
	public boolean mIsFileExist = true;
	
	/**
	 * Types 1 and 6 share a resource, and so do 2 and 4. When is_hidden is true, each case picks
	 * the hidden variant of its resource. For example, (3, true) returns the hidden movie
	 * resource.
	 */
	public static int getSuggestedIconResId(int mediatype, boolean is_hidden) {
		switch (mediatype) {
			case 0:
				return is_hidden ? R.drawable.asus_ep_ic_media_folder_a : R.drawable.asus_ep_ic_media_folder;
			case 1:
			case 6:
				return is_hidden ? R.drawable.asus_ep_ic_media_document_a : R.drawable.asus_ep_ic_media_document;
			case 2:
			case 4:
				return is_hidden ? R.drawable.asus_ep_ic_media_music_a : R.drawable.asus_ep_ic_media_music;
			case 3:
				return is_hidden ? R.drawable.asus_ep_ic_media_movie_a : R.drawable.asus_ep_ic_media_movie;
			case 5:
				return is_hidden ? R.drawable.asus_ep_ic_media_photo_a : R.drawable.asus_ep_ic_media_photo;
			case 7:
				return is_hidden ? R.drawable.asus_ep_ic_media_zip_a : R.drawable.asus_ep_ic_media_zip;
			case 8:
				return is_hidden ? R.drawable.asus_ep_ic_media_apk_a : R.drawable.asus_ep_ic_media_apk;
			case 9:
				return is_hidden ? R.drawable.asus_ep_ic_media_abu_a : R.drawable.asus_ep_ic_media_abu;
			default:
				return is_hidden ? R.drawable.asus_ep_ic_media_file_a : R.drawable.asus_ep_ic_media_file;
		}
	}
	
	/**
	 * A static cache shared by all entries. The first request for a resource id loads it through
	 * the given context, and later requests reuse the stored Drawable.
	 */
	static HashMap<Integer, Drawable> sIconMapping = new HashMap<Integer, Drawable>();
	static public Drawable getSuggestIconDrawable(Context ctx, int mediatype, boolean is_hidden) {
		int resid = getSuggestedIconResId(mediatype, is_hidden);
		Drawable d = sIconMapping.get(resid);
		if (d == null) {
			d = ctx.getResources().getDrawable(resid);
			sIconMapping.put(resid, d);
		}
		return d;
	}
	
	/**
	 * FileListLoader appends a hidden entry's stored path directly to this string, with no
	 * separator added between them.
	 */
	static public String getProtectedRootDir() {
		return MyUserEnvironment.LEGACY_EXTERNAL_STORAGE_PATH + File.separator + ".asus_protected_dir";
	}
	
	/**
	 * The icon is computed once. Changing mType or the hidden flag afterwards does not replace an
	 * icon that is already cached.
	 */
	public Drawable getIcon(Context ctx) {
		if (mIcon == null) {
			mIcon = getSuggestIconDrawable(ctx, mType, mIsHidden);
		}
		return mIcon;
	}
	
	public void setIsHidden(boolean is_hidden) {
		mIsHidden = is_hidden;
	}
	
	public boolean getIsHidden() {
		return mIsHidden;
	}

	public void setIsChosen(boolean is_chosen) {
		mIsChosen = is_chosen;
	}

	public boolean getIsChosen() {
		return mIsChosen;
	}
}
