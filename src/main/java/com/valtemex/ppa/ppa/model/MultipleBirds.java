/*
 * Request body that sends several birds at once for one event and fancier in one bird category,
 * with the action name and app type. Each Bird has a ring number, colour and gender, the same
 * three keys as InsertIndividualBasketRequestModal.BirdDetail. The parent keys differ, though:
 * event_id and fancier_id here, raceid and username there.
 */
package com.valtemex.ppa.ppa.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MultipleBirds {

    @SerializedName("apptype")
    @Expose
    private String apptype;
    @SerializedName("action")
    @Expose
    private String action;
    @SerializedName("event_id")
    @Expose
    private String eventId;
    @SerializedName("fancier_id")
    @Expose
    private String fancierId;
    @SerializedName("birds")
    @Expose
    private List<Bird> birds = null;
    @SerializedName("birdcategory")
    @Expose
    private String birdcategory;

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

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getBirdcategory() {
        return birdcategory;
    }

    public void setBirdcategory(String birdcategory) {
        this.birdcategory = birdcategory;
    }

    public String getFancierId() {
        return fancierId;
    }

    public void setFancierId(String fancierId) {
        this.fancierId = fancierId;
    }

    public List<Bird> getBirds() {
        return birds;
    }

    public void setBirds(List<Bird> birds) {
        this.birds = birds;
    }


    /**
     * Non-static, so outside code builds one from an existing MultipleBirds, as in
     * multipleBirds.new Bird().
     */
    public class Bird {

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
