/*
 * Gson model for a response holding a race name and id, a status code, a message, and a list of
 * bird entries. Each entry has a category id and name, colour, gender and owner ring number. JSON
 * keys are fixed by @SerializedName, so Java names differ from wire names such as bird_color and
 * owner_ringno. Every field starts null and stays null when its key is missing from the JSON.
 */
package com.valtemex.ppa.ppa.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CategoryListandBirdDetailModel {

    @SerializedName("race")
    @Expose
    private String race;
    @SerializedName("raceId")
    @Expose
    private String raceId;
    @SerializedName("birdsDetail")
    @Expose
    private List<BirdsDetail> birdsDetail = null;
    @SerializedName("msg")
    @Expose
    private String msg;
    /**
     * Boxed Integer so that a missing status stays null instead of becoming 0.
     */
    @SerializedName("status")
    @Expose
    private Integer status;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getRace() {
        return race;
    }

    public void setRace(String race) {
        this.race = race;
    }

    public String getRaceId() {
        return raceId;
    }

    public void setRaceId(String raceId) {
        this.raceId = raceId;
    }

    public List<BirdsDetail> getBirdsDetail() {
        return birdsDetail;
    }

    public void setBirdsDetail(List<BirdsDetail> birdsDetail) {
        this.birdsDetail = birdsDetail;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }


    /**
     * Gson builds one instance from each element of the birdsDetail array.
     */
    public class BirdsDetail {

        @SerializedName("categoryid")
        @Expose
        private String categoryid;
        @SerializedName("categoryname")
        @Expose
        private String categoryname;
        @SerializedName("bird_color")
        @Expose
        private String birdColor;
        @SerializedName("gender")
        @Expose
        private String gender;
        @SerializedName("owner_ringno")
        @Expose
        private String ownerRingno;

        public String getOwnerRingno() {
            return ownerRingno;
        }

        public void setOwnerRingno(String ownerRingno) {
            this.ownerRingno = ownerRingno;
        }

        public String getGender() {
            return gender;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public String getBirdColor() {
            return birdColor;
        }

        public void setBirdColor(String birdColor) {
            this.birdColor = birdColor;
        }

        public String getCategoryname() {
            return categoryname;
        }

        public void setCategoryname(String categoryname) {
            this.categoryname = categoryname;
        }

        public String getCategoryid() {
            return categoryid;
        }

        public void setCategoryid(String categoryid) {
            this.categoryid = categoryid;
        }

    }
}
