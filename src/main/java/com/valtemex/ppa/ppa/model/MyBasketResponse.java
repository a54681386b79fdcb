/*
 * Gson target for the mybasket answer. The top-level birddetail array becomes BirdDetail objects,
 * whose fields are filled from the JSON keys given in SerializedName. A key missing from the
 * answer leaves its field at the default: null for the strings and 0 for basketstatus.
 */
package com.valtemex.ppa.ppa.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * mybasket answer: the birds this fancier has basketed, with their approval state.
 */
public class MyBasketResponse {

    /**
     * Stays null when the answer has no birddetail key. MyBasketActivity checks for that before
     * passing the list to its adapter.
     */
    @SerializedName("birddetail")
    @Expose
    private List<BirdDetail> birddetail = null;

    public List<BirdDetail> getBirddetail() {
        return birddetail;
    }

    /**
     * One basket entry; race distance, velocity and time taken stay null until the race is
     * flown. basketstatus 1 means approved.
     */
    public class BirdDetail {

        @SerializedName("entryid")
        @Expose
        private String entryid;
        @SerializedName("category")
        @Expose
        private String category;
        @SerializedName("ringno")
        @Expose
        private String ringNo;
        @SerializedName("gender")
        @Expose
        private String gender;
        @SerializedName("color")
        @Expose
        private String color;
        @SerializedName("racedistance")
        @Expose
        private String raceDistance;
        @SerializedName("velocity")
        @Expose
        private String velocity;
        @SerializedName("timetaken")
        @Expose
        private String timeTaken;
        @SerializedName("birdimage")
        @Expose
        private String birdimage;
        /**
         * Held as an int, so a missing basketstatus reads as 0, which is not the approved value.
         */
        @SerializedName("basketstatus")
        @Expose
        private int basketStatus;

        /**
         * This is the value MyBasketActivity sends as entryid in a deletebasket request.
         */
        public String getEntryid() {
            return entryid;
        }

        public String getCategory() {
            return category;
        }

        public String getRingNo() {
            return ringNo;
        }

        public String getGender() {
            return gender;
        }

        public String getColor() {
            return color;
        }

        public String getRaceDistance() {
            return raceDistance;
        }

        public String getVelocity() {
            return velocity;
        }

        public String getTimeTaken() {
            return timeTaken;
        }

        /**
         * MyBasketActivity passes this value to Glide to show the enlarged photo.
         */
        public String getBirdimage() {
            return birdimage;
        }

        public int getBasketStatus() {
            return basketStatus;
        }
    }
}
