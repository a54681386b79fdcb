/*
 * Gson model for one event holding two lists: fanciers, each with a username and user id, and
 * basket entries. Each basket entry has an entry id, fancier id, username, category, race info,
 * ring number, gender and colour. The class implements Serializable so it can be written with Java
 * serialization, and the inner classes implement it as well. Nothing here links the two lists; a
 * basket entry carries its own fancier_id and username.
 */
package com.valtemex.ppa.ppa.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class FancierListModel implements Serializable {

    @SerializedName("fancierinfo")
    @Expose
    private ArrayList<Fancierinfo> fancierinfo = null;
    @SerializedName("basketinfo")
    @Expose
    private ArrayList<Basketinfo> basketinfo = null;
    @SerializedName("event_id")
    @Expose
    private String eventId;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public ArrayList<Basketinfo> getBasketinfo() {
        return basketinfo;
    }

    public void setBasketinfo(ArrayList<Basketinfo> basketinfo) {
        this.basketinfo = basketinfo;
    }

    public ArrayList<Fancierinfo> getFancierinfo() {
        return fancierinfo;
    }

    public void setFancierinfo(ArrayList<Fancierinfo> fancierinfo) {
        this.fancierinfo = fancierinfo;
    }

    /**
     * Also implements Serializable, since the outer class being Serializable does not cover the
     * objects held in its lists.
     */
    public class Fancierinfo implements Serializable {

        @SerializedName("username")
        @Expose
        private String username;

        @SerializedName("useride")
        @Expose
        private String useride;

        public String getUseride() {
            return useride;
        }

        public void setUseride(String useride) {
            this.useride = useride;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

    }

    /**
     * Each entry repeats its fancier's id and username, so it can be read without the fancierinfo
     * list.
     */
    public class Basketinfo implements Serializable {

        @SerializedName("entry_id")
        @Expose
        private String entryId;
        @SerializedName("fancier_id")
        @Expose
        private String fancierId;
        @SerializedName("username")
        @Expose
        private String username;
        @SerializedName("birdcategory")
        @Expose
        private String birdcategory;
        @SerializedName("raceinfo")
        @Expose
        private String raceinfo;
        @SerializedName("ringno")
        @Expose
        private String ringno;
        @SerializedName("gender")
        @Expose
        private String gender;
        @SerializedName("color")
        @Expose
        private String color;

        public String getEntryId() {
            return entryId;
        }

        public void setEntryId(String entryId) {
            this.entryId = entryId;
        }

        public String getFancierId() {
            return fancierId;
        }

        public void setFancierId(String fancierId) {
            this.fancierId = fancierId;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getBirdcategory() {
            return birdcategory;
        }

        public void setBirdcategory(String birdcategory) {
            this.birdcategory = birdcategory;
        }

        public String getRaceinfo() {
            return raceinfo;
        }

        public void setRaceinfo(String raceinfo) {
            this.raceinfo = raceinfo;
        }

        public String getRingno() {
            return ringno;
        }

        public void setRingno(String ringno) {
            this.ringno = ringno;
        }

        public String getGender() {
            return gender;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

    }

}
