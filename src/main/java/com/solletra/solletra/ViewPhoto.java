/*
 * Holds the URL, title, MIME type and original file name of one uploaded file and carries it
 * between activities as a Parcelable. getViewPhotos builds an array of these from a JSON result
 * array, and the viewer activities read them back from intent extras.
 */
package com.solletra.solletra;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewPhoto implements Parcelable {
    private String mUrl;
    private String mTitle;
    private String mMimeType;
    private String mOriginalName;

    public ViewPhoto(String url, String title, String mimeType, String originalName) {
        this.mUrl = url;
        this.mTitle = title;
        this.mMimeType = mimeType;
        this.mOriginalName = originalName;
    }

    /**
     * Fields are read in the same order writeToParcel writes them; changing one order without the
     * other mixes up the fields.
     */
    protected ViewPhoto(Parcel in) {
        mUrl = in.readString();
        mTitle = in.readString();
        mMimeType = in.readString();
        mOriginalName = in.readString();
    }

    public static final Creator<ViewPhoto> CREATOR = new Creator<ViewPhoto>() {
        @Override
        public ViewPhoto createFromParcel(Parcel in) {
            return new ViewPhoto(in);
        }

        @Override
        public ViewPhoto[] newArray(int size) {
            return new ViewPhoto[size];
        }
    };

    public String getUrl() {
        return mUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getOriginalName() {
        return mOriginalName;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public void setMimeType(String mMimeType) {
        this.mMimeType = mMimeType;
    }

    public void setOriginalName(String mOriginalName) {
        this.mOriginalName = mOriginalName;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Maps each result object's full_url, upload_time, mime_type and old_name to url, title, MIME
     * type and original name, so the title holds the upload time. The array always has
     * results.length() slots; if a key is missing the loop stops, leaving that slot and every
     * later one null.
     */
    public static ViewPhoto[] getViewPhotos(Context context, String keyword, JSONArray results) {
        ViewPhoto[] photos = new ViewPhoto[results.length()];
        try {
            for (int i = 0; i < results.length(); i++) {
                JSONObject jsonObject = results.getJSONObject(i);
                photos[i] = new ViewPhoto(
                        jsonObject.getString("full_url"),
                        jsonObject.getString("upload_time"),
                        jsonObject.getString("mime_type"),
                        jsonObject.getString("old_name")
                );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return photos;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUrl);
        dest.writeString(mTitle);
        dest.writeString(mMimeType);
        dest.writeString(mOriginalName);
    }
}
