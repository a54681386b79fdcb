/*
 * Gson model for one JSON response: an event id, a list of value/text pairs under "birdinfo", a
 * list of color names under "birdcolor" and a list of id/name pairs under "fancierinfo". Each
 * field is bound to its JSON key through @SerializedName and exposed through plain getters and
 * setters, with the pairs held in the two inner classes.
 */
package com.valtemex.ppa.ppa.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Keys come from the annotations, so the event id is read from "event_id", not the "eventid"
 * written in the sample below.
 */
public class oddUserModel {
    /**
     *
     * eventid : 6
     * birdinfo : [{"value":"1","text":"initial"},{"value":"2","text":"start"},{"value":"3","text":"lib check"},{"value":"4","text":"mid loft tro"},{"value":"5","text":"mid prac lib"},{"value":"6","text":"break loft tro"},{"value":"7","text":"break prac lib"},{"value":"8","text":"end"}]
     * birdcolor : ["Red","Blue","Green","Yellow","Black","Chequer"]
     */
    @SerializedName("event_id")
    @Expose
    private String eventId;
    /**
     * Each of the three lists starts null, so a response without its key leaves that list null
     * rather than empty.
     */
    @SerializedName("birdinfo")
    @Expose
    private List<Birdinfo> birdinfo = null;
    @SerializedName("birdcolor")
    @Expose
    private List<String> birdcolor = null;
    @SerializedName("fancierinfo")
    @Expose
    private List<Fancierinfo> fancierinfo = null;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }
    public List<Birdinfo> getBirdinfo() {
        return birdinfo;
    }

    public void setBirdinfo(List<Birdinfo> birdinfo) {
        this.birdinfo = birdinfo;
    }

    public List<String> getBirdcolor() {
        return birdcolor;
    }

    public void setBirdcolor(List<String> birdcolor) {
        this.birdcolor = birdcolor;
    }

    public List<Fancierinfo> getFancierinfo() {
        return fancierinfo;
    }

    public void setFancierinfo(List<Fancierinfo> fancierinfo) {
        this.fancierinfo = fancierinfo;
    }

    /**
     * Both parts are strings, so a numeric option such as 1 arrives as "1", with "initial" as its
     * label.
     */
    public class Birdinfo {

        /**
         * value : 1
         * text : initial
         */

        @SerializedName("value")
        @Expose
        private String value;
        @SerializedName("text")
        @Expose
        private String text;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

    }


    /**
     * The id is read from the key "useride" and the name from "username"; either stays null when
     * its key is absent.
     */
    public class Fancierinfo {

        /**
         * useride : 001
         */

        @SerializedName("useride")
        @Expose
        private String useride;
        @SerializedName("username")
        @Expose
        private String username;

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
}
