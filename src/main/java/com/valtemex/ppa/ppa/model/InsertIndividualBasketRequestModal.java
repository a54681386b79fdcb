/*
 * Request body that sends, for one race and user, a bird category and a list of birds, each with
 * ring number, colour and gender. It also carries the action name, app type and a user token. The
 * caller fills it through setters before Gson serializes it, and @SerializedName fixes the keys
 * exactly as spelled, such as raceid and birdCategory.
 */
package com.valtemex.ppa.ppa.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InsertIndividualBasketRequestModal {

    @SerializedName("action")
    @Expose
    private String action;
    @SerializedName("apptype")
    @Expose
    private String apptype;
    /**
     * Travels inside the JSON body under "userToken", alongside the other fields.
     */
    @SerializedName("userToken")
    @Expose
    private String userToken;
    @SerializedName("raceid")
    @Expose
    private String raceid;
    @SerializedName("username")
    @Expose
    private String username;
    @SerializedName("birdCategory")
    @Expose
    private String birdCategory;
    @SerializedName("birdDetail")
    @Expose
    private List<BirdDetail> birdDetail = null;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getApptype() {
        return apptype;
    }

    public void setApptype(String apptype) {
        this.apptype = apptype;
    }

    public String getRaceid() {
        return raceid;
    }

    public void setRaceid(String raceid) {
        this.raceid = raceid;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getBirdCategory() {
        return birdCategory;
    }

    public void setBirdCategory(String birdCategory) {
        this.birdCategory = birdCategory;
    }

    public List<BirdDetail> getBirdDetail() {
        return birdDetail;
    }

    public void setBirdDetail(List<BirdDetail> birdDetail) {
        this.birdDetail = birdDetail;
    }


    /**
     * Non-static inner class, so outside code needs an enclosing request to create one, as in
     * request.new BirdDetail().
     */
    public class BirdDetail {

        @SerializedName("ringno")
        @Expose
        private String ringno;
        @SerializedName("color")
        @Expose
        private String color;
        @SerializedName("gender")
        @Expose
        private String gender;

        public String getRingno() {
            return ringno;
        }

        public void setRingno(String ringno) {
            this.ringno = ringno;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public String getGender() {
            return gender;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

    }
}
